package b.e.b.o;

import b.e.b.f.i;

public final class b_2 implements i {
  public static final b_2 a = new b_2();

  /**
   * Pairs the container's set for e with the single shared d_2 instance.
   */
  @Override
  public Object a(b.e.b.f.e container) {
    return new c_2(container.c(e.class), d_2.b());
  }
}
