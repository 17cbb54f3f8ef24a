package b.e.b.o;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements f {

  public final String a;
  public final d_2 b;

  /** Creates a convenience string of the list of libraries registered. */
  public static String a(Set<e> libraries) {
    final StringBuilder sb = new StringBuilder();
    for (Iterator<e> iter = libraries.iterator(); iter.hasNext(); ) {
      e libraryKey = iter.next();
      sb.append(((a_2) libraryKey).a)
          .append('/')
          .append(((a_2) libraryKey).b_4);

      if (iter.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  public c_2(Set<e> libraries, d_2 registry) {
    this.a = a(libraries);
    this.b = registry;
  }
}
