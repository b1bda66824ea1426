/*
 * Draws each joint's name as screen-space text beside the joint, for a model and its children.
 * render resets the matrix stack and wraps the recursive walk in an orthographic setup over the
 * viewport. renderJoints projects each joint and sends all labels to the font in one call,
 * recycling FontPacket objects through a pool.
 */
package com.ixledex.renderer;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

public class JointNameRenderer {
	private final MatrixStack matrixStack;
	/**
	 * Pool of packets returned after each font.render call and taken again by obtainPacket.
	 */
	private final Array<FontPacket> fontPackets;
	private final Transform tmpTransform = new Transform();
	private final Mat4x4 tmpMatrix = new Mat4x4();
	private final Vec3 tmpPos = new Vec3();
	private final float[] white;

	// ---------------------------------------------------

	public JointNameRenderer() {
		this.matrixStack = new MatrixStack();
		this.white = new float[] { 1, 1, 1, 1 };
		this.fontPackets = new Array<FontPacket>(64);
	}

	public final void render(IGLApi gl, IFont font, SceneView view, Model model) {
		matrixStack.clear();
		matrixStack.push(Mat4x4.IDENTITY);

		final View v = view.getView();
		ViewHelper.beginOrtho(gl, v.viewport);
		renderModel(gl, font, v, model);
		ViewHelper.endOrtho(gl);
	}

	private final void renderModel(IGLApi gl, IFont font, View view, Model model) {
		// Without a font nothing is drawn. A model with no meshes at level 0 is walked even when
		// it is not visible, and children are visited only when this test passes.
		if (font != null && (model.isVisibleAndNotCulled() || model.getMeshes(0).isEmpty())) {
			Skeleton skeleton = model.skeleton;
			if (skeleton != null) {
				JointMotion motion = skeleton.getBindPose();
				final Mat4x4[] c = model.skeletonAbsoluteMatrices;
				if (c != null) {
					boolean trans;
					model.getTransform(tmpTransform);
					// Identity transforms skip the push and pop. The transform is popped before
					// the children are visited, so they start from the stack as it was before this
					// model.
					if (trans = !tmpTransform.isIdentity()) {
						matrixStack.push();
						matrixStack.multiply3x4(tmpTransform.getMatrix(tmpMatrix));
					}
					renderJoints(gl, font, view, motion, c);
					if (trans) matrixStack.pop();
				}
			}

			for (Model m : model.getChilds())
				renderModel(gl, font, view, m);
		}
	}

	private final void renderJoints(IGLApi gl, IFont font, View view, JointMotion motion, Mat4x4[] c) {
		Joint[] joints = motion.joints;
		FontPacket[] packets = new FontPacket[joints.length];
		for (int i = 0; i < joints.length; i++) {
			Joint joint = joints[i];
			// Absolute matrices are read in the same order as the bind-pose joints, so c needs at
			// least as many entries as there are joints.
			Mat4x4 mat4x4 = c[i];
			FontPacket fontPacket = obtainPacket();
			Vec3 pos = fontPacket.getPos();
			mat4x4.getTranslationWorld(tmpPos);
			matrixStack.peek().transform(tmpPos, tmpPos);
			view.project(tmpPos, pos);
			// Moves the label 4 pixels right of the joint and makes it relative to the viewport: a
			// projected point (300, 200) in a viewport at (100, 50) becomes (204, 150).
			pos.set(pos.x + 4 - view.viewport.x, pos.y - view.viewport.y, 0);
			fontPacket.set(joint.getName(), Anchor.Left, TextAlign.OnLine, pos, null, -1, white, false);
			packets[i] = fontPacket;
		}
		font.render(gl, packets, false);
		// Packets return to the pool only after rendering, because the font reads them during
		// render.
		for (FontPacket packet : packets)
			fontPackets.add(packet);
	}

	private final FontPacket obtainPacket() {
		if (!fontPackets.isEmpty()) return fontPackets.removeLast();
		return new FontPacket(null, null, null, new Vec3());
	}
}
