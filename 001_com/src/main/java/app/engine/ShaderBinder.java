/*
 * Binds a shader and the per-draw state it reads on top of a Renderer's GL state. bindMaterial
 * sets textures per map type, binds the shader, fills its built-in uniforms through applyUniforms
 * and then uploads them; unbindMaterial later unbinds whatever shader bindMaterial recorded in
 * renderer.overrideShader. bindVertexAttributes, bindMorphTargets and bindSkinning point attribute
 * locations at vertex data, either as byte offsets into a bound GL array buffer or as client-side
 * array views, and return false when neither path is available. applyUniforms is static and also
 * works with a null renderer, delegating lights to applyLightMaterials and clip planes to
 * applyClipPlanes.
 */
package app.engine;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.shader.LightMaterial;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.util.TimerSystem;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ShaderBinder
{
   private final Renderer renderer;
   /**
    * Single Int reused on every bindMaterial call to carry the 0/1 two-sided lighting value into
    * its uniform.
    */
   private final Int twoSidedFlag = new Int();
   /**
    * Shared by every applyUniforms call that passes no light model; applyLightMaterials mutates it
    * through setLightProperties and reset, so its contents persist between calls.
    */
   private static final LightModel defaultLightModel = new LightModel();

   /**
    * Does nothing without a current shader. Otherwise the order matters: textures are bound, the
    * shader is bound, uniform values are staged by applyUniforms, and only then does sendUniforms
    * upload them while the shader is active.
    */
   final void bindMaterial()
   {
      Shader shader = this.renderer.currentShader;


      if (shader == null)
      {
         return;
      }


      // Recorded here so unbindMaterial and the attribute binders act on the same shader that was
      // bound for this material.
      this.renderer.overrideShader = shader;
      IGL gl = this.renderer.glState.gl;
      RenderState2 glState = this.renderer.glState;
      ISurface surface = this.renderer.currentSurface;
      Map diffuseMap = null;

      if (surface != null)
      {
         MapList mapList = surface.getMapList();
         diffuseMap = mapList.get(Map.MapType.Diffuse);
         Map.MapType[] mapTypes = Map.MapType.valuesCached();
         // Each map type uses its ordinal as the texture unit, and every unit is either bound or
         // explicitly unbound. A texture left by the previous material therefore cannot stay on a
         // unit this surface has no map for. For example, with no map of the type at ordinal 2,
         // unit 2 is unbound.
         for (int i = 0, len = mapTypes.length; i < len; ++i)
         {
            Map.MapType mapType = mapTypes[i];
            int key = mapType.ordinal();
            Map map = mapList.get(mapType);
            TextureID textureID = null;

            if (map != null)
            {
               textureID = map.getTextureID();
            }

            if (textureID != null)
            {
               glState.bindTexture(textureID, key);
            } else
            {
               glState.unbindTexture(key);
            }
         }
      } else
      {
         // With no surface, all texture units are cleared rather than left with the previous
         // draw's textures.
         glState.unbindTextures();
      }

      ShaderUniform lightingTwoSidedUniform = shader.getUniform(ShaderUniform.BuiltIn.lightingTwoSided);
      if (lightingTwoSidedUniform != null)
      {
         // Converts the renderer's boolean lighting model flag into the integer form the uniform
         // takes: true gives 1, false gives 0.
         this.twoSidedFlag.set(glState.lightingModel ? 1 : 0);
         lightingTwoSidedUniform.setValue(this.twoSidedFlag);
      }

      ISceneTarget sceneTarget = renderer.glState.api.getSceneTarget();
      // Without a scene target the timer stays null, and applyUniforms then leaves the time
      // uniform untouched.
      TimerSystem timerSystem = sceneTarget == null ? null : sceneTarget.getRenderLoop().getTimer();
      shader.bind(gl);
      applyUniforms(gl, this.renderer, timerSystem, shader, this.renderer.currentOptions.getLights(), this.renderer.currentOptions.getLightModel(), this.renderer.currentOptions.getClipPlanes());
      shader.sendUniforms(gl);


      if (this.renderer.lightingEnabled && (shader.getAttributeLocation(ShaderIn.uv) >= 0))
      {
         this.renderer.depthOnly = true;
         if (diffuseMap != null)
         {
            this.renderer.alphaScale = diffuseMap.uTile;
            this.renderer.transparentAlpha = diffuseMap.vTile;
            this.renderer.offsetFactor = diffuseMap.uOffset;
            this.renderer.offsetUnits = diffuseMap.vOffset;
         }
      }
      if (this.renderer.shadowPass && (shader.getAttributeLocation(ShaderIn.uvSet2) >= 0))
      {
         this.renderer.depthWriteDisabled = true;
      }
      if (this.renderer.colorPass && (shader.getAttributeLocation(ShaderIn.color) >= 0))
      {
         this.renderer.cullingDisabled = true;
      }
      // Set on every call from whether the shader reads normals, so a value left by an earlier
      // shader is always overwritten.
      this.renderer.alphaToCoverage = shader.getAttributeLocation(ShaderIn.normal) >= 0;
   }

   /**
    * Uses overrideShader rather than currentShader, so the shader that gets unbound is the one the
    * last bindMaterial bound, even if currentShader has changed since.
    */
   final void unbindMaterial()
   {
      Shader shader = this.renderer.overrideShader;


      if (shader != null)
      {
         shader.unbind(this.renderer.glState.gl);
      }
   }

   static void setFloatUniform(IGL gl, Shader shader, float value)
   {
      int location = shader.getUniformLocation(ShaderUniform.BuiltIn.t);
      if (location != -1)
      {
         gl.glUniform(location, value);
      }
   }

   private static void setTbnOrientation(IGL gl, Shader shader, int value)
   {
      int location = shader.getUniformLocation(ShaderUniform.BuiltIn.tbnOrientation);
      if (location != -1)
      {
         gl.glUniform(location, value);
      }
   }

   private static void setSkinMatrices(IGL gl, Shader shader, FloatBuffer buffer, int count)
   {
      int location = shader.getUniformLocation(ShaderUniform.BuiltIn.skinMatrices);
      if (location != -1)
      {
         gl.glUniformMatrix4(location, count, false, buffer);
      }
   }

   /**
    * Returns false when a buffer has no GL object (glBuffer 0 or less) and vertex arrays are
    * unsupported. Otherwise the buffer is bound, or buffer 0 is bound for client-side arrays, and
    * each shader input present in both the shader and the buffer is attached. The instance buffer,
    * if given, goes through the same steps with its own binding.
    */
   final boolean bindVertexAttributes(HwVao vao, Shader shader, VertexBuffer vertexBuffer, VertexBuffer instanceBuffer)
   {
      IGL gl = this.renderer.glState.gl;
      boolean mapBuffer = vertexBuffer.glBuffer > 0;

      if (!mapBuffer && !this.renderer.glState.vaSupported)
      {
         return false;
      }

      // 34962 = GL_ARRAY_BUFFER; buffer 0 falls back to client-side arrays
      vao.bindBuffer(gl, 34962, mapBuffer ? vertexBuffer.glBuffer : 0);

      bindFloatAttribute(vao, mapBuffer, vertexBuffer, shader.getAttributeLocation(ShaderIn.vertex), vertexBuffer.positionLocation, 3);
      bindFloatAttribute(vao, mapBuffer, vertexBuffer, shader.getAttributeLocation(ShaderIn.uv), vertexBuffer.normalLocation, 2);
      bindFloatAttribute(vao, mapBuffer, vertexBuffer, shader.getAttributeLocation(ShaderIn.uvSet2), vertexBuffer.texCoordLocation, 2);
      bindFloatAttribute(vao, mapBuffer, vertexBuffer, shader.getAttributeLocation(ShaderIn.normal), vertexBuffer.colorLocation, 3);
      // Only when the tangent attribute was actually attached is the orientation uniform written,
      // so shaders without a tangent input skip it.
      boolean hasTangent = bindFloatAttribute(vao, mapBuffer, vertexBuffer, shader.getAttributeLocation(ShaderIn.tangent), vertexBuffer.boneLocation, 3);

      if (hasTangent)
      {
         setTbnOrientation(gl, this.renderer.overrideShader, this.renderer.drawIndex);
      }

      bindColorAttribute(vao, mapBuffer, vertexBuffer, shader.getAttributeLocation(ShaderIn.color), vertexBuffer.tangentLocation);

      if (instanceBuffer != null)
      {
         // mapBuffer is recomputed because the instance buffer may use a different storage path
         // than the vertex buffer.
         mapBuffer = instanceBuffer.glBuffer > 0;

         if (!mapBuffer && !this.renderer.glState.vaSupported)
         {
            return false;
         }

         // The array-buffer binding has to change before the instance attributes are set, because
         // VBO offsets refer to whichever buffer is currently bound.
         vao.bindBuffer(gl, 34962, mapBuffer ? instanceBuffer.glBuffer : 0);
         bindFloatAttribute(vao, mapBuffer, instanceBuffer, shader.getAttributeLocation(ShaderIn.vertex2), instanceBuffer.positionLocation, 3);
         bindFloatAttribute(vao, mapBuffer, instanceBuffer, shader.getAttributeLocation(ShaderIn.uv2), instanceBuffer.normalLocation, 2);
         bindFloatAttribute(vao, mapBuffer, instanceBuffer, shader.getAttributeLocation(ShaderIn.normal2), instanceBuffer.colorLocation, 3);
         bindFloatAttribute(vao, mapBuffer, instanceBuffer, shader.getAttributeLocation(ShaderIn.tangent2), instanceBuffer.boneLocation, 3);
         bindColorAttribute(vao, mapBuffer, instanceBuffer, shader.getAttributeLocation(ShaderIn.color2), instanceBuffer.tangentLocation);
      }

      return true;
   }

   /**
    * Expects at least four entries in both arrays, because indices 0 to 3 are read without a
    * length check. Each weight uniform is written only if the shader declares it. Each non-null
    * target then binds its position, normal and tangent streams to the matching slot. A null
    * target is skipped, and the first target that cannot be mapped stops the method with false.
    */
   final boolean bindMorphTargets(HwVao vao, Shader shader, VertexBuffer[] morphTargets, float[] morphWeights)
   {
      IGL gl = this.renderer.glState.gl;
      int location = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight0);

      if (location != -1)
      {
         gl.glUniform(location, morphWeights[0]);
      }

      location = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight1);
      if (location != -1)
      {
         gl.glUniform(location, morphWeights[1]);
      }

      location = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight2);
      if (location != -1)
      {
         gl.glUniform(location, morphWeights[2]);
      }

      location = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight3);
      if (location != -1)
      {
         gl.glUniform(location, morphWeights[3]);
      }
      VertexBuffer target = morphTargets[0];
      boolean mapBuffer;
      if (target != null)
      {
         mapBuffer = target.glBuffer > 0;

         if (!mapBuffer && !this.renderer.glState.vaSupported)
         {
            return false;
         }

         vao.bindBuffer(gl, 34962, mapBuffer ? target.glBuffer : 0);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetPos0), target.positionLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetNrm0), target.colorLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetTan0), target.boneLocation, 3);
      }

      target = morphTargets[1];
      if (target != null)
      {
         mapBuffer = target.glBuffer > 0;

         if (!mapBuffer && !this.renderer.glState.vaSupported)
         {
            return false;
         }

         vao.bindBuffer(gl, 34962, mapBuffer ? target.glBuffer : 0);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetPos1), target.positionLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetNrm1), target.colorLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetTan1), target.boneLocation, 3);
      }

      target = morphTargets[2];

      if (target != null)
      {
         mapBuffer = target.glBuffer > 0;

         if (!mapBuffer && !this.renderer.glState.vaSupported)
         {
            return false;
         }

         vao.bindBuffer(gl, 34962, mapBuffer ? target.glBuffer : 0);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetPos2), target.positionLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetNrm2), target.colorLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetTan2), target.boneLocation, 3);
      }

      target = morphTargets[3];
      if (target != null)
      {
         mapBuffer = target.glBuffer > 0;

         if (!mapBuffer && !this.renderer.glState.vaSupported)
         {
            return false;
         }

         vao.bindBuffer(gl, 34962, mapBuffer ? target.glBuffer : 0);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetPos3), target.positionLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetNrm3), target.colorLocation, 3);
         bindFloatAttribute(vao, mapBuffer, target, shader.getAttributeLocation(ShaderIn.targetTan3), target.boneLocation, 3);
      }

      return true;
   }

   /**
    * Skinning is wired only when the shader has a skin-ID input. The matrix palette is then
    * uploaded as a float slice, followed by the ID and weight byte streams. A shader without that
    * input still returns true after the buffer-availability check.
    */
   final boolean bindSkinning(HwVao vao, Shader shader, MeshBuffer meshBuffer, FloatStorage floats, LwoLoader loader)
   {
      IGL gl = this.renderer.glState.gl;
      boolean mapBuffer = meshBuffer.glBuffer > 0;

      if (!mapBuffer && !this.renderer.glState.vaSupported)
      {
         return false;
      }
      int skinIDsAttrLoc = shader.getAttributeLocation(ShaderIn.skinIDs);

      if (skinIDsAttrLoc != -1)
      {
         setSkinMatrices(gl, this.renderer.overrideShader, floats.slice(loader.surfaceCount, loader.vertexCount), loader.vertexCount);
         bindSkinAttribute(vao, mapBuffer, meshBuffer, skinIDsAttrLoc, loader.clipCount, loader.polygonCount);
         bindSkinAttribute(vao, mapBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.skinWeights), loader.tagCount, loader.polygonCount);
      }

      return true;
   }

   /**
    * Attaches four unnormalized unsigned-byte components. A location or byte offset of -1 means
    * the input or stream is absent, and nothing is enabled. In VBO mode byte0 is used directly as
    * the byte offset; otherwise a byte view of the mesh data is passed.
    */
   private boolean bindSkinAttribute(HwVao vao, boolean useVBO, MeshBuffer meshBuffer, int location, int byte0, int bytes)
   {
      boolean bound = location != -1 && byte0 != -1;

      if (bound)
      {
         IGL gl = this.renderer.glState.gl;
         if (useVBO)
         {
            // 5121 = GL_UNSIGNED_BYTE
            vao.enableVertexAttribArray(gl, location, 4, 5121, false, 0, byte0, 0);
         } else
         {
            vao.enableVertexAttribArray(gl, location, 4, false, 0, meshBuffer.aliasBytes(byte0, bytes), 0);
         }
      }

      return bound;
   }

   /**
    * Attaches four normalized unsigned-byte components, so 0 to 255 reaches the shader as 0.0 to
    * 1.0. In VBO mode byte0 is shifted left by 2 to form the byte offset; for example, 5 becomes
    * 20. In client mode a byte view at byte0 is passed instead.
    */
   private boolean bindColorAttribute(HwVao vao, boolean useVBO, VertexBuffer vertexBuffer, int location, int byte0)
   {
      boolean bound = location != -1 && byte0 != -1;

      if (bound)
      {
         IGL gl = this.renderer.glState.gl;
         if (useVBO)
         {
            vao.enableVertexAttribArray(gl, location, 4, 5121, true, 0, byte0 << 2, 0);
         } else
         {
            vao.enableVertexAttribArray(gl, location, 4, true, 0, vertexBuffer.byteViewAt(byte0), 0);
         }
      }

      return bound;
   }

   /**
    * Attaches count float components. float0 is an index in floats, and shifting it left by 2
    * turns it into a byte offset because each float is 4 bytes; for example, float0 = 3 gives
    * offset 12. The stride is 0 in both modes. The result tells the caller whether the input was
    * attached.
    */
   private boolean bindFloatAttribute(HwVao vao, boolean useVBO, VertexBuffer vertexBuffer, int location, int float0, int count)
   {
      boolean bound = location != -1 && float0 != -1;

      if (bound)
      {
         IGL gl = this.renderer.glState.gl;
         if (useVBO)
         {
            // 5126 = GL_FLOAT
            vao.enableVertexAttribArray(gl, location, count, 5126, false, 0, float0 << 2, 0);
         } else
         {
            vao.enableVertexAttribArray(gl, location, count, false, 0, vertexBuffer.slice(float0, count), 0);
         }
      }

      return bound;
   }

   /**
    * Fills each built-in uniform the shader declares and skips the rest. All temporaries come from
    * MemoryStack and are released at the end, so every path through this method has to reach the
    * free calls. A null renderer means the color comes from GL state, the object matrix is
    * identity, and clip planes and sampler bindings are skipped.
    */
   public static void applyUniforms(
      IGL gl,
      Renderer renderer,
      TimerSystem timerSystem,
      Shader shader,
      Lights<?> lights,
      LightModel lightModel,
      List<Plane> clipPlanes)
   {
      Mat4x4 temp = MemoryStack.useMat();
      Mat4x4 tempMat = MemoryStack.useMat();
      Vec3 vec3 = MemoryStack.useVec3();
      Color3 lightAmbient = MemoryStack.useColor3();
      Color4 color = MemoryStack.useColor4();
      Percent percent = MemoryStack.usePercent();
      GLc lc = gl.getGLc();
      MatrixStack projectionStack = lc.getProjection();
      MatrixStack modelviewStack = lc.getModelview();
      ShaderUniform projection = shader.getUniform(ShaderUniform.BuiltIn.projMatrix);

      Mat4x4 modelMat;

      if (projection != null)
      {
         temp.set(projectionStack.peek());
         projection.setValue(temp);
      }
      ShaderUniform modelviewProjection = shader.getUniform(ShaderUniform.BuiltIn.modelviewProjMatrix);
      if (modelviewProjection != null)
      {
         // Combines the tops of the projection and modelview stacks into one matrix, so the shader
         // needs no per-vertex matrix product.
         temp.multiplyProjectionModelview(projectionStack.peek(), modelviewStack.peek());
         modelviewProjection.setValue(temp);
      }
      ShaderUniform modelview = shader.getUniform(ShaderUniform.BuiltIn.modelviewMatrix);
      if (modelview != null)
      {
         temp.set(modelviewStack.peek());
         modelview.setValue(temp);
      }
      ShaderUniform normal = shader.getUniform(ShaderUniform.BuiltIn.normalMatrix);
      if (normal != null)
      {
         // The normal matrix is the modelview with its translation zeroed and the scale removed
         // from its 3x3 part. The result only rotates normals, and their length is kept.
         temp.set(modelviewStack.peek());
         temp.setTranslationWorld(Vec3.ZERO);
         temp.unscale3x3();
         normal.setValue(temp);
      }
      ShaderUniform models = shader.getUniform(ShaderUniform.BuiltIn.modelMatrix);
      modelMat = null;

      if (models != null)
      {

         // Remembered so applyClipPlanes can reuse this object matrix instead of computing it
         // again; it stays null when the shader has no model matrix uniform.
         modelMat = tempMat;
         computeObjectMatrix(tempMat, renderer, modelviewStack);
         models.setValue(tempMat);
      }

      // A renderer's current render state color takes precedence over the GL current color; both
      // feed materialAlpha and uniformColor below.
      if (renderer != null && renderer.currentRenderState != null)
      {
         color.set(renderer.currentRenderState.color);
      } else
      {
         lc.getColor(color);
      }
      ShaderUniform materialAmbiant = shader.getUniform(ShaderUniform.BuiltIn.materialAmbiant);
      if (materialAmbiant != null)
      {
         lc.getMaterialAmbient(vec3);
         materialAmbiant.setValue(vec3);
      }
      ShaderUniform materialDiffuse = shader.getUniform(ShaderUniform.BuiltIn.materialDiffuse);
      if (materialDiffuse != null)
      {
         lc.getMaterialDiffuse(vec3);
         materialDiffuse.setValue(vec3);
      }
      ShaderUniform materialSpecular = shader.getUniform(ShaderUniform.BuiltIn.materialSpecular);
      if (materialSpecular != null)
      {
         lc.getMaterialSpecular(vec3);
         materialSpecular.setValue(vec3);
      }
      ShaderUniform materialEmission = shader.getUniform(ShaderUniform.BuiltIn.materialEmission);
      if (materialEmission != null)
      {
         lc.getMaterialEmission(vec3);
         materialEmission.setValue(vec3);
      }
      ShaderUniform materialAlpha = shader.getUniform(ShaderUniform.BuiltIn.materialAlpha);
      if (materialAlpha != null)
      {
         // With lights present, alpha comes from the GL material alpha. Without lights it comes
         // from the current color's alpha.
         if (lights != null)
         {
            percent.set(lc.getMaterialAlpha());
         } else
         {
            percent.set(color.a);
         }
         materialAlpha.setValue(percent);
      }
      ShaderUniform uniformColor = shader.getUniform(ShaderUniform.BuiltIn.uniformColor);
      if (uniformColor != null)
      {
         vec3.set(color.r, color.g, color.b);
         uniformColor.setValue(vec3);
      }
      ShaderUniform globalAmbient = shader.getUniform(ShaderUniform.BuiltIn.globalAmbient);
      if (globalAmbient != null)
      {
         // Sums emission and the lights' global ambient per channel. For example, emission (0.1,
         // 0, 0) plus ambient (0.2, 0.2, 0.2) gives (0.3, 0.2, 0.2). With no lights, only the
         // emission is sent.
         lc.getMaterialEmission(vec3);
         if (lights != null)
         {
            lights.getAmbientGlobal(lightAmbient);
            vec3.set(vec3.x + lightAmbient.r, vec3.y + lightAmbient.g, vec3.z + lightAmbient.b);
         }
         globalAmbient.setValue(vec3);
      }
      ShaderUniform time = shader.getUniform(ShaderUniform.BuiltIn.time);
      if (time != null && timerSystem != null)
      {
         // Converts milliseconds to seconds as a float. For example, 2500 ms becomes 2.5.
         percent.set((float) (timerSystem.getTimeSinceStartMillis() / 1000.0D));
         time.setValue(percent);
      }
      ShaderUniform projPlanes = shader.getUniform(ShaderUniform.BuiltIn.projPlanes);
      if (projPlanes != null)
      {
         Mat4x4 projMat = projectionStack.peek();
         float nearPlane = projMat.getPerspectiveNear();
         float farPlane = projMat.getPerspectiveFar();
         // Packs near, far and far/(far-near). For example, near 1 and far 100 give (1, 100, about
         // 1.0101).
         vec3.set(nearPlane, farPlane, farPlane / (farPlane - nearPlane));
         projPlanes.setValue(vec3);
      }
      if (lightModel == null)
      {
         lightModel = defaultLightModel;
      }

      applyLightMaterials(shader, lights, lightModel, lc);

      if (renderer != null)
      {
         applyClipPlanes(renderer, lc, shader, clipPlanes, modelMat);
         // Every named sampler binding whose uniform is a texture-unit type is bound to the unit
         // number stored in that uniform's Int value. Names with no such uniform are ignored.
         Iterator<HashMap.Entry<String, TextureID>> iter = renderer.samplerState.bindings.entrySet().iterator();
         HashMap.Entry<String, TextureID> entry;

         // bind textures assigned by sampler uniform name
         while (iter.hasNext())
         {
            entry = iter.next();
            String name = entry.getKey();
            ShaderUniform uniform = shader.getState().getUniform(name);

            if (uniform != null && uniform.getType().isTextureUnit())
            {
               int unit = ((Int) uniform.getValue()).get();
               TextureID id = entry.getValue();
               renderer.glState.bindTexture(id, unit);
            }
         }
      }
      MemoryStack.freeMat(temp);
      MemoryStack.freeMat(tempMat);
      MemoryStack.freeVec3(vec3);
      MemoryStack.freeColor3(lightAmbient);
      MemoryStack.freeColor4(color);
      MemoryStack.freePercent(percent);
   }

   /**
    * Walks the light-material slots in order, up to MAX_NUM_LIGHTS. Each slot the shader declares
    * takes the next light that is active and accepted by the light model, and lights are consumed
    * and never reused. For example, with lights [A inactive, B, C] and slots 0 to 2 declared, slot
    * 0 gets B, slot 1 gets C and slot 2 gets a reset model.
    */
   private static void applyLightMaterials(Shader shader, Lights<?> lights, LightModel lightModel, GLc lc)
   {
      int numLights = lights == null ? 0 : lights.getNumLights();
      int materialIndex = 0;
      int lightIndex = 0;

      while (materialIndex < ShaderUniform.BuiltIn.MAX_NUM_LIGHTS)
      {
         ShaderUniform uniform = shader.getUniform(ShaderUniform.BuiltIn.lightMaterial(materialIndex++));

         if (uniform == null)
         {
            // materialIndex has already been advanced, so an undeclared slot is skipped without
            // using up a light.
            continue;
         }

         ILight validLight = null;

         // advance to the next active light the model accepts
         while (lightIndex < numLights)
         {
            ILight candidate = lights.getLight(lightIndex++);

            if (!candidate.isLightActive())
            {
               continue;
            }
            if (!lightModel.setLightProperties(candidate, true))
            {
               continue;
            }

            validLight = candidate;
            break;
         }

         if (validLight == null)
         {
            // Resetting keeps a slot with no light from carrying over the previous slot's light
            // properties.
            lightModel.reset();
         }
         LightMaterial lightMaterial = (LightMaterial) uniform.getValue();

         // The material object stored in the uniform is filled in place, and updateValue then
         // marks the new contents for upload.
         lightMaterial.set(lc, lightModel);
         uniform.updateValue(lightMaterial);
      }
   }

   /**
    * Binds planes to declared clip-plane slots in order. A slot the shader lacks is skipped, and
    * the plane waits for the next slot. Each filled slot also enables the matching GL clip plane.
    * Slots from the first unfilled index up to MAX_NUM_CLIP_PLANES are disabled, so planes from an
    * earlier draw do not stay active.
    */
   private static void applyClipPlanes(Renderer renderer, GLc lc, Shader shader, List<Plane> clipPlanes, Mat4x4 modelMat)
   {

      Mat4x4 temp = MemoryStack.useMat();
      Mat4x4 tempMat = MemoryStack.useMat();
      Vec4 vec4 = MemoryStack.useVec4();
      int numClipPlanes = clipPlanes.size();
      int clipPlaneIndex = 0;
      int planeIndex = 0;

      while (planeIndex < numClipPlanes && clipPlaneIndex < ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES)
      {
         ShaderUniform uniform = shader.getUniform(ShaderUniform.BuiltIn.clipPlane(clipPlaneIndex++));

         if (uniform == null)
         {
            continue;
         }

         Plane plane;

         // The object matrix is computed lazily, only once and only if at least one declared slot
         // actually takes a plane.
         if (modelMat == null)
         {
            modelMat = temp;
            computeObjectMatrix(temp, renderer, lc.getModelview());
         }
         plane = clipPlanes.get(planeIndex++);
         transformPlane(vec4, plane, modelMat, tempMat);
         uniform.setValue(vec4);

         // 12288 = GL_CLIP_PLANE0
         if (!renderer.glState.clipPlanes[clipPlaneIndex - 1])
         {
            renderer.glState.gl.glEnable(12288 + clipPlaneIndex - 1);
            renderer.glState.clipPlanes[clipPlaneIndex - 1] = true;
         }
      }

      for (int i = clipPlaneIndex; i < ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES; i++)
      {
         renderer.glState.disableClipPlane(i);
      }

      MemoryStack.freeMat(temp);
      MemoryStack.freeMat(tempMat);
      MemoryStack.freeVec4(vec4);
   }

   /**
    * Multiplies the plane coefficients (A, B, C, D) by the transpose of the given matrix. The
    * transpose is built in tempMat so the caller's matrix is left unchanged.
    */
   private static void transformPlane(Vec4 vec4, Plane plane, Mat4x4 matrix, Mat4x4 tempMat)
   {
      tempMat.set(matrix);
      tempMat.transpose(tempMat);
      vec4.set(plane.getA(), plane.getB(), plane.getC(), plane.getD());
      tempMat.multiply(vec4, vec4);
   }

   /**
    * With a renderer, this inverts renderer.modelviewMatrix and combines it with the modelview
    * stack top using a 3x4 multiply. Without a renderer, the result is identity.
    */
   private static void computeObjectMatrix(Mat4x4 tempMat, Renderer renderer, MatrixStack modelview)
   {
      if (renderer != null)
      {
         tempMat.set(renderer.modelviewMatrix);
         tempMat.inverse(tempMat);
         tempMat.multiply3x4(tempMat, modelview.peek());
      } else
      {
         tempMat.setIdentity();
      }
   }

   public ShaderBinder(Renderer renderer)
   {
      this.renderer = renderer;
   }
}
