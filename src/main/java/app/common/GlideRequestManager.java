package app.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Request manager subclass that creates {@link GlideRequestBuilder} instances.
 */
public class GlideRequestManager extends b.b.a.l {
  public GlideRequestManager(b.b.a.c_2 glide, b.b.a.q.h lifecycle,
      b.b.a.q.m treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public void a(b.b.a.t.f requestOptions) {
    // Options that are not GlideRequestOptions are wrapped in one first
    super.a(
            !(requestOptions instanceof GlideRequestOptions) ? new GlideRequestOptions().a(requestOptions) : requestOptions
    );
  }

  @Override
  public b.b.a.k a(Class resourceClass) {
    // Every builder made here is a GlideRequestBuilder. That is why the casts in e and f hold.
    return new GlideRequestBuilder<>(b_4, this, resourceClass, c);
  }

  @Override
  public b.b.a.k e() {
    return (GlideRequestBuilder) super.e();
  }

  @Override
  public b.b.a.k f() {
    return (GlideRequestBuilder) super.f();
  }


  /**
   * Builds through f and then sets the string model, returning the subclass type for chaining.
   */
  public GlideRequestBuilder<Drawable> a(String string) {
    return (GlideRequestBuilder) f().a(string);
  }

}
