package app.common;

/**
 * Request options subclass whose overrides return this type.
 */
public final class GlideRequestOptions extends b.b.a.t.f implements Cloneable {
  /**
   * Every override casts the superclass result to this type, so chained calls keep returning
   * GlideRequestOptions. The superclass must return this instance or another GlideRequestOptions,
   * otherwise the cast fails.
   */
  @Override
  public b.b.a.t.a_2 a() {
    return (GlideRequestOptions) super.a();
  }

  @Override
  public b.b.a.t.a_2 b(int value) {
    return (GlideRequestOptions) super.b(value);
  }

  /**
   * Sets u directly and returns this, without delegating to the superclass.
   */
  @Override
  public b.b.a.t.a_2 c() {
    u = true;
    return this;
  }

  @Override
  public b.b.a.t.a_2 clone() {
    return (GlideRequestOptions) super.clone();
  }

  @Override
  public b.b.a.t.a_2 d() {
    return (GlideRequestOptions) super.d();
  }

  @Override
  public b.b.a.t.a_2 e() {
    return (GlideRequestOptions) super.e();
  }

  @Override
  public b.b.a.t.a_2 f() {
    return (GlideRequestOptions) super.f();
  }

  @Override
  public b.b.a.t.a_2 a(Class resourceClass) {
    return (GlideRequestOptions) super.a(resourceClass);
  }

  @Override
  public b.b.a.t.a_2 b(boolean flag) {
    return (GlideRequestOptions) super.b(flag);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.n.k strategy) {
    return (GlideRequestOptions) super.a(strategy);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.p.c.m strategy) {
    return (GlideRequestOptions) super.a(strategy);
  }

  @Override
  public b.b.a.t.a_2 a(int value) {
    return (GlideRequestOptions) super.a(value);
  }

  @Override
  public b.b.a.t.a_2 a(int width, int height) {
    return (GlideRequestOptions) super.a(width, height);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.h priority) {
    return (GlideRequestOptions) super.a(priority);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.g option, Object value) {
    return (GlideRequestOptions) super.a(option, value);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.f key) {
    return (GlideRequestOptions) super.a(key);
  }

  @Override
  public b.b.a.t.a_2 a(float value) {
    return (GlideRequestOptions) super.a(value);
  }

  @Override
  public b.b.a.t.a_2 a(boolean flag) {
    return (GlideRequestOptions) super.a(flag);
  }

  @Override
  public b.b.a.t.a_2 a(b.b.a.p.l transformation) {
    // Routes through the two-argument a with true instead of the superclass single-argument
    // version.
    return (GlideRequestOptions) a(transformation, true);
  }

  /**
   * Merging other options returns this subclass. The request manager depends on this when it wraps
   * foreign options.
   */
  @Override
  public GlideRequestOptions a(b.b.a.t.a_2<?> options) {
    return (GlideRequestOptions) super.a(options);
  }
}
