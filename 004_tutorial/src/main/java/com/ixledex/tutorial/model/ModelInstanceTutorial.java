/*
 * Loads a prebuilt world of model instances through WorldLoader and shows it under the camera
 * tutorial's controls. loadTutorial fills the world field, which getCameraVolume, renderTutorial,
 * unload and processInput all read, so it has to run before any of them. Each frame advances the
 * world by the elapsed time, renders it and, if enabled, draws a HUD with memory, geometry and
 * frame-rate figures plus key hints.
 */
package com.ixledex.tutorial.model;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.IComponent;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.tutorial.util.WorldLoader;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;
import java.util.Map;

@Tutorial("Model - Instanciation")
public class ModelInstanceTutorial extends TutorialWithCamera 
{
    private World world;

    public ModelInstanceTutorial(TutorialSelector scene) throws IOException 
    {
        super(scene);
    }

    @Override
    protected void loadTutorial() throws IOException 
    {
        this.world = WorldLoader.loadWorld(this.assets);
    }

    @Override
    protected IBoundable getCameraVolume() 
    {
        return this.world;
    }

    @Override
    protected void renderTutorial(IGLApi gl, View view, Frustum frustum) 
    {
        // A paused tutorial passes 0 ms, so animations freeze while the scene still draws; when
        // frustum culling is off the world receives null in place of the frustum.
        this.world.update(this.pause ? 0L : this.scene.getTimer().getTimePassedMillis(), frustumCulling ? frustum : null);
        this.world.render(gl, renderOptions);
    
        if (this.printUi) this.renderUi(gl, view);
    }

    private void renderUi(IGLApi gl, View view) 
    {
        IFont font = this.scene.getFont();
        // Returning here, before beginOrtho, keeps the ortho begin and end calls paired; it also
        // means no elapsed time is added to sinceMemUsage while there is no font.
        if (font == null) return;

        IComponent c = gl.getSceneTarget().getComponent();
        int height = c.getSize().height;
        ViewHelper.beginOrtho(gl, view.viewport);
        
        this.sinceMemUsage += this.scene.getTimer().getTimePassedMillis();

        // Frame times build up until more than 5000 ms have passed; at 16 ms per frame that is the
        // 313th frame (313 × 16 = 5008), so the model scan runs about every five seconds instead
        // of every frame.
        if (this.sinceMemUsage > 5000) 
        {
            this.sinceMemUsage = 0;
            // The total is rebuilt from zero on each scan, so it reflects only the models loaded
            // at that moment.
            this.memUsage = 0;
            
            for (Map.Entry<ModelReaderSettings, AsyncModel> entry : this.assets.models) 
            {
                // Models still loading return null and add nothing; each loaded size is divided by
                // 1024 for the ko figure, so 2048 adds 2.0.
                Model model = (Model) entry.getValue().getIfLoaded();
                if (model != null)
                    this.memUsage += Utils.memoryUsage(model) / 1024f;
            }
        }

        Vec3 pos = new Vec3();

        // Bottom-left text.
        String botLeft = "";

        Runtime rt = Runtime.getRuntime();
        BatchProfile profile = BatchProfile.get();

        botLeft += "VmMem=" 
        + TutorialSelector.mo(rt.totalMemory() - rt.freeMemory())  + "/" 
        + TutorialSelector.mo(rt.totalMemory()) + "/" 
        + TutorialSelector.mo(rt.maxMemory()) + "\n";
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
        topLeft += "D: Render Mode" + TutorialSelector.rm(this.renderModeID) + "\n";
        topLeft += "B: Bounding Volume" + TutorialSelector.b(this.renderOptions.isDrawBoundingVolume()) + "\n";
        topLeft += "T: BV Type (" + TutorialSelector.bv(this.renderOptions) + ")\n";
        topLeft += "R: restart animation\n";
        font.render(gl, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);

        ViewHelper.endOrtho(gl);
    }
    
    @Override
    public void unload(IGLApi gl) 
    {
        // The world's resources are released before the base class unload runs.
        this.world.destroy(gl);
        super.unload(gl);
    }

    @Override
    protected void processInput(IGLApi gl, IInput input)
    {
        super.processInput(gl, input);

        // 'R': restart animations
        if (input.isKeyClicked(82) > 0) {
            // The restart goes through each instance's model, so one R press affects every
            // instance currently in the world.
            for (ModelInstance instance : this.world.instancesIterator())
                instance.getModel().restartAnimations();
        }
    }
}
