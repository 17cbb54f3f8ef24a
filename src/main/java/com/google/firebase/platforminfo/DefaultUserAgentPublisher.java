/*
 * Joins a set of library entries into one string of name/version tokens when the object is built,
 * and keeps the registrar beside that string.
 */
package com.google.firebase.platforminfo;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {

  public final String javaSDKVersionUserAgent;
  public final GlobalLibraryVersionRegistrar gamesSDKVersionRegistrar;

  /** Creates a convenience string of the list of libraries registered. */
  public static String toUserAgent(Set<LibraryVersion> libraries) {
    final StringBuilder sb = new StringBuilder();
    for (Iterator<LibraryVersion> iter = libraries.iterator(); iter.hasNext(); ) {
      LibraryVersion libraryKey = iter.next();
      sb.append(((AutoValue_LibraryVersion) libraryKey).libraryName)
          .append('/')
          .append(((AutoValue_LibraryVersion) libraryKey).version);

      // The space goes only between entries. Two entries give "a/1 b/2" with no trailing space, an
      // empty set gives an empty string, and the order is the set's iteration order.
      if (iter.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  public DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar registry) {
    this.javaSDKVersionUserAgent = toUserAgent(libraries);
    this.gamesSDKVersionRegistrar = registry;
  }
}
