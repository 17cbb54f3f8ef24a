/*
 * Component factory that builds a DefaultUserAgentPublisher from the container's LibraryVersion
 * set and the shared registrar. INSTANCE holds no state, so one object can be reused for every
 * create call.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class DefaultUserAgentPublisherFactory implements ComponentFactory<Object> {
  public static final DefaultUserAgentPublisherFactory INSTANCE = new DefaultUserAgentPublisherFactory();

  /**
   * Pairs the container's set for LibraryVersion with the single shared
   * GlobalLibraryVersionRegistrar instance.
   */
  @Override
  public Object create(ComponentContainer container) {
    return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }
}
