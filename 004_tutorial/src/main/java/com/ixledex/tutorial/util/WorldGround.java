/*
 * Loads a ground texture and builds a flat textured quad, 500 units square and centred under the
 * origin. render draws the quad, and destroy releases the texture. The constructor must run first,
 * because render and destroy both use the texture it loads.
 */
package com.ixledex.tutorial.util;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.Texture;

public class WorldGround implements IDestroyable {

  private IShapeRepresentation<?> groundQuad;
  private Texture groundTexture;

  public WorldGround(AssetManager assets) {
    groundTexture = assets.textures.use("/textures/Walkway3.png");
    assets.readTexture(groundTexture, null);
    float size=500;
    float texRepeat=15;
    float yOffset = -24;
    // at(-size/2, ...) moves the corner so that the quad spans -250 to +250 on X and Z, 24 units
    // below zero. The texture repeats 15 times in each direction.
    groundQuad = new Quad( new Vec3(size, 0, 0), new Vec3(0, 0, size), new Vec2(texRepeat, texRepeat) ).at(-size/2, yOffset, -size/2);
  }

  public void render(IGLApi glApi) {
    ShapeRenderer.renderShape(glApi, groundTexture.get(), 2, null, new IShapeRepresentation[] {groundQuad});
  }

  @Override
  public void destroy(IGLApi glApi) {
    groundTexture.release();
  }

}
