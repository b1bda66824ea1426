/*
 * Wraps an LWJGL-backed GL binding behind IGLApi. init builds the binding and detects the GLSL
 * version, update does the per-frame reset of the buffer pool and batch profile, and the handle is
 * simply stored for callers. getGL returns null until init has run.
 */
package com.ixledex.opengl.lwjgl3;

import app.engine.LwjglGl;

import com.ixledex.IxleDex;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.ISceneTarget;

public final class LwjglApi implements IGLApi
{
  private final ISceneTarget sceneTarget;
  private final LwjglApi sharedApi;
  
  private IGL gl;    
  private long handle;

  public LwjglApi( final ISceneTarget pCanvasTarget, final LwjglApi pSharedApi)
  {
    this.sceneTarget = pCanvasTarget;
    this.sharedApi = pSharedApi;
  }
  
  public final void init( final boolean forwardCompatible)
  {        
    // A shared api forces forward compatibility off and lends its GLc to the new binding.
    final boolean forwardCompatibleFlag = this.sharedApi != null ? false : forwardCompatible;
    final GLc glc = this.sharedApi != null ? this.sharedApi.getGL().getGLc() : null;
    this.gl = new LwjglGl( glc, forwardCompatibleFlag);
    IxleDex.get().detectGlslVersion(this.gl);
  }
  
  public final void update()
  {
    BufferPool.rewind();
    BatchProfile.get().reset();
  }
  
  // ------------------------------------------------------------------------
  // IGLApi
  // ------------------------------------------------------------------------

  @Override
  public final ISceneTarget getSceneTarget ()
  {
    return this.sceneTarget;
  }
  
  public final LwjglApi getSharedContext ()
  {
    return this.sharedApi;
  }

  @Override
  public final IGL getGL()
  {
    return this.gl;
  }
  
  public final boolean isForwardCompatible()
  {
    return false;
  }  
  
  public final long getHandle()
  {
    return this.handle;
  }

  public final void setHandle( final long h)
  {
    this.handle = h;
  }
}
