package app.common;

import android.content.Context;

/**
 * Request builder subclass whose overrides return this type.
 *
 * @param <TranscodeType> The type of resource that will be delivered.
 */
public class GlideRequestBuilder<TranscodeType> extends b.b.a.k implements Cloneable {
  /**
   * Arguments are passed through unchanged. The transcode class decides the delivered resource
   * type.
   */
  public GlideRequestBuilder(b.b.a.c_2 glide, b.b.a.l requestManager, Class transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Returns this instead of the superclass result, so listener chaining keeps the subclass type.
   */
  @Override
  public b.b.a.k a(b.b.a.t.e listener) {
    super.a(listener);
    return this;
  }

  /**
   * These overrides cast the superclass result. They rely on it returning this builder, and any
   * other instance would throw ClassCastException.
   */
  @Override
  public b.b.a.t.a_2 b(boolean flag) {
    return (GlideRequestBuilder) super.b(flag);
  }

  @Override
  public b.b.a.t.a_2 d() {
    return (GlideRequestBuilder) super.d();
  }

  @Override
  public b.b.a.t.a_2 e() {
    return (GlideRequestBuilder) super.e();
  }

  @Override
  public b.b.a.t.a_2 f() {
    return (GlideRequestBuilder) super.f();
  }

  /**
   * Passes m.b_4 together with a fresh k instance to b.
   */
  public GlideRequestBuilder<TranscodeType> fitCenter() {
    return (GlideRequestBuilder) b(b.b.a.p.p.c.m.b_4, new b.b.a.p.p.c.k());
  }

  @Override
  public b.b.a.k a_6(b.b.a.t.a_2 options) {
    return (GlideRequestBuilder) super.a_6(options);
  }

  /**
   * Delegates to a_6, not to the superclass a, so both option-applying entry points share one
   * path.
   */
  @Override
  public b.b.a.t.a_2 a(b.b.a.t.a_2 options) {
    return (GlideRequestBuilder) super.a_6(options);
  }

  @Override
  public b.b.a.t.a_2 a(Class resourceClass) {
    return (GlideRequestBuilder) super.a(resourceClass);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.p.c.m strategy) {
    return (GlideRequestBuilder) super.a(strategy);
  }

  /**
   * The model setters return this explicitly to keep the GlideRequestBuilder type in a chain.
   */
  @Override
  public b.b.a.k a(Object object) {
    super.a(object);
    return this;
  }

  @Override
  public b.b.a.k a(String string) {
    super.a(string);
    return this;
  }

  @Override
  public b.b.a.t.a_2 a(int width, int height) {
    return (GlideRequestBuilder) super.a(width, height);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.h priority) {
    return (GlideRequestBuilder) super.a(priority);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.g option, Object value) {
    return (GlideRequestBuilder) super.a(option, value);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.f key) {
    return (GlideRequestBuilder) super.a(key);
  }

  @Override
  public b.b.a.t.a_2 a(float value) {
    return (GlideRequestBuilder) super.a(value);
  }

  @Override
  public b.b.a.t.a_2 a(boolean flag) {
    return (GlideRequestBuilder) super.a(flag);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.l transformation) {
    // Uses the two-argument a with true, just as GlideRequestOptions does.
    return (GlideRequestBuilder) a(transformation, true);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> a(int value) {
    return (GlideRequestBuilder) super.a(value);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> a(b.b.a.p.n.k strategy) {
    return (GlideRequestBuilder) super.a(strategy);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> b(int value) {
    return (GlideRequestBuilder) super.b(value);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return (GlideRequestBuilder) super.clone();
  }

}
