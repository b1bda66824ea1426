/*
 * Sets up and tears down a pixel-sized orthographic view on a GL context's projection and
 * modelview matrix stacks. It also reads a screen region back into a byte texture. beginOrtho
 * pushes one matrix onto each stack and endOrtho pops one from each, so the calls must be paired
 * on the same api around the drawing they frame. takeScreenshot does its reading inside a
 * BufferPool push/pop scope and hands the bytes to the texture in a new heap array.
 */
package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.math.Mat4x4;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

import java.nio.ByteBuffer;

public final class ViewHelper
{
  public static final void beginOrtho ( final IGLApi api, final Area pArea)
  {
    // Uses a near plane of -1 and a far plane of 1.
    beginOrtho(api, pArea, -1, 1);
  }

  public static final void beginOrtho ( final IGLApi api, final Area pArea, final float pNearPlane, final float pFarPlane)
  {
    final GLc gl = api.getGL().getGLc();
    {
      final int w = pArea.width;
      final int h = pArea.height;
      
      final MatrixStack projection = gl.getProjection();
      final MatrixStack modelview = gl.getModelview();

      final Mat4x4 m = MemoryStack.useMat();
      // The box spans 0..width and 0..height, so the area's size fills the view; the area's x and
      // y play no part here.
      m.setOrthographicProjection(
        0f, w,
        0f, h,
        pNearPlane, pFarPlane
      );
      projection.push(m);
      MemoryStack.freeMat(m);
      
      // Pushes a fresh identity level so that drawing between begin and end starts untransformed;
      // endOrtho pops it again.
      modelview.push().setIdentity();
    }
  }

  public static final void endOrtho ( final IGLApi api)
  {
    final IGL gl = api.getGL();
    gl.getGLc().getProjection().pop();
    gl.getGLc().getModelview().pop();
  }
  
  /**
   *  Takes a screenshot.
   *
   * @param pGl          Instance of IGL to use.
   * @param pRegion      Region of pixels to read.
   * @param pUseAlphaPxl True if alpha pixels are asked.
   */
  public static final ITexture takeScreenshot ( final IGL pGl, final Area pRegion, final boolean pUseAlphaPxl)
  {
    final int x = pRegion.x;
    final int y = pRegion.y;
    final int w = pRegion.width;
    final int h = pRegion.height;
    // Example: a 100x50 region without alpha needs 100*50*3 = 15000 bytes.
    final int bypp = pUseAlphaPxl ? 4 : 3;

    // Opens a pool scope that the pop before the return closes; the pooled buffer is only used
    // inside it.
    BufferPool.push();

    final ByteBuffer buffer = BufferPool.useByteBuffer(w * h * bypp);
    // 6408 = GL_RGBA, 6407 = GL_RGB, 5121 = GL_UNSIGNED_BYTE
    pGl.glReadPixels(
      x, y,
      w, h,
      pUseAlphaPxl ? 6408 : 6407,
      5121,
      buffer
    );

    // create source texture
    final byte[] source = new byte[w * h * bypp];
    // Copies the pixels out of the pooled buffer before the pool scope closes. Rows stay in
    // glReadPixels order, with the bottom row first.
    buffer.get(source);

    final ITexture texture = new TextureByte(bypp, w, h, 1, source);

    BufferPool.pop();
    return texture;
  }

  // ------------------------------------------------------------------------
  // Standard constructor.
  // ------------------------------------------------------------------------

  private ViewHelper ()
  {
    super();
  }
}
