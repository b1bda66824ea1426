/*
 * Starts an asynchronous load of the "xwing" entry from the tutorial model library and draws it
 * through a single ModelInstance while the load proceeds. loadTutorial gets the AsyncModel from
 * the asset manager, binds it to the instance and shares the tutorial's renderOptions object with
 * it; every later method works through that instance. Each frame updates and renders the instance
 * with the Renderer, and the HUD shows a loading line until getModelIfLoaded returns a model.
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
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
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

@Tutorial("Model - Asynchronous loading")
public class ModelLoadingAsyncTutorial extends TutorialWithCamera 
{
    protected ModelInstance instance;

    public ModelLoadingAsyncTutorial(TutorialSelector scene) throws IOException 
    {
        super(scene);
    }

    @Override
    protected void loadTutorial() throws IOException 
    {
        AsyncModel asyncModel = this.loadModelAsync();
        this.instance = new ModelInstance("");
        this.instance.instanciate(asyncModel);
        // This assigns the same options object, not a copy, so option changes made on the
        // tutorial's renderOptions also apply to the instance.
        this.instance.renderOptions = this.renderOptions;
        // Pairs with the use() call in loadModelAsync, so this method keeps no hold of its own on
        // the asynchronous model once it is bound to the instance.
        asyncModel.release();
    }

    protected AsyncModel loadModelAsync() throws IOException 
    {
        // The library is read and searched by entry name; the settings found serve as the key
        // passed to assets.models.use.
        ModelLibraryIO xmlModelLibrary = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));
        ModelReaderSettings xmlModel = xmlModelLibrary.find("xwing");
        return this.assets.models.use(this.assets, xmlModel);
    }

    @Override
    protected IBoundable getCameraVolume() 
    {
        return this.instance;
    }

    @Override
    protected void renderTutorial(IGLApi gl, View view, Frustum frustum) 
    {
        this.instance.update(pause ? 0L : this.scene.getTimer().getTimePassedMillis());
    
        Renderer renderer = Renderer.get();
        // start and end enclose the single render call, which draws the model with the instance's
        // own renderOptions.
        renderer.start(gl);
        renderer.render(this.instance.getModel(), this.instance.renderOptions);
        renderer.end();
    
        if (this.printUi) this.renderUi(gl, view);
    }

    protected void renderUi(IGLApi gl, View view) 
    {
        IFont font = this.scene.getFont();
        if (font == null) return;

        // Null until the asynchronous load completes; each use below checks for that.
        Model model = this.instance.getModelIfLoaded();
        IComponent c = gl.getSceneTarget().getComponent();
        int height = c.getSize().height;
        ViewHelper.beginOrtho(gl, view.viewport);

        this.sinceMemUsage += this.scene.getTimer().getTimePassedMillis();

        // Memory is measured only once a model exists, but sinceMemUsage keeps growing while
        // loading, so a load taking 3000 ms makes the first frame with a model already exceed 2000
        // and measure at once.
        if (this.sinceMemUsage > 2000 && model != null) 
        {
            this.sinceMemUsage = 0;
            this.memUsage = Utils.memoryUsage(model) / 1024f;
        }

        Vec3 pos = new Vec3();

        // Bottom-left text.
        String botLeft = "";

        // Shown on every frame until the load finishes, above the memory figures.
        if (model == null)
            botLeft += "Loading model ...\n";

        Runtime rt = Runtime.getRuntime();
        BatchProfile profile = BatchProfile.get();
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
        topLeft += "B: Bounding Volume" + TutorialSelector.b(this.instance.renderOptions.isDrawBoundingVolume()) + "\n";
        topLeft += "T: BV Type (" + TutorialSelector.bv(this.instance.renderOptions) + ")\n";
        font.render(gl, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);

        ViewHelper.endOrtho(gl);
    }
    
    @Override
    public void unload(IGLApi gl) 
    {
        // The instance's resources are released before the base class unload.
        this.instance.destroy(gl);
        super.unload(gl);
    }
}
