package com.ixledex.opengl;

import com.ixledex.opengl.helper.GLAction;

/**
 * A GL context shared with the render context, on which resources are loaded in the background.
 */
public interface IGLLoaderContext
{
  boolean isRunning();

  void start();

  void stop();

  /** Queues the action to run with the loader context current. */
  void runInGLContext(GLAction action);
}
