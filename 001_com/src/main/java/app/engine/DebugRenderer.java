/*
 * Draws debug overlays through the shared Renderer's GL state: bounding volumes, skeleton joints
 * and per-bone skin volumes. drawBounds and drawSkinVolumes both end in drawVolume, which draws a
 * volume's shape, or a unit axis when the volume is null. drawModelSkeleton walks the model tree
 * recursively, applying each model's matrix on the modelview stack, and passes every joint with
 * its parent's absolute matrix to drawJoint, which builds points and lines in the shared Batch.
 * The scratch vectors, transforms and plane are instance fields that every call overwrites, and
 * none of the methods are synchronized.
 */
package app.engine;

import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class DebugRenderer {
	private final Renderer	renderer;
	/**
	 * Scratch objects reused for every joint drawn; their contents only mean something within a
	 * single drawJoint call.
	 */
	private final Transform	boneTransform	= new Transform();
	private final Transform	parentTransform	= new Transform();
	private final Vec3		tmpDir			= new Vec3();
	private final Vec3		tmpCross		= new Vec3();
	private final Vec3		tmpZ			= new Vec3();
	private final Vec3		tmpMid			= new Vec3();
	private final Vec3		tmpNormal		= new Vec3();
	private final Vec3		tmpPlusY		= new Vec3();
	private final Vec3		tmpMinusX		= new Vec3();
	private final Vec3		tmpMinusY		= new Vec3();
	private final Quat		tmpQuat			= new Quat();
	private final Vec3		bonePos			= new Vec3();
	private final Vec3		parentPos		= new Vec3();
	private final Plane		plane			= new Plane();

	public DebugRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public final void drawBounds(IBoundable boundable) {
		RenderState2 glState = renderer.glState;

		int viewMode = renderer.currentOptions.getBoundingVolumeOptions();

		// The depth is raised before the volume is drawn and lowered after it, so it is back to
		// its old value whenever drawVolume returns normally.
		++renderer.nestingDepth;

		glState.disableLighting();
		glState.disableBlend();
		glState.setAlphaColor();

		IVolume<?> volume = boundable.getVolume(viewMode);
		drawVolume(volume, true);

		--renderer.nestingDepth;
	}

	final void drawVolume(IVolume<?> volume, boolean lineMode) {
		IGL g = renderer.glState.gl;
		IGLApi api = renderer.glState.api;
		// A null volume is shown as a unit axis drawn with 4-pixel lines, after which the width
		// goes back to 1.
		if (volume == null) {
			g.glLineWidth(4.0f);
			ShapeRenderer.renderShape(api, true, null, new Axis(1.0f));
			g.glLineWidth(1.0f);
			return;
		}

		IShapeRepresentation<?> shapeRep = IShapeRepresentation.fromVolume(volume, 8);
		// With lineMode true, withFill receives false, so only the outline is drawn.
		ShapeRenderer.renderShape(api, true, null, shapeRep.withFill(!lineMode));
	}

	public final void drawModelSkeleton(final Model model, final int options) {
		if (!model.isVisibleAndNotCulled()) {
			return;
		}

		IGL g = renderer.glState.gl;
		Skeleton skeleton = model.skeleton;
		MatrixStack modelview = g.getGLc().getModelview();
		Mat4x4 matrix = model.getMatrix();
		Transform transform = model.getTransform();
		// The model matrix is applied only when both the matrix and the transform exist, and only
		// its 3x4 part is multiplied in.
		boolean useModelMatrix = matrix != null && transform != null;

		if (useModelMatrix) {
			modelview.push();
			modelview.multiply3x4(matrix);
		}

		if (skeleton != null) {
			final JointMotion bindPose = skeleton.getBindPose();

			final Mat4x4[] skeleletonAbsoluteMatrices = model.skeletonAbsoluteMatrices;
			// Entries in the absolute matrix array line up by index with bindPose.joints. A parent
			// index of -1 marks a root joint, which gets a null parent matrix and so no connection
			// shape.
			if (skeleletonAbsoluteMatrices != null) {
				for (int i = 0; i < bindPose.joints.length; i++) {
					Mat4x4 absoluteMatrix = skeleletonAbsoluteMatrices[i];
					Joint joint = bindPose.joints[i];
					int parent = joint.getParent();
					Mat4x4 absoluteParentMatrix = parent == -1 ? null : skeleletonAbsoluteMatrices[parent];
					drawJoint(absoluteMatrix, absoluteParentMatrix, options);
				}
			}

		}

		// Children are drawn while this model's matrix is still pushed, so their matrices compose
		// with it; the pop comes only after every child has been drawn.
		Array<Model> childs = model.getChilds();
		for (int i = 0; i < childs.size(); i++) {
			drawModelSkeleton(childs.get(i), options);
		}

		if (useModelMatrix) {
			modelview.pop();
		}

	}

	private void drawJoint(Mat4x4 boneMatrix, Mat4x4 parentMatrix, int options) {
		// Each option bit enables one part: 0x2000 the shape linking the bone to its parent,
		// 0x4000 the origin point, 0x8000 the rotation axes.
		boolean drawConnectionGeo = (options & 0x2000) != 0;
		boolean drawOrigin = (options & 0x4000) != 0;
		boolean drawAxis = (options & 0x8000) != 0;
		IGL g = renderer.glState.gl;
		IGLApi api = renderer.glState.api;
		RenderState2 glState = renderer.glState;

		try {
			// If the matrix cannot be turned into a transform, the error is logged and nothing is
			// drawn for this joint.
			boneTransform.setMatrix(boneMatrix);
		} catch (Throwable t) {
			Log.printStack(t);
			return;
		}

		boneTransform.getPosition(bonePos);
		// Without a rotation, boneQuat stays null and the axis lines are skipped.
		Quat boneQuat = boneTransform.hasRotation() ? boneTransform.getRotation(tmpQuat) : null;

		Vec3 boneOrigin = bonePos;
		final BatchUtil batchUtil = BatchUtil.get();
		final Batch batch = Renderer.get().getBatch();

		if (drawOrigin) {
			// One vertex and one index make a single 5-pixel point, and the point size goes back
			// to 1 afterwards.
			g.glPointSize(5.0f);
			batch.reserve(1, 1, Batch.PolygonType.POINTS);
			batch.alloc(false, false, false);
			batch.putVertex(batchUtil.pos(bonePos), null, null, null);
			batch.putPoint(0);
			if (batch.rewind()) {
				batch.render(api, false, false);
			}
			batch.free();
			g.glPointSize(1.0f);
		}

		// The axis length is 1 unless connection geometry is built, in which case it becomes 20%
		// of the bone length. For a bone 10 units from its parent: midLength is 10, baseLength is
		// 1, tmpMid lies 1 unit from the parent towards the bone, and axisLength is 2.
		float axisLength = 1.0f;
		if (drawConnectionGeo && parentMatrix != null) {
			try {
				parentTransform.setMatrix(parentMatrix);
			} catch (Throwable t) {
				Log.printStack(t);
				return;
			}

			parentTransform.getPosition(parentPos);

			float midLength;
			tmpNormal.subtract(bonePos, parentPos);
			// normalize makes tmpNormal the unit direction from parent to bone and returns the
			// original distance.
			midLength = tmpNormal.normalize();
			float baseLength = midLength * 0.1f;
			tmpMid.addScale(parentPos, tmpNormal, baseLength);

			axisLength = midLength * 0.2f;

			// The plane passes through tmpMid at right angles to the bone. Projecting the parent
			// position along +X onto it gives a direction in the plane, and the cross product
			// gives a second one at right angles to both.
			plane.setFromNormal(tmpNormal, tmpMid);
			plane.projectAlongDirection(tmpDir, parentPos, tmpDir.set(1, 0, 0), true);
			tmpDir.subtract(tmpMid);
			tmpDir.normalize();
			tmpCross.cross(tmpNormal, tmpDir);

			tmpDir.multiply(baseLength);
			tmpCross.multiply(baseLength);

			// The four ring corners sit at tmpMid plus or minus each scaled direction. tmpNormal
			// is reused for the first corner, so the unit bone direction is gone after this line.
			tmpNormal.add(tmpMid, tmpDir);
			tmpPlusY.add(tmpMid, tmpCross);
			tmpMinusX.subtract(tmpMid, tmpDir);
			tmpMinusY.subtract(tmpMid, tmpCross);

			// Six vertices and 24 indices make 12 lines: each ring corner (vertices 2 to 5) joins
			// the bone (0) and the parent (1), and the corners also join each other in a ring,
			// forming a double pyramid.
			batch.reserve(6, 24, Batch.PolygonType.LINES);
			batch.alloc(false, false, false);
			batch.putVertex(batchUtil.pos(bonePos), null, null, null);
			batch.putVertex(batchUtil.pos(parentPos), null, null, null);
			batch.putVertex(batchUtil.pos(tmpNormal), null, null, null);
			batch.putVertex(batchUtil.pos(tmpPlusY), null, null, null);
			batch.putVertex(batchUtil.pos(tmpMinusX), null, null, null);
			batch.putVertex(batchUtil.pos(tmpMinusY), null, null, null);

			batch.putLine(0, 2);
			batch.putLine(2, 1);
			batch.putLine(1, 3);
			batch.putLine(3, 0);

			batch.putLine(0, 4);
			batch.putLine(4, 1);
			batch.putLine(1, 5);
			batch.putLine(5, 0);

			batch.putLine(2, 3);
			batch.putLine(3, 4);
			batch.putLine(4, 5);
			batch.putLine(5, 2);

			if (batch.rewind()) {
				batch.render(api, false, false);
			}
			batch.free();
		}

		if (drawAxis && boneQuat != null) {

			// tmpDir, tmpCross and tmpZ are overwritten with the bone's rotated X, Y and Z axes,
			// then turned in place into axis end points axisLength from the origin.
			boneQuat.rotate(tmpDir, Vec3.AXIS_X);
			boneQuat.rotate(tmpCross, Vec3.AXIS_Y);
			boneQuat.rotate(tmpZ, Vec3.AXIS_Z);

			Vec3 p1X = tmpDir.addScale(boneOrigin, tmpDir, axisLength);
			Vec3 p1Y = tmpCross.addScale(boneOrigin, tmpCross, axisLength);
			Vec3 p1Z = tmpZ.addScale(boneOrigin, tmpZ, axisLength);

			// Six coloured vertices give three lines: red for X, green for Y and blue for Z. The
			// colour state is reset afterwards.
			batch.reserve(6, 6, Batch.PolygonType.LINES);
			batch.alloc(false, false, true);
			batch.putVertex(batchUtil.pos(boneOrigin), null, null, batchUtil.c(Color4.RED));
			batch.putVertex(batchUtil.pos(p1X), null, null, batchUtil.c(Color4.RED));
			batch.putVertex(batchUtil.pos(boneOrigin), null, null, batchUtil.c(Color4.GREEN));
			batch.putVertex(batchUtil.pos(p1Y), null, null, batchUtil.c(Color4.GREEN));
			batch.putVertex(batchUtil.pos(boneOrigin), null, null, batchUtil.c(Color4.BLUE));
			batch.putVertex(batchUtil.pos(p1Z), null, null, batchUtil.c(Color4.BLUE));
			batch.putLines();
			if (batch.rewind()) {
				batch.render(api, false, false);
			}
			batch.free();
			glState.resetColor();
		}
	}

	final void drawMeshSkins(final Mesh mesh) {
		// Render mode bit 0x00020000 switches skin volumes on. drawSkinVolumes checks it again, so
		// direct calls also respect it.
		if ((renderer.currentOptions.getRenderMode() & 0x00020000) == 0) {
			return;
		}

		Array<GeometryData> geometries = mesh.getGeometries();
		for (int i = 0; i < geometries.size(); i++) {
			GeometryData geometry = geometries.get(i);
			// Geometries that draw their own bounding volume, are hidden or culled, or have no
			// skinning are skipped.
			if (geometry.isDrawBoundingVolume() || !geometry.isVisibleAndNotCulled() || !geometry.getVertices().hasSkinning()) {
				continue;
			}
			drawSkinVolumes(geometry);
		}
	}

	final void drawSkinVolumes(GeometryData geometry) {
		if ((renderer.currentOptions.getRenderMode() & 0x00020000) == 0 || !geometry.getVertices().hasSkinning()) {
			return;
		}

		IGL g = renderer.glState.gl;
		SkinData skin = geometry.getVertices().skin;
		VolumeType type = VolumeOptions.getType(renderer.currentOptions.getBoundingVolumeOptions());
		// renderer.currentModel must be non-null here: its skeleton is used to build the bone
		// volumes and its skinMatrices to place them.
		IVolume[] bones = skin.getBoneBvs(renderer.currentModel.skeleton, geometry, type);

		if (bones == null) {
			return;
		}

		MatrixStack modelview = g.getGLc().getModelview();
		Mat4x4[] skinMatrices = renderer.currentModel.skinMatrices;

		// Bone volume i is paired with skinMatrices[i]. A null volume is skipped, and a volume
		// without a matrix is drawn in the current modelview space.
		for (int i = 0; i < bones.length; i++) {
			IVolume bone = bones[i];
			if (bone == null)
				continue;

			Mat4x4 boneMatrix = null;
			if (skinMatrices != null && (boneMatrix = skinMatrices[i]) != null) {
				modelview.push();
				modelview.multiply(boneMatrix);
			}
			drawVolume(bone, true);
			if (boneMatrix != null) {
				modelview.pop();
			}
		}
	}

}
