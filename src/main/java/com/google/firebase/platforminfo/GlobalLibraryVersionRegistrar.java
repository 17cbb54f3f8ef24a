/*
 * Process-wide holder of library entries. getInstance creates the single registrar on its first
 * call using double-checked locking, and readers get a read-only view of its set.
 */
package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Lazily created singleton holding the registered library entries. */
public class GlobalLibraryVersionRegistrar {

  public static volatile GlobalLibraryVersionRegistrar INSTANCE;
  public final Set<LibraryVersion> infos = new HashSet<>();

  /**
   * The volatile field lets callers skip the lock once it is set. The recheck under the lock stops
   * two threads from each creating an instance.
   */
  public static GlobalLibraryVersionRegistrar getInstance() {
    // The volatile field is read once into a local, so the fast path touches it a single time.
    GlobalLibraryVersionRegistrar result = INSTANCE;
    if (result == null) {
      synchronized (GlobalLibraryVersionRegistrar.class) {
        result = INSTANCE;
        if (result == null) {
          result = new GlobalLibraryVersionRegistrar();
          INSTANCE = result;
        }
      }
    }
    return result;
  }

  /** Get the set of currently registered library instances. */
  public Set<LibraryVersion> getRegisteredVersions() {
    // The view is taken under the set's own lock.
    synchronized (infos) {
      // The view is read-only but live, so later changes to the set show through it.
      return Collections.unmodifiableSet(infos);
    }
  }
}
