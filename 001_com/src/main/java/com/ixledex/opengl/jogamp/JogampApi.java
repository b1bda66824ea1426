/*
 * Adapts a JOGL context to IGLApi. The constructor picks one GL binding class from the requested
 * API flavour and version, and update() points that binding at the context's current GL object
 * each time it is called. The flavour and version are either worked out from the capabilities or
 * copied from a shared api, which also lends its GLc to the new binding. The first update also
 * triggers GLSL version detection, so GL work through the binding should follow an update.
 */
package com.ixledex.opengl.jogamp;

import app.engine.Gl2Es1Binding;
import app.engine.Gl2Binding;
import app.engine.Gl2Es2Binding;

import com.ixledex.IxleDex;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.ISceneTarget;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES1;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawable;

public final class JogampApi implements IGLApi
{
  private final ISceneTarget sceneTarget;
  private final IGL gl;
  
  private final boolean gles;
  private final int glVersion;
  
  private GLContext context;
  private GLDrawable drawable;

  private final JogampApi sharedApi;
  
  private boolean initialized;

  /**
   * Selection table: GLES at version 20 or above gets Gl2Es2Binding(false); GLES below 20 gets
   * Gl2Es1Binding; desktop at 30 or above gets Gl2Es2Binding(true); anything else, including null
   * caps, gets Gl2Binding with version 0.
   */
  public JogampApi( final ISceneTarget pCanvasTarget, final JogampApi pSharedApi, final DisplayCapabilities pCaps)
  {
    sceneTarget = pCanvasTarget;
    sharedApi = pSharedApi;
    
    if ( pSharedApi == null)
    {
      int version = 0;

      boolean doGles = false;

      if ( pCaps != null)
      {
        doGles = pCaps.isGLEsApi();
        version = pCaps.getGLApiVersion();
      }
      
      if ( doGles && version >= 20)
      {
        this.gles = true;
        this.glVersion = version;
      }
      else
      if ( doGles)
      {
        this.gles = true;
        // Clamps older GLES requests up to 11; for example, both 0 and 10 become 11.
        this.glVersion = version >= 11 ? version : 11;
      }
      else
      if ( doGles == false && version >= 30)
      {
        this.gles = false;
        this.glVersion = version;
      }
      else
      {
        this.gles = false;
        // Desktop requests below 30 are recorded as 0, so getGLApiVersion reports 0 rather than
        // the requested number.
        this.glVersion = 0;
      }
    }
    else
    {
      this.gles = sharedApi.gles;
      this.glVersion = sharedApi.glVersion;
    }

    // Only a shared api supplies a GLc; an unshared api passes null to its binding.
    final GLc glc = sharedApi != null ? sharedApi.getGL().getGLc() : null;
    if ( this.gles && this.glVersion >= 20)
    {
      this.gl = new Gl2Es2Binding( false, glc);
    }
    else
    if ( this.gles)
    {
      this.gl = new Gl2Es1Binding( glc);
    }
    else
    if ( this.gles == false && this.glVersion >= 30)
    {
      this.gl = new Gl2Es2Binding( true, glc);
    }
    else
    {
      this.gl = new Gl2Binding( glc);
    }
  }

  public final void update ( final GLDrawable pDrawable, final GLContext pContext)
  {
    // Per-frame reset of pooled buffers and batch statistics, done before anything is drawn with
    // the new context.
    BufferPool.rewind();
    BatchProfile.get().reset();
    
    this.drawable = pDrawable;
    this.context = pContext;
    
    final GL gljogamp = this.context.getGL();    
    // These branches must match the constructor's choice exactly. Each cast assumes the binding
    // class chosen there and a context GL that implements that profile; otherwise a
    // ClassCastException is thrown.
    if ( this.gles && this.glVersion >= 20)
    {
      ((Gl2Es2Binding)this.gl).gl = (GL2ES2)gljogamp;
    }
    else 
    if ( this.gles)
    {
      ((Gl2Es1Binding)this.gl).gl = (GL2ES1)gljogamp;
    }
    else 
    if ( this.gles == false && this.glVersion >= 30)
    {
      ((Gl2Es2Binding)this.gl).gl = (GL2ES2)gljogamp;
    }
    else
    {
      ((Gl2Binding)this.gl).gl = (GL2)gljogamp;
    }
    
    // The flag limits GLSL version detection to the first update, which is when the binding first
    // has a live GL object.
    if ( !this.initialized)
    {
      this.initialized = true;
      IxleDex.get().detectGlslVersion(this.gl);
    }
  }
  
  // ------------------------------------------------------------------------
  // IGLApi
  // ------------------------------------------------------------------------

  @Override
  public final ISceneTarget getSceneTarget ()
  {
    return this.sceneTarget;
  }
  
  @Override
  public final IGL getGL()
  {
    return this.gl;
  }
  
  public final boolean isGLEs()
  {
    return gles;
  }

  public final int getGLApiVersion()
  {
    return this.glVersion;
  }

  public final GLDrawable getGLDrawable()
  {
    return this.drawable;
  }
  
  public final GLContext getGLContext()
  {
    return this.context;
  }
  
  public final JogampApi getSharedContext ()
  {
    return this.sharedApi;
  }  
}
