/*
 * Loads one character model synchronously and cuts its single animation timeline into named clips
 * by frame range, then lets keys step through and replay the clips. loadModel sets up the reader
 * settings, including the split table and optimizer options. renderUi draws two help texts in an
 * orthographic pass, and processInput moves the animation context to the next or previous clip
 * with wraparound.
 */
package com.ixledex.tutorial.animation;

import com.ixledex.animation.Animation;
import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Vec3;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.scene.IComponent;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.model.ModelLoadingTutorial;

import java.io.IOException;

@Tutorial("Anim - Skeleton animation split")
public class AnimationSplitTutorial extends ModelLoadingTutorial {

	public AnimationSplitTutorial(TutorialSelector scene) throws IOException {
		super(scene);
	}

	@Override
	public Model loadModel(AssetManager assets) throws IOException {
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.lighting = LightingMode.Default;
		settings.animated = true;
		settings.stream = new Stream("../../Assets/library/models/characters/barbarian820/barbarian_low.ms3d");
		settings.animated = true;
		// Eighteen clips, each starting on the frame after the previous clip's last frame and
		// covering frames 1 to 889 in all; e.g. idle is 1–48 and walk is 49–92.
		settings.animationSplit = new AnimationSplitInfo[] {
			new AnimationSplitInfo("idle", 1, 48, -1, 0),
			new AnimationSplitInfo("walk", 49, 92, -1, 0),
			new AnimationSplitInfo("run", 93, 117, -1, 0),
			new AnimationSplitInfo("attack_idle", 118, 150, -1, 0),
			new AnimationSplitInfo("attack 1", 151, 192, -1, 0),
			new AnimationSplitInfo("attack 2", 193, 232, -1, 0),
			new AnimationSplitInfo("attack 3", 233, 278, -1, 0),
			new AnimationSplitInfo("attack 4", 279, 347, -1, 0),
			new AnimationSplitInfo("attack 5", 348, 450, -1, 0),
			new AnimationSplitInfo("hit", 451, 510, -1, 0),
			new AnimationSplitInfo("death", 511, 526, -1, 0),
			new AnimationSplitInfo("recover", 527, 600, -1, 0),
			new AnimationSplitInfo("taunt", 601, 740, -1, 0),
			new AnimationSplitInfo("strafe right", 741, 790, -1, 0),
			new AnimationSplitInfo("strafe left", 791, 815, -1, 0),
			new AnimationSplitInfo("dodge right", 816, 840, -1, 0),
			new AnimationSplitInfo("dodge left", 841, 865, -1, 0),
			new AnimationSplitInfo("dodge left 2", 866, 889, -1, 0),
		};
		// Starts from the optimizer's best options for true, then turns on hidden object removal
		// and sets animation compression level 1.
		settings.optimizer = Optimizer.getBestOptions(true);
		settings.optimizer.setRemoveHiddenObject(true);
		settings.optimizer.setAnimationCompressionLevel(1);

		return assets.loadModelSync(settings);
	}

	@Override
	protected void renderUi(IGLApi glApi, View view) {
		IFont font = scene.getFont();
		// Nothing is drawn until the scene has a font.
		if (font == null) {
			return;
		}

		IComponent component = glApi.getSceneTarget().getComponent();

		int height = component.getSize().height;
		int width = component.getSize().width;

		glApi.getGL();
		// Text positions are pixels measured from the component size. The top-left text sits at
		// (10, height - 10), e.g. y = 710 for a 720-high component, and the top-right one at width
		// - 10.
		ViewHelper.beginOrtho(glApi, view.viewport);
		{
			Vec3 pos = new Vec3();
			String topLeft = "";
			topLeft += "+/- next/previous animation\n";
			topLeft += "R replay animation\n";
			font.render(glApi, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);

			String topRight = "Model is not provided with the tutorial";
			font.render(glApi, new FontPacket(topRight, Anchor.TopRight, TextAlign.OnLine, pos.set(width - 10, height - 10, 0)), false);
		}
		// Closes the orthographic pass opened by beginOrtho; both text renders must stay between
		// the two calls.
		ViewHelper.endOrtho(glApi);
	}

	@Override
	protected void processInput(IGLApi glApi, IInput input) {
		super.processInput(glApi, input);

		// Uses the inherited model field that loadModel filled.
		AnimationContext context = model.getAnimationContext();
		Animation animation = context.getAnimation();
		// +: next animation, -: previous animation
		if (input.isKeyClicked(107) > 0) {
			// Moves forward with wraparound: with 18 clips, index 17 plus 1 is 18, and 18 % 18
			// gives 0.
			int animID = (model.getAnimationIndex(animation) + 1) % model.getNumAnimations();
			context.setAnimation(model.getAnimation(animID));
		} else if (input.isKeyClicked(109) > 0) {
			int animID = model.getAnimationIndex(animation) - 1;
			// Moves back with wraparound: from index 0, -1 is replaced by the last index, 17 with
			// 18 clips.
			if (animID < 0) {
				animID = model.getNumAnimations() - 1;
			}
			context.setAnimation(model.getAnimation(animID));
		}

		// R: restart animations
		if (input.isKeyClicked(82) > 0) {
			model.restartAnimations();
		}
	}
}
