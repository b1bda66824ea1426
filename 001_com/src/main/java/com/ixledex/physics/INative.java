package com.ixledex.physics;

/**
 * A Java object that owns a native object. destroy() frees it; a second call does nothing.
 */
public interface INative
{
  void destroy();
}
