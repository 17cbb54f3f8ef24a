/*
 * Glide request options that keep their own type through a chain: each override calls the matching
 * superclass method and casts the result back to GlideRequestOptions.
 * GlideRequestManager.setRequestOptions wraps any other options object by creating one of these
 * and merging the given options into it with apply. As a result, the options set through that
 * method are of this class. The class is final, so the casts never meet a further subclass.
 */
package app.common;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options subclass whose overrides return this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
  @Override
  public GlideRequestOptions autoClone() {
    // Passes autoClone through unchanged. What later option calls return is then decided by the
    // superclass, and each cast below assumes it stays this class.
    return (GlideRequestOptions) super.autoClone();
  }

  @Override
  public GlideRequestOptions placeholder(int value) {
    return (GlideRequestOptions) super.placeholder(value);
  }

  /**
   * Locks through the superclass and returns this.
   */
  @Override
  public GlideRequestOptions lock() {
    return (GlideRequestOptions) super.lock();
  }

  @Override
  public GlideRequestOptions clone() {
    return (GlideRequestOptions) super.clone();
  }

  @Override
  public GlideRequestOptions optionalCenterCrop() {
    return (GlideRequestOptions) super.optionalCenterCrop();
  }

  @Override
  public GlideRequestOptions optionalCenterInside() {
    return (GlideRequestOptions) super.optionalCenterInside();
  }

  @Override
  public GlideRequestOptions optionalFitCenter() {
    return (GlideRequestOptions) super.optionalFitCenter();
  }

  @Override
  public GlideRequestOptions decode(Class resourceClass) {
    return (GlideRequestOptions) super.decode(resourceClass);
  }

  @Override
  public GlideRequestOptions skipMemoryCache(boolean flag) {
    return (GlideRequestOptions) super.skipMemoryCache(flag);
  }

  @Override
  public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideRequestOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideRequestOptions downsample(DownsampleStrategy strategy) {
    return (GlideRequestOptions) super.downsample(strategy);
  }

  @Override
  public GlideRequestOptions error(int value) {
    return (GlideRequestOptions) super.error(value);
  }

  @Override
  public GlideRequestOptions override(int width, int height) {
    return (GlideRequestOptions) super.override(width, height);
  }

  @Override
  public GlideRequestOptions priority(Priority priority) {
    return (GlideRequestOptions) super.priority(priority);
  }

  @Override
  public GlideRequestOptions set(Option option, Object value) {
    return (GlideRequestOptions) super.set(option, value);
  }

  @Override
  public GlideRequestOptions signature(Key key) {
    return (GlideRequestOptions) super.signature(key);
  }

  @Override
  public GlideRequestOptions sizeMultiplier(float value) {
    return (GlideRequestOptions) super.sizeMultiplier(value);
  }

  @Override
  public GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
    return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
  }

  @Override
  public GlideRequestOptions transform(Transformation transformation) {
    // Applies the transformation through the superclass; GlideRequestBuilder.transform follows the
    // same pattern for builders.
    return (GlideRequestOptions) super.transform(transformation);
  }

  @Override
  public GlideRequestOptions apply(BaseRequestOptions<?> options) {
    // Merges the given options into this object through the superclass. GlideRequestManager relies
    // on this step when it wraps foreign options: applying a plain RequestOptions with a
    // placeholder yields a GlideRequestOptions carrying that placeholder.
    return (GlideRequestOptions) super.apply(options);
  }
}
