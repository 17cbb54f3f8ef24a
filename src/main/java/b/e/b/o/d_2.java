package b.e.b.o;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Lazily created singleton holding the registered library entries. */
public class d_2 {

  public static volatile d_2 b;
  public final Set<e> a = new HashSet<>();

  /**
   * The volatile field lets callers skip the lock once it is set. The recheck under the lock stops
   * two threads from each creating an instance.
   */
  public static d_2 b() {
    d_2 result = b;
    if (result == null) {
      synchronized (d_2.class) {
        result = b;
        if (result == null) {
          result = new d_2();
          b = result;
        }
      }
    }
    return result;
  }

  /** Get the set of currently registered library instances. */
  public Set<e> a() {
    synchronized (a) {
      // The view is read-only but live, so later changes to the set show through it.
      return Collections.unmodifiableSet(a);
    }
  }
}
