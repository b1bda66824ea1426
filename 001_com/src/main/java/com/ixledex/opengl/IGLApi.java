package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

/**
 * One GL binding bound to the scene target it renders into.
 */
public interface IGLApi
{
  IGL getGL();

  ISceneTarget getSceneTarget();
}
