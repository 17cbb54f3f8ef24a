package app.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager subclass that creates {@link GlideRequestBuilder} instances.
 */
public class GlideRequestManager extends RequestManager {
  public GlideRequestManager(Glide glide, Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public void setRequestOptions(RequestOptions requestOptions) {
    // Options that are not GlideRequestOptions are wrapped in one first
    super.setRequestOptions(
            !(requestOptions instanceof GlideRequestOptions) ? new GlideRequestOptions().apply(requestOptions) : requestOptions
    );
  }

  @Override
  public RequestBuilder as(Class resourceClass) {
    // Every builder made here is a GlideRequestBuilder. That is why the casts in asBitmap and
    // asDrawable hold.
    return new GlideRequestBuilder<>(glide, this, resourceClass, context);
  }

  @Override
  public RequestBuilder asBitmap() {
    return (GlideRequestBuilder) super.asBitmap();
  }

  @Override
  public RequestBuilder asDrawable() {
    return (GlideRequestBuilder) super.asDrawable();
  }


  /**
   * Builds through asDrawable and then sets the string model, returning the subclass type for chaining.
   */
  public GlideRequestBuilder<Drawable> load(String string) {
    return (GlideRequestBuilder) asDrawable().load(string);
  }

}
