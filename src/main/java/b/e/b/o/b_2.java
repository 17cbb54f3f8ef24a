package b.e.b.o;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class b_2 implements ComponentFactory<Object> {
  public static final b_2 a = new b_2();

  /**
   * Pairs the container's set for e with the single shared d_2 instance.
   */
  @Override
  public Object create(ComponentContainer container) {
    return new c_2(container.setOf(e.class), d_2.b());
  }
}
