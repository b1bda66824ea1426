/*
 * Draws a tree of models, meshes and geometry through OpenGL. It uploads vertex, index and
 * skinning data into cached buffers on first use and refreshes them when version stamps change.
 * render casts its argument to a Model and recurses: renderModel pushes the model matrix and walks
 * its meshes and child models, and renderMesh does the same for meshes. renderGeometries sends
 * each visible GeometryData to renderGeometry, or in batch mode to the normal-line display.
 * renderGeometry binds a material and surface shader, then drawGeometry picks one of four paths:
 * shader blending of two keyframes, morph targets, skinning, or CPU-side vertex filling. Every
 * path shares one instance's scratch vectors and a 16384-float staging array, so calls on one
 * instance are not reentrant.
 */
package app.engine;

import com.ixledex.animation.KeyRange;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Core geometry rendering for Model/Mesh/GeometryData hierarchy.
 */
public final class GeometryRenderer implements IRenderer {

    /**
     * Shared renderer whose glState, current options, material and flag fields this class both
     * reads and writes while drawing; the constructor stores it, and every draw goes through it.
     */
    public final Renderer renderer;
    /**
     * When set, meshes draw only their bounding volumes instead of geometry, culling is forced
     * off, and the bounds overlays are skipped.
     */
    private final boolean boundsOnly;
    /**
     * When set, geometries are not drawn with their materials; only the normal lines of visible
     * geometry are drawn, culling is forced off and the color is reset after each model.
     */
    private final boolean batchMode;

    // Picker state
    public boolean pickingActive;
    /**
     * Supplies the color id written as the color index for a model or geometry during picking; no
     * pick color is set while it is null.
     */
    public Picker picker;
    /**
     * Chooses where pick colors are set: when true, on the first model of the pass (batchCount
     * still zero); when false, on every geometry instead.
     */
    public boolean pickEnabled = true;

    // --- Scratch buffers ---
    private final VertexData[] vertexDatas = new VertexData[4];
    /**
     * GPU buffers for the vertexDatas entries, index for index; they are cleared after each draw
     * so no buffer stays referenced between geometries.
     */
    private final VertexBuffer[] morphVertexBuffers = new VertexBuffer[4];
    /**
     * Blend weights returned together with vertexDatas and passed with morphVertexBuffers to the
     * morph-target binding.
     */
    private final float[] morphWeights = new float[4];

    /**
     * Staging array shared by fillVertexBuffer and interpolateVertices; vertex data is written
     * here in chunks that fit its 16384 floats, then copied into the vertex buffer.
     */
    private final float[] interleaveBuffer = new float[16384];
    /**
     * Receives the three vertex indices of one face in the normal-line builders.
     */
    private final int[] faceIndices = new int[3];
    /**
     * Scratch vectors reused for every vertex; the Other variants hold the second keyframe's value
     * during interpolation, and putTangentFrame and putNormalLine overwrite tmpTangent,
     * tmpBitangent and tmpNormal in place.
     */
    private final Vec3 tmpPos = new Vec3();
    private final Vec3 tmpPosOther = new Vec3();
    private final Vec2 tmpUv = new Vec2();
    private final Vec2 tmpUvOther = new Vec2();
    private final Vec3 tmpNormal = new Vec3();
    private final Vec3 tmpNormalOther = new Vec3();
    private final Vec3 tmpTangent = new Vec3();
    private final Vec3 tmpTangentOther = new Vec3();
    private final Vec3 tmpPoint = new Vec3();
    private final Vec3 tmpPointOther = new Vec3();
    private final Vec3 tmpBitangent = new Vec3();

    // ---------------------------------------------------------------------
    // Scene traversal
    // ---------------------------------------------------------------------

    private void renderModel(Model model) {
        // Hidden or culled models skip their meshes and their children alike, because the return
        // comes before the child loop.
        if (!model.isVisibleAndNotCulled()) {
            return;
        }

        // Picking forces pass All, sets deferredFlush, switches to the placeholder material name
        // and clears texture state before any mesh draws; deferredFlush also suppresses the bounds
        // overlays further down.
        if (pickingActive) {
            renderer.currentPass = Renderer.Pass.All;
            renderer.deferredFlush = true;
            renderer.setMaterialName("noMaterial");
            renderer.glState.resetTextureState();
            // batchCount is still zero only for the first model of the pass, so that model's id
            // becomes the color index that its meshes and children draw with.
            if (pickingActive && picker != null && pickEnabled && renderer.batchCount == 0) {
                renderer.glState.setColorIndex(picker.getColorId(model));
            }
        }

        // Incremented before the children recurse, so a child never sees zero here and never sets
        // a pick color of its own.
        renderer.batchCount++;
        renderer.currentModel = model;

        IGL gl = renderer.glState.gl;
        RenderState2 hardware = renderer.glState;
        GLc gl10 = gl.getGLc();
        MatrixStack mat = gl10.getModelview();

        // boundsOnly sets the alpha color here because the per-mesh setup below, which would
        // otherwise do it, is skipped in that mode.
        if (boundsOnly) {
            hardware.setAlphaColor();
        }

        // Skinned models get an HwData of their own; drawMorphSkinned and drawWithMorphing read
        // its lastAnimUpdate as the version stamp of the skin pose.
        if (model.skeleton != null && model.rendererData == null) {
            model.rendererData = new HwData();
        }

        Transform trans = model.getTransform();
        boolean hasTransform = (trans != null);

        // wireframe is saved and OR-ed with the transform's scale flag, and renderGeometry feeds
        // it to setNormalize; it is restored after the matrix pop, so the change lasts only for
        // this subtree.
        boolean oldWireframe = renderer.wireframe;
        if (hasTransform) {
            renderer.wireframe |= trans.hasScale();
            mat.push();
            // Only the 3x4 part of the model matrix is multiplied onto the modelview; the pop at
            // the end undoes it after the meshes and children are drawn.
            mat.multiply3x4(model.getMatrix());
        }

        // Meshes come from the model's current level of detail.
        Array meshes = model.getMeshes(model.getLodLevel());
        if (!meshes.isEmpty()) {
            // restoreAlpha is true only in full rendering (neither boundsOnly nor batchMode); only
            // then does the model's own cull mode apply, otherwise culling is turned off.
            boolean restoreAlpha = !boundsOnly && !batchMode;
            if (restoreAlpha) {
                hardware.setAlphaColor();
            }

            final RenderState.Cull cull = model.getCullFace();
            // A cull mode of BOTH would remove every face, so no mesh of this model is drawn; its
            // children are still visited below.
            if (cull != RenderState.Cull.BOTH) {
                if (restoreAlpha) {
                    hardware.setCull(cull);
                } else {
                    hardware.setCull(RenderState.Cull.NONE);
                }
                for (int i = 0; i < meshes.size(); i++) {
                    renderMesh((Mesh) meshes.get(i));
                }
            }
        }

        // Children render inside this model's pushed matrix, so their transforms compose with it.
        Array childs = model.getChilds();
        for (int i = 0; i < childs.size(); i++) {
            renderModel((Model) childs.get(i));
        }

        // The model bounds overlay is drawn only in full, non-picking rendering while
        // deferredFlush is clear, and after the children so it is not affected by their matrix
        // changes.
        if (!pickingActive && !boundsOnly && !batchMode && model.isDrawBoundingVolume() && !renderer.deferredFlush) {
            renderer.visibilityRenderer.drawBounds(model);
        }

        if (hasTransform) {
            mat.pop();
            renderer.wireframe = oldWireframe;
        }

        // Batch mode resets the color at the end of each model, children included, because they
        // return through here too.
        if (batchMode) {
            hardware.resetColor();
        }
    }

    private void renderMesh(Mesh mesh) {
        if (!mesh.isVisibleAndNotCulled()) {
            return;
        }

        IGL gl = renderer.glState.gl;
        RenderState2 hardware = renderer.glState;
        GLc gl10 = gl.getGLc();
        MatrixStack mat = gl10.getModelview();

        Transform trans = mesh.getTransform();
        boolean hasTransform = (trans != null);

        boolean oldWireframe = renderer.wireframe;
        // Same scale tracking and matrix push as in renderModel; nested meshes accumulate both.
        if (hasTransform) {
            renderer.wireframe |= trans.hasScale();
            mat.push();
            mat.multiply3x4(mesh.getMatrix());
        }

        if (boundsOnly) {
            // In bounds mode the volume kind comes from the current options, and a polygonMode of
            // 6913 selects line-only drawing of the volume.
            int bvo = renderer.currentOptions.getBoundingVolumeOptions();
            boolean onlyLine = (hardware.polygonMode == 6913);
            renderer.visibilityRenderer.drawVolume(mesh.getVolume(bvo), onlyLine);
        } else {
            renderGeometries(mesh.getGeometries());
        }

        // Child meshes draw inside this mesh's matrix and before it is popped.
        Array childs = mesh.getChilds();
        for (int i = 0; i < childs.size(); i++) {
            renderMesh((Mesh) childs.get(i));
        }

        // Mesh bounds and its skin overlays follow the same conditions as the model overlay.
        if (!pickingActive && !boundsOnly && !batchMode && mesh.isDrawBoundingVolume() && !renderer.deferredFlush) {
            renderer.visibilityRenderer.drawBounds((IBoundable) mesh);
            renderer.visibilityRenderer.drawMeshSkins(mesh);
        }

        if (hasTransform) {
            mat.pop();
            renderer.wireframe = oldWireframe;
        }
    }

