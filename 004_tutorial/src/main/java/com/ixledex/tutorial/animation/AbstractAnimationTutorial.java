/*
 * Base for animation tutorials: a subclass supplies an AsyncModel through getAsyncModel, which
 * loadTutorial stores and the rest of the class reads. The stored model is also the volume the
 * camera is aimed at. Each frame the model is updated by the elapsed time (or 0 while paused) and
 * drawn, and a memory figure is refreshed every two seconds. Numpad plus and minus step through
 * the model's animations and R restarts them. unload releases the async model before the
 * superclass unloads.
 */
package com.ixledex.tutorial.animation;

import com.ixledex.animation.Animation;
import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.input.IInput;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

/**
 * This is an common animation tutorial. For a new Animation, just override **
 * getAsyncModel() ** to return a custom AsyncModel.
 */
abstract class AbstractAnimationTutorial extends TutorialWithCamera {

    /**
     * Null until loadTutorial has run; getCameraVolume, renderTutorial and processInput all
     * dereference it.
     */
    protected AsyncModel asyncModel;
    
    public AbstractAnimationTutorial(TutorialSelector scene) throws IOException {
        super(scene);
    }
    
    @Override
    protected void loadTutorial() throws IOException {
        asyncModel = getAsyncModel();
    }
    
    protected abstract AsyncModel getAsyncModel();
    
    @Override
    protected IBoundable getCameraVolume() {
        return (IBoundable) asyncModel.get();
    }
    
    @Override
    protected void renderTutorial(IGLApi api, View view, Frustum frustum) {
        // check if model changed
        final Model model = (Model) asyncModel.get();
        final VolumeManipulator camera = (VolumeManipulator) getCameraController();
        // This also runs while the model is null, so setVolume(null) is called if the camera still
        // holds another volume.
        if (camera.getVolume() != model) {
            camera.setVolume(model);
            camera.fitToFrustum();
            camera.adjustProjection();
        }

        //////////////////////////////////////////////////////////////////////////
        ////// Animate the model
        // update and render the model
        if (model != null) {
            model.update(pause ? 0 : scene.getTimer().getTimePassedMillis());
            Renderer.render(api, model, renderOptions);
        }
        
        // Update memory needed
        sinceMemUsage += scene.getTimer().getTimePassedMillis();
        if (sinceMemUsage > 2000 && model != null) {
            sinceMemUsage = 0;
            memUsage = Utils.memoryUsage(model) / 1024f;
        }
    }

    @Override
    public void unload(IGLApi api) {
        // The async model is released before the superclass unload runs.
        asyncModel.release();
        super.unload(api);
    }

    @Override
    protected void processInput(IGLApi api, IInput input) {
        super.processInput(api, input);

        final Model model = (Model) asyncModel.get();
        // No animation keys are handled until a model is available.
        if (model == null) return;
        
        final AnimationContext context = model.getAnimationContext();
        final Animation animation = context.getAnimation();

        // next animation
        if (input.isKeyClicked(107) > 0) { // numpad + key
            int animID = model.getAnimationIndex(animation);
            // Wraps forward, e.g. with 3 animations index 2 becomes (2 + 1) % 3 = 0.
            animID = (animID + 1) % model.getNumAnimations();
            context.setAnimation(model.getAnimation(animID));
        }

        // previous animation
        else if (input.isKeyClicked(109) > 0) { // numpad - key
            // The else makes plus win when both keys are clicked; stepping back from index 0 gives
            // -1, which wraps to the last index, e.g. 2 for 3 animations.
            int animID = model.getAnimationIndex(animation);
            animID--;
            if (animID < 0) animID = model.getNumAnimations() - 1;
            context.setAnimation(model.getAnimation(animID));
        }

        // restart animations
        if (input.isKeyClicked(82) > 0) { // R key
            model.restartAnimations();
        }

    }

}
