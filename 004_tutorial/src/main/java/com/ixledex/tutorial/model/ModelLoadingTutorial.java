/*
 * Loads an X-Wing OBJ model synchronously and renders it directly, with no ModelInstance, under
 * the camera tutorial's controls. loadTutorial must run before the other methods, since
 * getCameraVolume, renderTutorial, renderUi and unload all dereference the model field. Each frame
 * updates the model by the elapsed time, optionally culls it, draws it through the Renderer and,
 * if enabled, overlays a HUD with memory, geometry and frame-rate readings.
 */
package com.ixledex.tutorial.model;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.IComponent;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

@Tutorial("Model - Loading")
public class ModelLoadingTutorial extends TutorialWithCamera 
{
    protected Model model;

    public ModelLoadingTutorial(TutorialSelector scene) throws IOException 
    {
        super(scene);
    }

    @Override
    protected IBoundable getCameraVolume() 
    {
        return this.model;
    }

    @Override
    protected void loadTutorial() throws IOException 
    {
        this.model = this.loadModel(this.assets);
        // Textures are read as a separate step after the model returns, through the asset manager
        // held by the model itself.
        this.model.assets.readTextures(this.model);
    }

    protected Model loadModel(AssetManager assets) throws IOException 
    {
        // Settings are built by hand: default lighting, animation enabled and the OBJ file as the
        // input stream, then handed to a synchronous load.
        ModelReaderSettings settings = new ModelReaderSettings();
        settings.lighting = LightingMode.Default;
        settings.animated = true;
        settings.stream = new Stream("/models/obj/XWing/XWing.obj");
        return assets.loadModelSync(settings);
    }

    protected Model loadModel2(AssetManager assets) throws IOException 
    {
        // Takes the settings from the "goblin" entry of the XML model library instead of building
        // them by hand, then loads through the same asset manager.
        ModelLibraryIO modelLibraryIO = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));
        ModelReaderSettings xmlModel = modelLibraryIO.find("goblin");
        return assets.loadModelSync(xmlModel);
    }

    @Override
    protected void renderTutorial(IGLApi gl, View view, Frustum frustum) 
    {
        // A paused tutorial passes 0 ms, freezing animation while the model still draws.
        this.model.update(this.pause ? 0L : this.scene.getTimer().getTimePassedMillis());
    
        // Culling runs only when the option is on, and before the render pass of the same frame.
        if (frustumCulling)
            this.visibility.cull(this.model);

        Renderer renderer = Renderer.get();
        // start and end enclose the one render call for this frame.
        renderer.start(gl);
        renderer.render(this.model, renderOptions);
        renderer.end();
    
        if (this.printUi) this.renderUi(gl, view);
    }

    protected void renderUi(IGLApi gl, View view) 
    {
        IFont font = this.scene.getFont();
        if (font == null) return;

        IComponent c = gl.getSceneTarget().getComponent();
        int height = c.getSize().height;
        ViewHelper.beginOrtho(gl, view.viewport);

        this.sinceMemUsage += this.scene.getTimer().getTimePassedMillis();

        // The model here comes from a synchronous load, so the size is refreshed whenever more
        // than 2000 ms have built up, for example on the 101st frame at 20 ms per frame (2020 ms).
        if (this.sinceMemUsage > 2000) 
        {
            this.sinceMemUsage = 0;
            // Divided by 1024 for the ko figure, so a model measured at 4096 shows as 4.0.
            this.memUsage = Utils.memoryUsage(this.model) / 1024f;
        }

        Vec3 pos = new Vec3();
        BatchProfile profile = BatchProfile.get();

        // Bottom-left text.
        String botLeft = "";
        
        Runtime rt = Runtime.getRuntime();
        botLeft += "VmMem=" + TutorialSelector.mo(rt.totalMemory() - rt.freeMemory())
            + "/" + TutorialSelector.mo(rt.totalMemory()) + "/" + TutorialSelector.mo(rt.maxMemory()) + "\n";
        botLeft += "Models=" + TutorialSelector.percent(this.memUsage) + "ko\n";
        botLeft += "Geometry=" 
            + profile.getPrevNumBatches() + "/" 
            + profile.getPrevNumIndices() + "/" 
            + profile.getPrevNumVertices() + "\n";
        botLeft += "FPS=" + TutorialSelector.percent(this.scene.getTimer().getFPS()) + "\n";
        font.render(gl, new FontPacket(botLeft, Anchor.BotLeft, TextAlign.OnLine, pos.set(10, 10, 0)), false);

        // Top-left text.
        String topLeft = "";
        topLeft += "H: render HUD\n";
        topLeft += "F11: Fullscreen mode\n";
        topLeft += "D: Render Mode" + TutorialSelector.rm(this.renderModeID) + "\n";
        topLeft += "B: Bounding Volume" + TutorialSelector.b(renderOptions.isDrawBoundingVolume()) + "\n";
        topLeft += "T: BV Type (" + TutorialSelector.bv(this.renderOptions) + ")\n";
        font.render(gl, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);

        ViewHelper.endOrtho(gl);
    }

    @Override
    public void unload(IGLApi gl) 
    {
        // The model's resources are released before the base class unload.
        this.model.destroy(gl);
        super.unload(gl);
    }
}
