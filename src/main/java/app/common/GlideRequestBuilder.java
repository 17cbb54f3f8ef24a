/*
 * Glide request builder whose option methods delegate to the superclass and cast the result back
 * to this subclass, so a builder obtained from GlideRequestManager stays a GlideRequestBuilder
 * while options are chained. Only fitCenter, error, diskCacheStrategy, placeholder, circleCrop and
 * clone also declare the subclass as their return type. The rest keep the base RequestBuilder or
 * BaseRequestOptions return type, so a chain that must end in into has to finish with one of those
 * six or cast itself. ImageDetailFragment's load, placeholder, error, into chain works for this
 * reason. The casts assume the superclass hands back this builder or a copy of the same runtime
 * class.
 */
package app.common;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder subclass whose overrides return this type.
 *
 * @param <TranscodeType> The type of resource that will be delivered.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {
  /**
   * Takes raw types, so the TranscodeType parameter is not tied to transcodeClass.
   * GlideRequestManager.as passes the requested resource class straight through.
   */
  public GlideRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public RequestBuilder listener(RequestListener listener) {
    super.listener(listener);
    return this;
  }

  @Override
  public BaseRequestOptions skipMemoryCache(boolean flag) {
    return (GlideRequestBuilder) super.skipMemoryCache(flag);
  }

  @Override
  public BaseRequestOptions optionalCenterCrop() {
    return (GlideRequestBuilder) super.optionalCenterCrop();
  }

  @Override
  public BaseRequestOptions optionalCenterInside() {
    return (GlideRequestBuilder) super.optionalCenterInside();
  }

  @Override
  public BaseRequestOptions optionalFitCenter() {
    return (GlideRequestBuilder) super.optionalFitCenter();
  }

  /**
   * Scales to fit the center through the superclass.
   */
  public GlideRequestBuilder<TranscodeType> fitCenter() {
    return (GlideRequestBuilder) super.fitCenter();
  }

  @Override
  public RequestBuilder apply(BaseRequestOptions options) {
    return (GlideRequestBuilder) super.apply(options);
  }

  @Override
  public BaseRequestOptions decode(Class resourceClass) {
    return (GlideRequestBuilder) super.decode(resourceClass);
  }

  @Override
  public BaseRequestOptions downsample(DownsampleStrategy strategy) {
    return (GlideRequestBuilder) super.downsample(strategy);
  }

  @Override
  public RequestBuilder load(Object object) {
    super.load(object);
    return this;
  }

  @Override
  public RequestBuilder load(String string) {
    super.load(string);
    return this;
  }

  @Override
  public BaseRequestOptions override(int width, int height) {
    return (GlideRequestBuilder) super.override(width, height);
  }

  @Override
  public BaseRequestOptions priority(Priority priority) {
    return (GlideRequestBuilder) super.priority(priority);
  }

  @Override
  public BaseRequestOptions set(Option option, Object value) {
    return (GlideRequestBuilder) super.set(option, value);
  }

  @Override
  public BaseRequestOptions signature(Key key) {
    return (GlideRequestBuilder) super.signature(key);
  }

  @Override
  public BaseRequestOptions sizeMultiplier(float value) {
    return (GlideRequestBuilder) super.sizeMultiplier(value);
  }

  @Override
  public BaseRequestOptions onlyRetrieveFromCache(boolean flag) {
    return (GlideRequestBuilder) super.onlyRetrieveFromCache(flag);
  }

  @Override
  public BaseRequestOptions transform(Transformation transformation) {
    // Goes through the superclass, just as GlideRequestOptions does.
    return (GlideRequestBuilder) super.transform(transformation);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> error(int value) {
    return (GlideRequestBuilder) super.error(value);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideRequestBuilder) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> placeholder(int value) {
    return (GlideRequestBuilder) super.placeholder(value);
  }

  /**
   * Crops to a circle through the superclass, keeping the subclass type so into can follow.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> circleCrop() {
    return (GlideRequestBuilder<TranscodeType>) super.circleCrop();
  }

  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return (GlideRequestBuilder) super.clone();
  }

}