    private void renderGeometries(Array<GeometryData> geometries) {
        // Visits each visible GeometryData of a mesh: full rendering draws it with its material,
        // while batch mode draws only its normal lines, and only when the alpha stack reports it
        // visible.
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData gData = geometries.get(i);
            if (!gData.isVisibleAndNotCulled()) {
                continue;
            }

            if (!batchMode) {
                // With pickEnabled false, each geometry gets its own pick color here instead of
                // the per-model color set in renderModel.
                if (pickingActive && picker != null && !pickEnabled) {
                    renderer.glState.setColorIndex(picker.getColorId(gData));
                }
                renderGeometry(gData);
            } else {
                if (renderer.alphaStack.isVisible(gData)) {
                    renderNormalLines(gData);
                }
            }

            // Unlike the model and mesh overlays this check does not test pickingActive, only
            // deferredFlush, which picking sets in renderModel.
            if (!boundsOnly && !batchMode && gData.isDrawBoundingVolume() && !renderer.deferredFlush) {
                renderer.visibilityRenderer.drawBounds((IBoundable) gData);
                renderer.visibilityRenderer.drawSkinVolumes(gData);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Material binding and face rendering
    // ---------------------------------------------------------------------

    public final boolean applyMaterial(IMaterial material, GeometryData geometryData) {
        // Returns false, so the geometry is skipped, when the material cannot be set. With shader
        // support, a shader from the current surface must already be loaded; a surface without one
        // passes only when it is exactly standard and the material is named "surface" or
        // "noMaterial". A null surface also passes. In both cases renderGeometry then calls
        // selectSurface for a fallback. Without shader support any material that was set passes.
        if (!renderer.setMaterial(material)) {
            return false;
        }

        // Cleared first so a shader from the previous geometry never survives a failed or
        // shaderless lookup.
        renderer.currentShader = null;

        if (renderer.glState.shaderSupported) {
            Lights lights = renderer.currentOptions.getLights();
            // Zero active lights when the options carry no Lights object; the count and the
            // clip-plane count choose the shader variant.
            final int numActiveLight = (lights != null) ? lights.getNumActiveLights() : 0;
            final int clipPlanes = renderer.currentOptions.getClipPlanes().size();

            final ISurface surface = renderer.currentSurface;
            final Shader surfaceShader = (surface == null) ? null : surface.getSurfaceShader(geometryData, numActiveLight, clipPlanes);

            // An unloaded shader is not loaded here; the geometry is skipped instead, while
            // selectSurface does load its own.
            if (surfaceShader != null && !surfaceShader.isLoaded()) {
                return false;
            }

            renderer.currentShader = surfaceShader;
            if (renderer.currentShader == null && surface != null) {
                if (!renderer.surfaceIsStandard) {
                    return false;
                }
                if ("surface".equals(renderer.currentMaterialName) || "noMaterial".equals(renderer.currentMaterialName)) {
                    // Standard fallback shader allowed for placeholder surface materials.
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    private void selectSurface(GeometryData geometryData) {
        // Replaces the current surface and shader with ones from a shared MaterialStandard,
        // choosing the surface by the current material name, or by "noMaterial" while picking.
        GLc gl10 = renderer.glState.gl.getGLc();
        IGLApi gl20 = renderer.glState.api;
        String index = renderer.currentMaterialName;

        if (pickingActive && picker != null) {
            index = "noMaterial";
        }

        // Shared fallback material, cached on the GL context
        MaterialStandard material = (MaterialStandard) gl10.getObjectByType(16);
        // The fallback material is generated once per GL context with lighting enabled on its
        // default surface and room for one clip plane; later calls reuse the object stored under
        // key 16.
        if (material == null) {
            material = new MaterialStandard();
            material.getSurfaceDefault().setReceiveLight(true);
            final ShaderGeneratorConfig cfg = new ShaderGeneratorConfig();
            cfg.maxNumClipPlanes = 1;
            new ShaderGenerator(cfg).generate(null, material);
            gl10.setObjectByType(16, material);
        }

        final ISurface surface = material.getSurface(index);
        Lights lights = renderer.currentOptions.getLights();
        final int nuActiveLights = (lights != null) ? lights.getNumActiveLights() : 0;
        Shader surfaceShader = surface.getSurfaceShader(geometryData, nuActiveLights, renderer.currentOptions.getClipPlanes().size());

        // A shader that is not yet loaded is loaded here; on success its source text is dropped,
        // and on failure the shader becomes null while the surface is still installed.
        if (surfaceShader != null && !surfaceShader.isLoaded()) {
            if (surfaceShader.load(gl20)) {
                surfaceShader.setVertexCode(null);
                surfaceShader.setFragmentCode(null);
            } else {
                surfaceShader = null;
            }
        }

        renderer.currentSurface = surface;
        // Exact class comparison, so subclasses of SurfaceStandard do not count as standard in
        // applyMaterial.
        renderer.surfaceIsStandard = (renderer.currentSurface.getClass() == SurfaceStandard.class);
        renderer.currentShader = surfaceShader;
    }

    private void renderGeometry(GeometryData geometryData) {
        // Binds the material, falls back to selectSurface when shaders are supported but none was
        // found, sets per-draw flags from the vertex data, then draws between the alpha stack's
        // applySurface and updateState and the aux renderer's material bind and unbind.
        if (!applyMaterial(geometryData.getMaterial(), geometryData)) {
            return;
        }

        if (renderer.glState.shaderSupported && renderer.currentShader == null) {
            selectSurface(geometryData);
        }
        // overrideShader is cleared before the alpha stack and aux renderer run; drawGeometry
        // reads whatever they leave in it to choose a path.
        renderer.overrideShader = null;

        SurfaceRenderer alpha = renderer.alphaStack;
        FaceData fd = geometryData.getFaceData();
        VertexData vd = fd.getVertices();
        // drawIndex takes the face data's tangent orientation value.
        renderer.drawIndex = fd.tangentOrientation;

        // lightingEnabled, shadowPass and colorPass mirror whether the vertices have texture
        // coordinates, second texture coordinates and colors; the other four flags start false,
        // and uploadVertices adds optional attribute slots only for flags that are true when it
        // runs.
        renderer.lightingEnabled = vd.hasTexCoords();
        renderer.depthOnly = false;
        renderer.shadowPass = vd.hasTexCoords2();
        renderer.depthWriteDisabled = false;
        renderer.colorPass = vd.hasColors();
        renderer.cullingDisabled = false;
        renderer.alphaToCoverage = false;

        // The alpha stack can veto the draw; returning here skips applySurface, so updateState is
        // not called either.
        if (!alpha.shouldRender()) {
            return;
        }

        alpha.applySurface();
        renderer.auxRenderer.bindMaterial();
        // Normalization is on only when lighting is enabled and wireframe, which renderModel and
        // renderMesh OR with transform scaling, is set.
        renderer.glState.setNormalize(renderer.glState.lighting && renderer.wireframe);
        drawGeometry(geometryData);
        renderer.auxRenderer.unbindMaterial();
        alpha.updateState();
    }

    public final void renderBatch(Batch batch, int numInstances) {
        IGL gl = renderer.glState.gl;

        // Draws a prebuilt Batch with the same flag setup and alpha and material bracketing as
        // renderGeometry, but without any face or vertex uploads; shadowPass is always false here.
        renderer.lightingEnabled = batch.hasTexCoords();
        renderer.depthOnly = false;
        renderer.shadowPass = false;
        renderer.depthWriteDisabled = false;
        renderer.colorPass = batch.hasColors();
        renderer.cullingDisabled = false;
        renderer.alphaToCoverage = false;

        if (!renderer.alphaStack.shouldRender()) {
            return;
        }

        renderer.alphaStack.applySurface();
        renderer.auxRenderer.bindMaterial();
        renderer.glState.setNormalize(renderer.glState.lighting && renderer.wireframe);
        // The override shader, instance count and current lights go to the batch's own shader
        // draw.
        batch.drawWithShader(gl, renderer.overrideShader, numInstances, false, renderer.currentOptions.getLights());
        renderer.auxRenderer.unbindMaterial();
        renderer.alphaStack.updateState();
    }

    private void drawGeometry(GeometryData geometryData) {
        FaceData faceData = geometryData.getFaceData();
        // An empty index list draws nothing and creates no buffers.
        if (faceData.getNumIndices() == 0) {
            return;
        }

        final VertexData vertexData = faceData.getVertices();
        // Each GPU path needs overrideShader; when it is null all three path flags below are false
        // and drawWithMorphing is taken.
        Shader shader = renderer.overrideShader;

        boolean hasMorphing = vertexData.hasMorphing();
        // GPU keyframe blending is used only when the shader reads the vertex2 attribute.
        boolean morphing = hasMorphing && (shader != null) && shader.getAttributeLocation(ShaderIn.vertex2) >= 0;

        boolean hasMorphTargets = vertexData.hasMorphTargets();
        boolean targeting = hasMorphTargets && (shader != null) && shader.isActive(ShaderCaps.Target);

        // Skinning data counts only when the current model has a skeleton.
        boolean hasSkinning = vertexData.hasSkinning() && (renderer.currentModel.skeleton != null);
        boolean skinning = hasSkinning && (shader != null) && shader.isActive(ShaderCaps.Skin);

        final HwData hwData = getHwData(geometryData);

        // Order matters: keyframe blending wins over everything, targets without skinning go to
        // drawMorphOnly, skinning also handles targets, and anything the shader cannot do falls to
        // drawWithMorphing, which fills vertices on the CPU.
        if (morphing) {
            drawInterpolated(geometryData, faceData, hwData);
            return;
        }

        if (targeting && !skinning) {
            drawMorphOnly(geometryData, faceData, vertexData, hwData);
            return;
        }

        if (skinning) {
            drawMorphSkinned(geometryData, faceData, vertexData, hwData, targeting);
            return;
        }

        drawWithMorphing(geometryData, faceData, vertexData, hwData, hasMorphing, hasMorphTargets, hasSkinning);
    }

    private void drawWithMorphing(GeometryData geometryData, FaceData faceData, VertexData vertexData, HwData hwData,
                                  boolean hasMorphing, boolean hasMorphTargets, boolean hasSkinning) {
        // Without an override shader this path draws only through the fixed pipeline; if that is
        // off as well, nothing is uploaded or drawn.
        if (renderer.overrideShader == null && !renderer.glState.fixedPipeline) {
            return;
        }

        IndexBuffer faceBuffer = getFaceBuffer(faceData);

        // Animated data of any kind gets a dynamic buffer; only unanimated data is created with
        // static usage.
        boolean dynamicBuffer = vertexData.customAnimated || hasSkinning || hasMorphing || hasMorphTargets;
        initVertexBuffer(renderer, hwData, !dynamicBuffer);

        HwData hwRendererData = geometryData.rendererData;
        VertexBuffer vertexBuffer = hwRendererData.vertexData;
        // byteOffset and byteLength act as version stamps holding the lastVtxUpdate and
        // lastAnimUpdate seen at the last upload. initVertexBuffer starts them one below the
        // current stamps, so a new buffer always uploads: lastVtxUpdate 5 gives byteOffset 4, a
        // mismatch, and after the upload byteOffset becomes 5.
        boolean uploadVertices = needsVertexUpdate(vertexData, vertexBuffer) || (vertexBuffer.byteOffset != hwRendererData.lastVtxUpdate);

        if (hasMorphing || hasMorphTargets) {
            uploadVertices |= vertexBuffer.byteLength != hwRendererData.lastAnimUpdate;
        }
        if (hasSkinning) {
            // For skinned data the model's stamp is compared, and a buffer whose dirty flag is set
            // also re-uploads, since dirty marks content filled from the bind pose.
            uploadVertices |= (vertexBuffer.byteLength != renderer.currentModel.rendererData.lastAnimUpdate) || vertexBuffer.dirty;
        }

        if (uploadVertices) {
            vertexBuffer.byteOffset = hwRendererData.lastVtxUpdate;
            if (hasMorphing || hasMorphTargets) {
                vertexBuffer.byteLength = hwRendererData.lastAnimUpdate;
            }
            // When both skinning and morphing apply, the model's stamp is stored because this
            // assignment runs second.
            if (hasSkinning) {
                vertexBuffer.byteLength = renderer.currentModel.rendererData.lastAnimUpdate;
            }
            // Vertex access is announced before the key range is read.
            geometryData.onVerticesAccess(true, true);
            final KeyRange range = geometryData.getVertexDataRange();
            // uploadVertices sizes the layout from the previous key; uploadVertexRange then writes
            // previous, next or their blend at t, and never the bind pose on this path.
            uploadVertices(vertexBuffer, (VertexData) range.getPrevious());
            uploadVertexRange(vertexBuffer, (VertexData) range.getPrevious(), (VertexData) range.getNext(), range.getT(), false);
        }

        drawElements(hwData, faceBuffer, vertexBuffer, null, null, null);
    }

    private void drawMorphSkinned(GeometryData geometryData, FaceData faceData, VertexData vertexData, HwData hwData, boolean hasMorphTargets) {
        // Skin data split into matrix packets is built once per FaceData and cached in its
        // HwData.skinData; the bone matrix storage lives in the geometry's HwData.morphData and is
        // refilled whenever the model's animation stamp changes.
        MeshBuffer skinBuffer = null;
        Array<MatrixPacketSplitter.SkinBatch> packets;

        VertexBuffer vertexBuffer = getVertexBuffer(vertexData);
        HwData faceHwData = getFaceHwData(faceData);

        boolean rebuildSkin = (faceHwData.skinData == null);
        if (rebuildSkin) {
            packets = MatrixPacketSplitter.buildPackets(faceData);
            skinBuffer = createSkinBuffer(packets);
            uploadSkinGeometry(skinBuffer, packets);
            uploadSkinVertices(skinBuffer, packets);
            faceHwData.skinData = skinBuffer;
        } else {
            skinBuffer = faceHwData.skinData;
        }

        // New skin data invalidates the matrix storage, so the storage is rebuilt whenever the
        // skin was, or when none exists yet; any old storage is reset first.
        if (rebuildSkin || (hwData.morphData == null)) {
            if (hwData.morphData != null) {
                hwData.morphData.reset();
            }
            hwData.morphData = new FloatStorage();
            hwData.morphData.allocate(skinBuffer.vertexCount);
        }

        FloatStorage skinMats = hwData.morphData;
        // gpuOffset holds the model's lastAnimUpdate from the last matrix upload, so each pose
        // change uploads the palette once per geometry.
        if (skinMats.gpuOffset != renderer.currentModel.rendererData.lastAnimUpdate) {
            skinMats.gpuOffset = renderer.currentModel.rendererData.lastAnimUpdate;
            uploadBoneMatrices(skinBuffer, skinMats, renderer.currentModel.skinMatrices);
        }

        if (hasMorphTargets) {
            uploadMorphTargets(geometryData, vertexData.morphTargets);
            drawSkinned(hwData, vertexBuffer, skinBuffer, skinMats, morphVertexBuffers, morphWeights);
            // Slots are cleared so the buffers of this draw are not kept past it.
            Arrays.fill(morphVertexBuffers, null);
        } else {
            drawSkinned(hwData, vertexBuffer, skinBuffer, skinMats, null, null);
        }
    }

    private void drawMorphOnly(GeometryData geometryData, FaceData faceData, VertexData vertexData, HwData hwData) {
        VertexBuffer[] morphBuffers;
        float[] morphWeights;
        // Morph targets without skinning: the base vertices and up to four target buffers go to
        // drawElements together with their weights.
        IndexBuffer faceBuffer = getFaceBuffer(faceData);
        VertexBuffer vertexBuffer = getVertexBuffer(vertexData);

        uploadMorphTargets(geometryData, vertexData.morphTargets);
        morphBuffers = morphVertexBuffers;
        morphWeights = this.morphWeights;
        drawElements(hwData, faceBuffer, vertexBuffer, null, morphBuffers, morphWeights);
        Arrays.fill(morphVertexBuffers, null);
    }

    private void drawInterpolated(GeometryData geometryData, FaceData faceData, HwData hwData) {
        // GPU keyframe blending: both keys get their own vertex buffers, and t is passed to the
        // override shader as a float uniform.
        IGL gl = renderer.glState.gl;

        final KeyRange range = geometryData.getVertexDataRange();
        final VertexData previous = (VertexData) range.getPrevious();
        final VertexData next = (VertexData) range.getNext();
        final float t = range.getT();

        IndexBuffer faceBuffer = getFaceBuffer(faceData);
        VertexBuffer vertexBuffer1 = getVertexBuffer(previous);
        VertexBuffer vertexBuffer2 = getVertexBuffer(next);

        ShaderBinder.setFloatUniform(gl, renderer.overrideShader, t);

        // When both keys resolve to the same buffer no second stream is passed, so the draw reads
        // a single buffer.
        VertexBuffer vertexBuffer2Final = (vertexBuffer1 != vertexBuffer2) ? vertexBuffer2 : null;
        drawElements(hwData, faceBuffer, vertexBuffer1, vertexBuffer2Final, null, null);
    }

    private IndexBuffer getFaceBuffer(FaceData faceData) {
        // Index data is uploaded only when the buffer is first created; afterwards the cached
        // buffer is returned as it is.
        boolean bufferInit = initFaceBuffer(renderer, getFaceHwData(faceData));
        IndexBuffer faceBuffer = faceData.rendererData.animData;
        if (bufferInit) {
            faceBuffer.indexCount = faceData.faces.getNumIndices();
            uploadFaces(faceBuffer, faceData);
        }
        return faceBuffer;
    }

    private VertexBuffer getVertexBuffer(VertexData vertexData) {
        // One statically used buffer per VertexData, uploaded on creation, when a needed attribute
        // has no slot, or when lastVtxUpdate moved since the last upload.
        boolean init = initVertexBuffer(renderer, getVertexHwData(vertexData), true);
        HwData hwData = vertexData.rendererData;
        VertexBuffer vertexBuffer = hwData.vertexData;
        boolean upload = init || needsVertexUpdate(vertexData, vertexBuffer) || (vertexBuffer.byteOffset != hwData.lastVtxUpdate);

        if (vertexData.hasSkinning()) {
            // Skinned vertex data re-uploads whenever dirty is clear; the upload below passes
            // animated true, which fills from the bind pose and sets dirty, so later calls skip it
            // until dirty is cleared again.
            upload |= !vertexBuffer.dirty;
        }

        if (upload) {
            vertexBuffer.byteOffset = hwData.lastVtxUpdate;
            uploadVertices(vertexBuffer, vertexData);
            uploadVertexRange(vertexBuffer, vertexData, null, 0, vertexData.hasSkinning());
        }

        return vertexBuffer;
    }

    private void uploadMorphTargets(GeometryData geometryData, MorphTargets morpher) {
        // getHwTargets fills vertexDatas and morphWeights; each non-null vertex set gets its
        // buffer from getVertexBuffer, so targets are uploaded lazily and cached like base
        // vertices.
        morpher.getHwTargets(geometryData, vertexDatas, morphWeights);
        for (int i = 0; i < vertexDatas.length; i++) {
            VertexData vd = vertexDatas[i];
            VertexBuffer buffer = (vd != null) ? getVertexBuffer(vd) : null;
            morphVertexBuffers[i] = buffer;
        }
    }

    // True when an attribute that is needed has no slot in the current buffer layout
    private boolean needsVertexUpdate(VertexData vertexData, VertexBuffer vertexBuffer) {
        // Slots follow setVertexLayout's assignment: texture coordinates sit at normalLocation,
        // normals at colorLocation, second texture coordinates at texCoordLocation, colors at
        // tangentLocation and tangents at boneLocation, and each flag is paired with its slot.
        return (renderer.depthOnly && vertexData.hasTexCoords() && vertexBuffer.normalLocation == -1)
                || (renderer.alphaToCoverage && vertexData.hasNormals() && vertexBuffer.colorLocation == -1)
                || (renderer.depthWriteDisabled && vertexData.hasTexCoords2() && vertexBuffer.texCoordLocation == -1)
                || (renderer.cullingDisabled && vertexData.hasColors() && vertexBuffer.tangentLocation == -1)
                || (renderer.overrideShader != null && renderer.overrideShader.getAttributeLocation(ShaderIn.tangent) >= 0
                        && vertexData.hasTangents() && vertexBuffer.boneLocation == -1);
    }

    private static HwData getHwData(GeometryData geometryData) {
        // The first call creates an empty HwData and stores it on the object, and later calls
        // return that same instance; getVertexHwData and getFaceHwData do the same for vertex and
        // face data.
        if (geometryData.rendererData != null) {
            return geometryData.rendererData;
        }
        HwData hwData = new HwData();
        geometryData.rendererData = hwData;
        return hwData;
    }

    private static HwData getVertexHwData(VertexData vertexData) {
        if (vertexData.rendererData != null) {
            return vertexData.rendererData;
        }
        HwData hwData = new HwData();
        vertexData.rendererData = hwData;
        return hwData;
    }

    private static HwData getFaceHwData(FaceData faceData) {
        if (faceData.rendererData != null) {
            return faceData.rendererData;
        }
        HwData hwData = new HwData();
        faceData.rendererData = hwData;
        return hwData;
    }

    private static boolean initVertexBuffer(Renderer renderer, HwData hwData, boolean staticUsage) {
        // Returns true only when it created the buffer, which callers treat as a request to
        // upload.
        if (hwData.vertexData != null) {
            return false;
        }
        IGL gl = renderer.glState.gl;
        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.createGlBuffer(gl, staticUsage);
        // Starting the stamps one below the current values makes the first stamp comparison fail.
        vertexBuffer.byteOffset = hwData.lastVtxUpdate - 1;
        vertexBuffer.byteLength = hwData.lastAnimUpdate - 1;
        hwData.vertexData = vertexBuffer;
        return true;
    }

    private MeshBuffer createSkinBuffer(Array<MatrixPacketSplitter.SkinBatch> packets) {
        // Computes each packet's offsets, then creates the MeshBuffer and its GL buffer from them.
        final LwoLoader[] segments = computeSkinSlices(packets);
        return buildSkinBuffer(segments);
    }

    private MeshBuffer buildSkinBuffer(LwoLoader[] segments) {
        MeshBuffer skinBuffer = new MeshBuffer(segments);
        skinBuffer.createGlBuffer(renderer.glState.gl);
        return skinBuffer;
    }

    private static LwoLoader[] computeSkinSlices(Array<MatrixPacketSplitter.SkinBatch> array) {
        // Lays packets out back to back. For each packet boneCount holds its index count,
        // vertexCount its palette size and polygonCount its vertex count; pointCount is its first
        // index, surfaceCount its first matrix float (16 per matrix), clipCount and tagCount the
        // starts of its ids and weights, four units per vertex each. A first packet of 30 indices,
        // 5 matrices and 10 vertices gets 0, 0, 0 and 40; the next starts at 30, 80 and 80.
        int boneByteStart = 0;
        int vertexByteStart = 0;
        int weightByteStart = 0;
        LwoLoader[] indexRanges = new LwoLoader[array.size()];
        for (int i = 0; i < indexRanges.length; ++i) {
            MatrixPacketSplitter.SkinBatch batch = array.get(i);
            int numFaces = batch.faces.getNumIndices();
            int numBones = batch.matrixPalette.length;
            int numVertices = batch.vertices.length;
            LwoLoader range = new LwoLoader(batch.matrixPalette);
            range.boneCount = numFaces;
            range.vertexCount = numBones;
            range.polygonCount = numVertices;
            boneByteStart = (range.pointCount = boneByteStart) + numFaces;
            vertexByteStart = (range.surfaceCount = vertexByteStart) + (numBones << 4);
            range.clipCount = weightByteStart;
            int tagStart = weightByteStart + (numVertices << 2);
            range.tagCount = tagStart;
            weightByteStart = tagStart + (numVertices << 2);
            indexRanges[i] = range;
        }
        return indexRanges;
    }

    private static boolean initFaceBuffer(Renderer renderer, HwData hwData) {
        // Same contract as initVertexBuffer: true only when the index buffer was just created.
        if (hwData.animData != null) {
            return false;
        }
        hwData.animData = new IndexBuffer();
        hwData.animData.createGlBuffer(renderer.glState.gl);
        return true;
    }

    private void uploadVertices(VertexBuffer vertexBuffer, VertexData vertexData) {
        // Decides which optional attributes get a slot from the renderer flags and from what the
        // data holds; tangents additionally need a normal slot and an override shader that reads
        // the tangent attribute.
        int numVertices = vertexData.getNumVertices();
        boolean hasTexArray = renderer.depthOnly && vertexData.hasTexCoords();
        boolean hasNormalArray = renderer.alphaToCoverage && vertexData.hasNormals();
        boolean hasAux2Tex = renderer.depthWriteDisabled && vertexData.hasTexCoords2();
        boolean hasTangent = hasNormalArray && (renderer.overrideShader != null) && renderer.overrideShader.getAttributeLocation(ShaderIn.tangent) >= 0 && vertexData.hasTangents();
        boolean hasColor = renderer.cullingDisabled && vertexData.hasColors();
        setVertexLayout(vertexBuffer, numVertices, hasNormalArray, hasTexArray, hasAux2Tex, hasTangent, hasColor);
    }

    private static void setVertexLayout(VertexBuffer vertexBuffer, int numVertices, boolean hasNormalArray, boolean hasTexCoordArray, boolean hasTexCoord2Array, boolean hasTangentArray, boolean hasColorArray) {
        // Planar layout: each attribute is one contiguous run over all vertices, positions first,
        // with offsets in floats and capacity in bytes. floatsPerVertex is set to the vertex
        // count. Example: 100 vertices with texture coordinates and normals put positions at 0,
        // texture coordinates at 300 and normals at 500, for 800 floats, a capacity of 3200 bytes
        // and a dirtyOffset of 8 floats per vertex.
        vertexBuffer.floatsPerVertex = numVertices;
        vertexBuffer.resetAttributes();
        int n = 0;

        vertexBuffer.positionLocation = n;
        n += numVertices * 3;

        short dirtyOffset = 3;

        if (hasTexCoordArray) {
            vertexBuffer.normalLocation = n;
            n += (numVertices << 1);
            dirtyOffset += 2;
        }

        if (hasTexCoord2Array) {
            vertexBuffer.texCoordLocation = n;
            n += (numVertices << 1);
            dirtyOffset += 2;
        }

        if (hasNormalArray) {
            vertexBuffer.colorLocation = n;
            n += numVertices * 3;
            dirtyOffset += 3;
        }

        if (hasTangentArray) {
            vertexBuffer.boneLocation = n;
            n += numVertices * 3;
            dirtyOffset += 3;
        }

        if (hasColorArray) {
            vertexBuffer.tangentLocation = n;
            // Colors take one float-sized entry per vertex; fillVertexBuffer writes them through a
            // byte view.
            n += numVertices;
            dirtyOffset += 1;
        }

        vertexBuffer.dirtyOffset = dirtyOffset;
        vertexBuffer.capacity = n << 2;
    }

    private void uploadVertexRange(VertexBuffer vertexBuffer, VertexData previous, VertexData next, float t, boolean animated) {
        IGL igl;
        // Routes the fill to CPU storage or GL memory by buffer state and usage, and unbinds the
        // array buffer whenever it bound one.
        int byteCapacity = vertexBuffer.capacity;

        // For glUsage 35044 the CPU-side storage is allocated before filling.
        if (vertexBuffer.glUsage == 35044) {
            vertexBuffer.allocate();
        }

        // With no GL buffer the data stays in CPU storage for client-side arrays; without vertex
        // array support nothing is written at all.
        if (vertexBuffer.glBuffer == 0) {
            if (!renderer.glState.vaSupported) {
                return;
            }
            uploadSingleOrBlend(vertexBuffer, previous, next, t, animated);
        } else {
            igl = renderer.glState.gl;
            igl.glBindBuffer(34962, vertexBuffer.glBuffer);
            if (vertexBuffer.glUsage == 35048) {
                boolean allocate = false;
                // GL storage is re-specified unless the existing CPU copy already holds at least
                // capacity bytes.
                if (vertexBuffer.legacyBytes != null) {
                    allocate = (vertexBuffer.legacyBytes.capacity() >= byteCapacity);
                }
                if (!allocate) {
                    igl.glBufferData(34962, byteCapacity, null, vertexBuffer.glUsage);
                }
                if (renderer.glState.vboMapSupported) {
                    // Mapped memory is written directly; the order is set to native so multi-byte
                    // values land in the platform's byte order.
                    ByteBuffer mapped = igl.glMapBuffer(34962, 35001);
                    mapped.order(ByteOrder.nativeOrder());
                    vertexBuffer.attach(mapped);
                    uploadSingleOrBlend(vertexBuffer, previous, next, t, animated);
                    igl.glUnmapBuffer(34962);
                } else {
                    // Without buffer mapping, the CPU copy is filled and sent as a sub-data
                    // update.
                    vertexBuffer.allocate();
                    uploadSingleOrBlend(vertexBuffer, previous, next, t, animated);
                    igl.glBufferSubData(34962, 0, vertexBuffer.legacyBytes);
                }
            } else {
                uploadSingleOrBlend(vertexBuffer, previous, next, t, animated);
                // Other usages upload the filled CPU copy in full and then detach it from the
                // buffer.
                igl.glBufferData(34962, vertexBuffer.legacyBytes.remaining(), vertexBuffer.legacyBytes, vertexBuffer.glUsage);
                vertexBuffer.attach(null);
            }

            igl.glBindBuffer(34962, 0);
        }
    }

    private void uploadSingleOrBlend(VertexBuffer vertexBuffer, VertexData previous, VertexData next, float t, boolean animated) {
        // Identical keys or a t of 0 write previous, and only this case honors animated, which
        // selects the bind pose; a t of 1 writes next, and any t in between is blended by
        // interpolateVertices.
        if (previous == next || t == 0.0f) {
            fillVertexBuffer(vertexBuffer, previous, animated);
        } else {
            if (t == 1.0f) {
                fillVertexBuffer(vertexBuffer, next, false);
            } else {
                interpolateVertices(vertexBuffer, previous, next, t);
            }
        }
    }

    private static void uploadBoneMatrices(MeshBuffer skinBuffer, FloatStorage skinMats, Mat4x4[] matrices) {
        // For each packet, writes the matrices named by its palette, in palette order, into its
        // slice starting at its surfaceCount float offset; each palette entry must be a valid
        // index into the matrices array.
        for (LwoLoader surface : skinBuffer.parts) {
            FloatBuffer bufferInterpolation = skinMats.slice(surface.surfaceCount, surface.vertexCount);
            int[] indices = surface.hardwareMatrixIndices;
            for (int i = 0; i < indices.length; ++i) {
                int index = indices[i];
                bufferInterpolation.put(matrices[index].m);
            }
        }
    }

    private void uploadSkinGeometry(MeshBuffer skinBuffer, Array<MatrixPacketSplitter.SkinBatch> packets) {
        // Allocates one index buffer for all packets, writes each packet's indices at its
        // pointCount offset, then uploads once.
        skinBuffer.indices.allocate(skinBuffer.indices.indexCount, skinBuffer.indexCount);
        for (int i = 0; i < skinBuffer.parts.length; ++i) {
            LwoLoader surface = skinBuffer.parts[i];
            MatrixPacketSplitter.SkinBatch packet = packets.get(i);
            // putIndices writes shorts or ints by the buffer's type, as drawSkinned reads them.
            putIndices(packet.faces.raw(), skinBuffer.sliceIndices(surface.pointCount, surface.boneCount));
        }
        skinBuffer.indices.upload(renderer.glState.gl);
    }

    private void uploadSkinVertices(MeshBuffer skinBuffer, Array<MatrixPacketSplitter.SkinBatch> packets) {
        // Writes each packet's per-vertex matrix ids at clipCount and weights at tagCount, both
        // spanning polygonCount vertices, then uploads the whole buffer once.
        skinBuffer.allocate();
        for (int i = 0; i < skinBuffer.parts.length; ++i) {
            LwoLoader surface = skinBuffer.parts[i];
            MatrixPacketSplitter.SkinBatch packet = packets.get(i);
            final ByteBuffer matrixIDs = skinBuffer.vertexBytes(surface.clipCount, surface.polygonCount);
            final ByteBuffer weights = skinBuffer.aliasBytes(surface.tagCount, surface.polygonCount);
            final SkinVertices vertices = packet.vertices;
            vertices.getMatrixIDs(matrixIDs);
            vertices.getWeights(weights);
        }
        skinBuffer.upload(renderer.glState.gl);
    }

    private void uploadFaces(IndexBuffer faceBuffer, FaceData faceData) {
        final Faces indexers = faceData.faces;
        // Sizes the buffer from the index and vertex counts, writes the face indices in the
        // buffer's index type and uploads them.
        faceBuffer.allocate(faceBuffer.indexCount, faceData.getNumVertices());
        putIndices(indexers.raw(), faceBuffer);
        faceBuffer.upload(renderer.glState.gl);
    }

    private HwVao getVao(IGL gl, HwData hwData) {
        // Uses the shared VAO from the GL state unless contextMatches is set and the HwData holds
        // one for this GL.
        HwVao vao = renderer.glState.vao;
        if (renderer.contextMatches) {
            HwVao data = hwData.getVao(gl);
            if (data != null) {
                vao = data;
            }
        }
        return vao;
    }

    private void drawElements(HwData hwData, IndexBuffer faceBuffer, VertexBuffer vertexBuffer1, VertexBuffer vertexBuffer2, VertexBuffer[] vertexBuffers3, float[] weights) {
        // Without a GL index buffer, indices and vertices are passed from client memory, either to
        // the override shader or through fixed-function client arrays; with one, the same two
        // choices use buffer offsets. Each issued draw is recorded in BatchProfile, and the VAO is
        // unbound afterwards.
        IGL gl = renderer.glState.gl;
        RenderState2 hardware = renderer.glState;
        Shader overrideShader = renderer.overrideShader;
        HwVao vao;

        // Nothing is drawn without an override shader unless the fixed pipeline is available.
        if (overrideShader == null && !hardware.fixedPipeline) {
            return;
        }

        // A glBuffer of zero means the indices live only in CPU memory, which requires vertex
        // array support.
        if (faceBuffer.glBuffer == 0) {
            if (!hardware.vaSupported) {
                return;
            }

            if (overrideShader != null) {
                boolean skinning = overrideShader.isActive(ShaderCaps.Skin);
                HwData prepared = skinning ? hwData : null;

                // When the shader has skinning active on these paths, prepareSkinData attaches a
                // skin binding to this HwData first.
                if (skinning) {
                    prepareSkinData(prepared, vertexBuffer1.floatsPerVertex);
                }

                vao = getVao(gl, hwData);
                vao.bind(gl);
                renderer.auxRenderer.bindVertexAttributes(vao, overrideShader, vertexBuffer1, vertexBuffer2);

                if (vertexBuffers3 != null) {
                    renderer.auxRenderer.bindMorphTargets(vao, overrideShader, vertexBuffers3, weights);
                }

                if (skinning) {
                    if (prepared.skinData.glBuffer != 0) {
                        vao.bindBuffer(gl, 34962, prepared.skinData.glBuffer);
                    }
                    renderer.auxRenderer.bindSkinning(vao, overrideShader, prepared.skinData, prepared.morphData, prepared.skinData.parts[0]);
                }

                vao.bindEnd(gl);

                // Client-memory indices are read from the short view when glType is 5123 and from
                // the int view otherwise.
                if (faceBuffer.glType == 5123) {
                    gl.glDrawElements(4, faceBuffer.indexCount, faceBuffer.glType, faceBuffer.shorts);
                } else {
                    gl.glDrawElements(4, faceBuffer.indexCount, faceBuffer.glType, faceBuffer.ints);
                }

                BatchProfile.get().newBatch(faceBuffer.indexCount, vertexBuffer1.floatsPerVertex, hardware.blendEnabled);
                vao.unbind(gl);
            } else {
                // Fixed-function route: pending GL state is flushed with the current lights before
                // the client arrays are set from the planar slots.
                gl.getGLc().flush(gl, renderer.currentOptions.getLights());
                vao = getVao(gl, hwData);
                vao.bind(gl);
                // Texture coordinates come from normalLocation, normals from colorLocation and
                // colors from tangentLocation as four components of type 5121, matching
                // setVertexLayout.
                vao.enableClientState(gl, 32884, 3, 5126, 0, vertexBuffer1.slice(vertexBuffer1.positionLocation, 3));
                if (vertexBuffer1.normalLocation != -1) {
                    vao.enableClientState(gl, 32888, 2, 5126, 0, vertexBuffer1.slice(vertexBuffer1.normalLocation, 2));
                }
                if (vertexBuffer1.colorLocation != -1) {
                    vao.enableClientState(gl, 32885, 3, 5126, 0, vertexBuffer1.slice(vertexBuffer1.colorLocation, 3));
                }
                if (vertexBuffer1.tangentLocation != -1) {
                    vao.enableClientState(gl, 32886, 4, 5121, 0, vertexBuffer1.byteViewAt(vertexBuffer1.tangentLocation));
                }
                vao.bindEnd(gl);

                if (faceBuffer.glType == 5123) {
                    gl.glDrawElements(4, faceBuffer.indexCount, faceBuffer.glType, faceBuffer.shorts);
                } else {
                    gl.glDrawElements(4, faceBuffer.indexCount, faceBuffer.glType, faceBuffer.ints);
                }
                BatchProfile.get().newBatch(faceBuffer.indexCount, vertexBuffer1.floatsPerVertex, hardware.blendEnabled);
                vao.unbind(gl);
            }
            return;
        }

        if (overrideShader != null) {
            boolean skinning = overrideShader.isActive(ShaderCaps.Skin);
            HwData prepared = skinning ? hwData : null;

            if (skinning) {
                prepareSkinData(prepared, vertexBuffer1.floatsPerVertex);
            }

            vao = getVao(gl, hwData);
            vao.bind(gl);

            // bindVertexAttributes and bindMorphTargets report whether any binding changed; the
            // skin and index bindings and the draw run only when one did.
            boolean changed = renderer.auxRenderer.bindVertexAttributes(vao, overrideShader, vertexBuffer1, vertexBuffer2);

            if (vertexBuffers3 != null) {
                changed |= renderer.auxRenderer.bindMorphTargets(vao, overrideShader, vertexBuffers3, weights);
            }

            if (changed) {
                if (skinning) {
                    if (prepared.skinData.glBuffer != 0) {
                        vao.bindBuffer(gl, 34962, prepared.skinData.glBuffer);
                    }
                    renderer.auxRenderer.bindSkinning(vao, overrideShader, prepared.skinData, prepared.morphData, prepared.skinData.parts[0]);
                }

                vao.bindBuffer(gl, 34963, faceBuffer.glBuffer);
                vao.bindEnd(gl);
                // With the index buffer bound, the last argument is a byte offset into it, here 0.
                gl.glDrawElements(4, faceBuffer.indexCount, faceBuffer.glType, 0);
                BatchProfile.get().newBatch(faceBuffer.indexCount, vertexBuffer1.floatsPerVertex, hardware.blendEnabled);
            }

            vao.unbind(gl);
        } else {
            gl.getGLc().flush(gl, renderer.currentOptions.getLights());
            vao = getVao(gl, hwData);
            vao.bind(gl);

            vao.bindBuffer(gl, 34962, vertexBuffer1.glBuffer);
            // Locations are float offsets, so shifting by two turns them into byte offsets:
            // texture coordinates at float 300 start at byte 1200.
            vao.enableClientState(gl, 32884, 3, 5126, 0, vertexBuffer1.positionLocation << 2);
            if (vertexBuffer1.normalLocation != -1) {
                vao.enableClientState(gl, 32888, 2, 5126, 0, vertexBuffer1.normalLocation << 2);
            }
            if (vertexBuffer1.colorLocation != -1) {
                vao.enableClientState(gl, 32885, 3, 5126, 0, vertexBuffer1.colorLocation << 2);
            }
            if (vertexBuffer1.tangentLocation != -1) {
                vao.enableClientState(gl, 32886, 4, 5121, 0, vertexBuffer1.tangentLocation << 2);
            }

            vao.bindBuffer(gl, 34963, faceBuffer.glBuffer);
            vao.bindEnd(gl);
            gl.glDrawElements(4, faceBuffer.indexCount, faceBuffer.glType, 0);
            BatchProfile.get().newBatch(faceBuffer.indexCount, vertexBuffer1.floatsPerVertex, hardware.blendEnabled);
            vao.unbind(gl);
        }
    }

    private void prepareSkinData(HwData hwData, int floatsPerVertex) {
        // Builds a one-packet skin in which every vertex points at matrix 0 with weight 1.0 and
        // matrix 0 is the identity, so a skinning shader leaves the geometry in place. It returns
        // early when a single-part skin for the same count is attached; otherwise old extra data
        // is destroyed first.
        if ((hwData.morphData != null) && (hwData.skinData != null) && (hwData.skinData.parts.length == 1) && (hwData.skinData.parts[0].polygonCount == floatsPerVertex)) {
            return;
        }

        hwData.destroyExtra(renderer.glState.api);

        LwoLoader surface = new LwoLoader(new int[]{0});
        surface.polygonCount = floatsPerVertex;
        surface.vertexCount = 1;
        surface.surfaceCount = 0;
        surface.clipCount = 0;
        // Weights start four units per vertex after the ids, the same spacing computeSkinSlices
        // uses.
        surface.tagCount = (floatsPerVertex << 2);

        MeshBuffer skinBuffer = buildSkinBuffer(new LwoLoader[]{surface});

        Array<MatrixPacketSplitter.SkinBatch> packets = new Array<>(1);
        SkinVertex vertex = new SkinVertex(1);
        vertex.weights[0] = 1.0f;

        SkinVertices vertices = new SkinVertices(floatsPerVertex);
        vertices.set(0, vertex);
        // Vertex 0 is copied into every other slot.
        for (int i = 1; i < floatsPerVertex; ++i) {
            vertices.set(vertices, 0, i);
        }

        packets.add(new MatrixPacketSplitter.SkinBatch(null, vertices, null));
        uploadSkinVertices(skinBuffer, packets);

        FloatStorage skinMats = new FloatStorage();
        skinMats.allocate(surface.vertexCount);
        uploadBoneMatrices(skinBuffer, skinMats, new Mat4x4[]{Mat4x4.identity()});

        hwData.morphData = skinMats;
        hwData.skinData = skinBuffer;
    }

    private void drawSkinned(HwData hwData, VertexBuffer vertexBuffer, MeshBuffer skinBuffer, FloatStorage skinMats, VertexBuffer[] vertexBuffers, float[] weights) {
        // Draws one packet at a time: each part whose skin binding succeeds gets its own draw of
        // boneCount indices starting at pointCount.
        IGL gl = renderer.glState.gl;
        RenderState2 hardware = renderer.glState;
        Shader overrideShader = renderer.overrideShader;

        HwVao vao = getVao(gl, hwData);
        vao.bind(gl);

        boolean changed = renderer.auxRenderer.bindVertexAttributes(vao, overrideShader, vertexBuffer, null);
        if (vertexBuffers != null) {
            changed |= renderer.auxRenderer.bindMorphTargets(vao, overrideShader, vertexBuffers, weights);
        }

        if (changed) {
            // Client-memory indices are read through per-part views; in the buffer route the
            // offset is pointCount times the index size, so pointCount 30 is byte 60 for short
            // indices and byte 120 for int ones.
            if (skinBuffer.indices.glBuffer == 0) {
                if (!hardware.vaSupported) {
                    vao.unbind(gl);
                    return;
                }
                for (LwoLoader surface : skinBuffer.parts) {
                    if (renderer.auxRenderer.bindSkinning(vao, overrideShader, skinBuffer, skinMats, surface)) {
                        vao.bindEnd(gl);
                        if (skinBuffer.indices.glType == 5123) {
                            gl.glDrawElements(4, surface.boneCount, skinBuffer.indices.glType, skinBuffer.indexShorts(surface.pointCount, surface.boneCount));
                        } else {
                            gl.glDrawElements(4, surface.boneCount, skinBuffer.indices.glType, skinBuffer.indexInts(surface.pointCount, surface.boneCount));
                        }
                        BatchProfile.get().newBatch(surface.boneCount, vertexBuffer.floatsPerVertex, hardware.blendEnabled);
                    }
                }
            } else {
                vao.bindBuffer(gl, 34963, skinBuffer.indices.glBuffer);
                vao.bindBuffer(gl, 34962, skinBuffer.glBuffer);

                for (LwoLoader surface : skinBuffer.parts) {
                    if (renderer.auxRenderer.bindSkinning(vao, overrideShader, skinBuffer, skinMats, surface)) {
                        vao.bindEnd(gl);
                        if (skinBuffer.indices.glType == 5123) {
                            gl.glDrawElements(4, surface.boneCount, 5123, surface.pointCount << 1);
                        } else {
                            gl.glDrawElements(4, surface.boneCount, 5125, surface.pointCount << 2);
                        }
                        BatchProfile.get().newBatch(surface.boneCount, vertexBuffer.floatsPerVertex, hardware.blendEnabled);
                    }
                }
            }
        }

        vao.unbind(gl);
    }

    private static void putIndices(int[] indices, IndexBuffer faceBuffer) {
        // glType 5123 selects the short view and anything else the int view; both views are
        // rewound after writing.
        if (faceBuffer.glType == 5123) {
            putShortIndices(indices, faceBuffer.shorts);
        } else {
            putIntIndices(indices, faceBuffer.ints);
        }
    }

    private static int putShortIndices(int[] indices, ShortBuffer shortBuffer) {
        // Copies through a 1024-entry staging array rather than one put per index: 2500 indices
        // make two full puts of 1024 and one of 452. The cast keeps the low 16 bits, so 40000 is
        // stored as -25536, the same bits as unsigned 40000. Returns the number of indices
        // written.
        final short[] buffer = new short[1024];
        int offset = 0;
        int i = 0;
        for (int index : indices) {
            buffer[i++] = (short) index;
            if (i == 1024) {
                shortBuffer.put(buffer, 0, 1024);
                offset += 1024;
                i = 0;
            }
        }
        if (i != 0) {
            shortBuffer.put(buffer, 0, i);
            offset += i;
        }
        shortBuffer.rewind();
        return offset;
    }

    private static int putIntIndices(int[] indices, IntBuffer intBuffer) {
        // Bulk copy; the buffer must have room for all the indices.
        intBuffer.put(indices);
        intBuffer.rewind();
        return indices.length;
    }

    private void fillVertexBuffer(VertexBuffer vertexBuffer, VertexData vertexData, boolean useBindMorph) {
        // Writes one vertex set into the planar slots, copying each array in bulk; with
        // useBindMorph the bind-pose positions and normals replace the current ones, and dirty
        // records which of the two was written.
        final Vec3Array positions;
        final Vec3Array normals;
        if (useBindMorph) {
            positions = vertexData.getBindPosePos();
            normals = vertexData.getBindPoseNrm();
        } else {
            positions = vertexData.positions;
            normals = vertexData.normals;
        }

        vertexBuffer.dirty = useBindMorph;

        boolean hasNormalArray = vertexBuffer.normalLocation != -1;
        boolean hasTexCoordArray = vertexBuffer.colorLocation != -1;
        boolean hasTexCoord2Array = vertexBuffer.texCoordLocation != -1;
        boolean hasColorArray = vertexBuffer.tangentLocation != -1;
        boolean encodeUV = vertexBuffer.boneLocation != -1;

        // Texture coordinates are transformed only when the four renderer values differ from scale
        // 1 and offset 0: u becomes u times alphaScale plus offsetFactor, and v becomes v times
        // transparentAlpha plus offsetUnits, so u 0.5 with scale 2 and offset 0.1 gives 1.1.
        boolean encodeUV2 = hasNormalArray && (renderer.alphaScale != 1.0f || renderer.transparentAlpha != 1.0f || renderer.offsetFactor != 0.0f || renderer.offsetUnits != 0.0f);
        if (encodeUV2) {
            final float[] data = interleaveBuffer;
            int chunkOffset = 0;
            int chunkCount = 0;
            // The staging array holds 8192 coordinate pairs; each full chunk goes to
            // normalLocation plus twice the vertices already written, and the remainder is copied
            // after the loop.
            int chunkSize = data.length >> 1;
            int index = 0;

            Vec2 uvLast;
            // The loop counts positions, so the texture coordinate array must be at least as long
            // as the position array.
            for (int i = 0; i < positions.length; ++i) {
                uvLast = vertexData.texCoords.get(i, tmpUv);
                data[index++] = uvLast.x * renderer.alphaScale + renderer.offsetFactor;
                data[index++] = uvLast.y * renderer.transparentAlpha + renderer.offsetUnits;
                if (++chunkCount == chunkSize) {
                    vertexBuffer.positionAt(vertexBuffer.normalLocation + (chunkOffset << 1)).put(data, 0, chunkCount << 1);
                    chunkOffset += chunkCount;
                    chunkCount = 0;
                    index = 0;
                }
            }
            if (chunkCount != 0) {
                vertexBuffer.positionAt(vertexBuffer.normalLocation + (chunkOffset << 1)).put(data, 0, chunkCount << 1);
            }
        } else if (hasNormalArray) {
            vertexBuffer.slice(vertexBuffer.normalLocation, 2).put(vertexData.texCoords.raw());
        }

        // Positions are always written; the optional arrays follow only where setVertexLayout gave
        // them a slot.
        vertexBuffer.slice(vertexBuffer.positionLocation, 3).put(positions.raw());

        if (hasTexCoordArray) {
            vertexBuffer.slice(vertexBuffer.colorLocation, 3).put(normals.raw());
        }

        if (hasTexCoord2Array) {
            vertexBuffer.slice(vertexBuffer.texCoordLocation, 4).put(vertexData.texCoords2.raw());
        }

        if (hasColorArray) {
            vertexBuffer.byteViewAt(vertexBuffer.tangentLocation).put(vertexData.colors.raw());
        }

        if (encodeUV) {
            vertexBuffer.slice(vertexBuffer.boneLocation, 3).put(vertexData.tangents.raw());
        }
    }

    private void interpolateVertices(VertexBuffer vertexBuffer, VertexData v1, VertexData v2, float t) {
        // Blends two keyframes at t into the planar slots, staging through interleaveBuffer.
        // Texture coordinate sets are blended only when the two keys hold different array objects;
        // a shared array is copied from the first key. Positions, normals and tangents are always
        // blended.
        final Vec2Array texCoords0 = v1.texCoords;
        final Vec2Array texCoords1 = v2.texCoords;
        boolean hasUV = (texCoords0 != texCoords1);

        final Vec2Array texCoords20 = v1.texCoords2;
        final Vec2Array texCoords21 = v2.texCoords2;
        boolean hasUV2 = (texCoords20 != texCoords21);

        final Vec3Array normals0 = v1.normals;
        final Vec3Array normals1 = v2.normals;

        final Vec3Array tangents0 = v1.tangents;
        final Vec3Array tangents1 = v2.tangents;

        final Vec3Array positions0 = v1.positions;
        final Vec3Array positions1 = v2.positions;

        final float alphaScale = renderer.alphaScale;
        final float transparentAlpha = renderer.transparentAlpha;
        final float offsetFactor = renderer.offsetFactor;
        final float offsetUnits = renderer.offsetUnits;
        // shadowMode applies the same texture transform as fillVertexBuffer, but only when
        // depthOnly is also set.
        final boolean shadowMode = renderer.depthOnly && (alphaScale != 1.0f || renderer.transparentAlpha != 1.0f || offsetFactor != 0.0f || offsetUnits != 0.0f);

        final boolean hasTexCoordArray = vertexBuffer.normalLocation != -1;
        final boolean hasNormalArray = vertexBuffer.colorLocation != -1;
        final boolean hasTexCoord2Array = vertexBuffer.texCoordLocation != -1;
        final boolean hasTangentArray = vertexBuffer.boneLocation != -1;

        // dirtyOffset is the float count per vertex, so chunkSize vertices of every attribute fit
        // the staging array. With positions, texture coordinates and normals it is 8, giving
        // chunkSize 2048, texture coordinates at 6144 and normals at 10240, ending at exactly
        // 16384.
        final int chunkSize = 16384 / vertexBuffer.dirtyOffset;
        final float[] data = interleaveBuffer;

        final int offsetPos = 0;
        final int offsetUV = offsetPos + (chunkSize * 3);
        final int offsetUV2 = offsetUV + (chunkSize * (hasTexCoordArray ? 2 : 0));
        final int offsetNormal = offsetUV2 + (chunkSize * (hasTexCoord2Array ? 2 : 0));
        final int offsetTangent = offsetNormal + (chunkSize * (hasNormalArray ? 3 : 0));

        int chunkCount = 0;
        int chunkOffset = 0;
        int interleaveOffset = 0;
        int interleaveOffsetUV2 = offsetUV2;
        int interleaveOffsetUV = offsetUV;
        int interleaveOffsetNormal = offsetNormal;
        int interleaveOffsetTangent = offsetTangent;

        for (int i = 0; i < positions0.length; ++i) {
            positions0.get(i, tmpPos).interpolateNoCheck(positions1.get(i, tmpPosOther), t, data, interleaveOffset);
            interleaveOffset += 3;

            if (hasTexCoordArray) {
                if (hasUV) {
                    final Vec2 uv0 = texCoords0.get(i, tmpUv);
                    final Vec2 uv1 = texCoords1.get(i, tmpUvOther);
                    if (shadowMode) {
                        uv0.interpolateScaleAddNoCheck(uv1, t, alphaScale, transparentAlpha, offsetFactor, offsetUnits, data, interleaveOffsetUV);
                    } else {
                        uv0.interpolateNoCheck(uv1, t, data, interleaveOffsetUV);
                    }
                    interleaveOffsetUV += 2;
                } else if (shadowMode) {
                    final Vec2 uv0 = texCoords0.get(i, tmpUv);
                    data[interleaveOffsetUV++] = uv0.x * alphaScale + offsetFactor;
                    data[interleaveOffsetUV++] = uv0.y * transparentAlpha + offsetUnits;
                } else {
                    final Vec2 uv0 = texCoords0.get(i, tmpUv);
                    data[interleaveOffsetUV++] = uv0.x;
                    data[interleaveOffsetUV++] = uv0.y;
                }
            }

            if (hasTexCoord2Array) {
                if (hasUV2) {
                    final Vec2 uv20 = texCoords20.get(i, tmpUv);
                    final Vec2 uv21 = texCoords21.get(i, tmpUvOther);
                    uv20.interpolateNoCheck(uv21, t, data, interleaveOffsetUV2);
                    interleaveOffsetUV2 += 2;
                } else {
                    final Vec2 uv20 = texCoords20.get(i, tmpUv);
                    data[interleaveOffsetUV2++] = uv20.x;
                    data[interleaveOffsetUV2++] = uv20.y;
                }
            }

            if (hasNormalArray) {
                normals0.get(i, tmpNormal).interpolateNoCheck(normals1.get(i, tmpNormalOther), t, data, interleaveOffsetNormal);
                interleaveOffsetNormal += 3;
            }

            if (hasTangentArray) {
                tangents0.get(i, tmpTangent).interpolateNoCheck(tangents1.get(i, tmpTangentOther), t, data, interleaveOffsetTangent);
                interleaveOffsetTangent += 3;
            }

            // A full chunk is flushed attribute by attribute into each slot, chunkOffset vertices
            // in, and all write positions go back to their region starts.
            if (++chunkCount == chunkSize) {
                vertexBuffer.positionAt(vertexBuffer.positionLocation + (chunkOffset * 3)).put(data, 0, chunkSize * 3);
                if (hasTexCoordArray) {
                    vertexBuffer.positionAt(vertexBuffer.normalLocation + (chunkOffset << 1)).put(data, offsetUV, chunkSize << 1);
                }
                if (hasTexCoord2Array) {
                    vertexBuffer.positionAt(vertexBuffer.texCoordLocation + (chunkOffset << 1)).put(data, offsetUV2, chunkSize << 1);
                }
                if (hasNormalArray) {
                    vertexBuffer.positionAt(vertexBuffer.colorLocation + (chunkOffset * 3)).put(data, offsetNormal, chunkSize * 3);
                }
                if (hasTangentArray) {
                    vertexBuffer.positionAt(vertexBuffer.boneLocation + (chunkOffset * 3)).put(data, offsetTangent, chunkSize * 3);
                }
                chunkOffset += chunkSize;
                chunkCount = 0;
                interleaveOffset = 0;
                interleaveOffsetUV = offsetUV;
                interleaveOffsetUV2 = offsetUV2;
                interleaveOffsetNormal = offsetNormal;
                interleaveOffsetTangent = offsetTangent;
            }
        }

        // The vertices of a final partial chunk are flushed the same way.
        if (chunkCount != 0) {
            vertexBuffer.positionAt(vertexBuffer.positionLocation + (chunkOffset * 3)).put(data, 0, chunkCount * 3);
            if (hasTexCoordArray) {
                vertexBuffer.positionAt(vertexBuffer.normalLocation + (chunkOffset << 1)).put(data, offsetUV, chunkCount << 1);
            }
            if (hasTexCoord2Array) {
                vertexBuffer.positionAt(vertexBuffer.texCoordLocation + (chunkOffset << 1)).put(data, offsetUV2, chunkCount << 1);
            }
            if (hasNormalArray) {
                vertexBuffer.positionAt(vertexBuffer.colorLocation + (chunkOffset * 3)).put(data, offsetNormal, chunkCount * 3);
            }
            if (hasTangentArray) {
                vertexBuffer.positionAt(vertexBuffer.boneLocation + (chunkOffset * 3)).put(data, offsetTangent, chunkCount * 3);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Normal / tangent line display
    // ---------------------------------------------------------------------

    private void renderNormalLines(GeometryData geometryData) {
        // Builds a temporary line batch, draws it when rewind succeeds, and frees it in either
        // case.
        Batch batch = buildNormalLines(geometryData);
        if (batch != null) {
            IGLApi api = renderer.glState.api;
            if (batch.rewind()) {
                batch.render(api, false, false);
            }
            batch.free();
        }
    }

    private Batch buildNormalLines(GeometryData geometryData) {
        // Animated ranges go to the interpolating builder; static data without normals draws
        // nothing.
        if (!geometryData.getVertexDataRange().isSingleValue()) {
            return buildInterpolatedNormalLines(geometryData);
        }
        geometryData.onVerticesAccess(true, true);
        VertexData previous = (VertexData) geometryData.getVertexDataRange().getPrevious();
        if (previous.normals == null) {
            return null;
        }

        Faces faces = geometryData.getFaceData().faces;
        int numFaces = faces.getNumFaces();
        // One line per normal, or three lines per tangent frame
        int numVertices;
        int numIndices;
        if (previous.tangents == null) {
            // Each face corner gets its own line, so shared vertices repeat: 10 faces give 60
            // vertices for normals, or 180 when tangents add six vertices, three lines, per
            // corner.
            numIndices = numVertices = 2 * numFaces * 3;
        } else {
            numIndices = numVertices = numFaces * 6 * 3;
        }

        Batch batch = Renderer.get().getBatch();
        batch.reserve(numVertices, numIndices, Batch.PolygonType.LINES);
        batch.alloc(false, false, true);

        if (previous.tangents == null) {
            for (int face = 0; face < numFaces; face++) {
                faces.get(face, faceIndices);
                for (int corner = 0; corner < 3; corner++) {
                    int index = faceIndices[corner];
                    // The vectors are reloaded for every corner because the line writers turn
                    // tmpNormal and tmpTangent into end points in place.
                    tmpPoint.set(previous.positions.get(index, tmpPoint));
                    tmpNormal.set(previous.normals.get(index, tmpNormal));
                    putNormalLine(batch, tmpPoint, tmpNormal);
                }
            }
        } else {
            int tangentOrientation = geometryData.getFaceData().tangentOrientation;
            for (int face = 0; face < numFaces; face++) {
                faces.get(face, faceIndices);
                for (int corner = 0; corner < 3; corner++) {
                    int index = faceIndices[corner];
                    tmpPoint.set(previous.positions.get(index, tmpPoint));
                    tmpTangent.set(previous.tangents.get(index, tmpTangent));
                    tmpNormal.set(previous.normals.get(index, tmpNormal));
                    // The orientation value, cast to float, scales the bitangent, so its sign
                    // flips with the face data's setting.
                    putTangentFrame(batch, (float) tangentOrientation);
                }
            }
        }

        batch.putLines();
        return batch;
    }

    private Batch buildInterpolatedNormalLines(GeometryData geometryData) {
        // Both keys need normals or nothing is drawn; tangent frames are drawn only when both keys
        // also carry tangents, otherwise plain normal lines are drawn.
        final KeyRange range = geometryData.getVertexDataRange();
        final VertexData previous = (VertexData) range.getPrevious();
        final VertexData next = (VertexData) range.getNext();
        final float t = range.getT();

        if (previous.normals != null && next.normals != null) {
            Faces faces = geometryData.getFaceData().faces;
            int numFaces = faces.getNumFaces();
            int numVertices;
            int numIndices;
            if (previous.tangents != null && next.tangents != null) {
                numIndices = numVertices = numFaces * 6 * 3;
            } else {
                numIndices = numVertices = 2 * numFaces * 3;
            }

            Batch batch = Renderer.get().getBatch();
            batch.reserve(numVertices, numIndices, Batch.PolygonType.LINES);
            batch.alloc(false, false, true);

            if (previous.tangents != null && next.tangents != null) {
                int tangentOrientation = geometryData.getFaceData().tangentOrientation;
                for (int face = 0; face < numFaces; face++) {
                    faces.get(face, faceIndices);
                    for (int corner = 0; corner < 3; corner++) {
                        int index = faceIndices[corner];
                        // The blended point is written into tmpPoint, which also served as scratch
                        // for the first key's value.
                        tmpPoint.interpolateNoCheck(previous.positions.get(index, tmpPoint), next.positions.get(index, tmpPointOther), t);
                        tmpTangent.interpolateNoCheck(previous.tangents.get(index, tmpTangent), next.tangents.get(index, tmpTangentOther), t);
                        tmpNormal.interpolateNoCheck(previous.normals.get(index, tmpNormal), next.normals.get(index, tmpNormalOther), t);
                        putTangentFrame(batch, (float) tangentOrientation);
                    }
                }
            } else {
                for (int face = 0; face < numFaces; face++) {
                    faces.get(face, faceIndices);
                    for (int corner = 0; corner < 3; corner++) {
                        int index = faceIndices[corner];
                        tmpPoint.interpolateNoCheck(previous.positions.get(index, tmpPoint), next.positions.get(index, tmpPointOther), t);
                        tmpNormal.interpolateNoCheck(previous.normals.get(index, tmpNormal), next.normals.get(index, tmpNormalOther), t);
                        putNormalLine(batch, tmpPoint, tmpNormal);
                    }
                }
            }

            batch.putLines();
            return batch;
        }
        return null;
    }

    // Tangent in red, bitangent in green, normal in blue, all starting at tmpPoint
    private void putTangentFrame(Batch batch, float tangentOrientation) {
        // Reads the current tmpPoint, tmpTangent and tmpNormal, derives the bitangent by a cross
        // product scaled by the orientation, then turns each direction into an end point by adding
        // the point, leaving all three vectors changed. Each line starts at the point and is as
        // long as its direction vector.
        BatchUtil util = BatchUtil.get();
        tmpBitangent.set(tmpTangent);
        tmpBitangent.cross(tmpNormal, tmpBitangent);
        tmpBitangent.multiply(tangentOrientation);
        tmpTangent.add(tmpPoint);
        tmpBitangent.add(tmpPoint);
        tmpNormal.add(tmpPoint);
        batch.putVertex(util.pos(tmpPoint), null, null, util.c(Color4.RED));
        batch.putVertex(util.pos(tmpTangent), null, null, util.c(Color4.RED));
        batch.putVertex(util.pos(tmpPoint), null, null, util.c(Color4.GREEN));
        batch.putVertex(util.pos(tmpBitangent), null, null, util.c(Color4.GREEN));
        batch.putVertex(util.pos(tmpPoint), null, null, util.c(Color4.BLUE));
        batch.putVertex(util.pos(tmpNormal), null, null, util.c(Color4.BLUE));
    }

    private static void putNormalLine(Batch batch, Vec3 point, Vec3 normal) {
        // normal is changed in place into the line's end point, one normal length away from point.
        BatchUtil util = BatchUtil.get();
        normal.add(point);
        batch.putVertex(util.pos(point), null, null, util.c(Color4.BLUE));
        batch.putVertex(util.pos(normal), null, null, util.c(Color4.BLUE));
    }

    public GeometryRenderer(Renderer renderer, boolean boundsOnly, boolean batchMode) {
        // Only stores the settings; buffers and GL objects are created lazily when geometry is
        // first drawn.
        this.renderer = renderer;
        this.boundsOnly = boundsOnly;
        this.batchMode = batchMode;
    }

    @Override
    public final void render(Object o) {
        // The argument must be a Model, or the cast throws ClassCastException.
        renderModel((Model) o);
    }
}
