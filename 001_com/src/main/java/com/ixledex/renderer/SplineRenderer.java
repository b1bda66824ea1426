package com.ixledex.renderer;

import com.ixledex.camera.IViewable;
import com.ixledex.math.Color4b;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

/**
 * Draws a spline as a sampled polyline, with optional boxes at control points, RGB axis frames and
 * yellow tangents. If a camera is set, gizmo sizes are multiplied by view distance / 100, so at
 * distance 100 they keep their nominal size.
 */
public final class SplineRenderer {
	/** Render thicker lines for a selected spline */
	private boolean selected;
	/** Render position gizmo at each control point */
	private boolean renderPosition;
	/** Render spline tangent at each control point */
	private boolean renderTangent;
	/** Render spline orientation at each control point */
	private boolean renderOrientation;
	/** For calculating visible size of the spline gizmos */
	private IViewable camera;
	/** Overall scale of frames and lines */
	private float scale;

	/** Create a renderer for a spline
	 */
	public SplineRenderer() {
		// A scale of 1 leaves box, line width and frame sizes at their nominal values.
		scale = 1.0f;
	}

	/** Render a spline with optional gizmo for editing
	 * 
	 * @param renderer 
	 * @param spline
	 * @param picker If not null, renderer will not render orientation and tangent gizmos
	 * and will use picker.getColorId() for the colors of the rendered elements
	 */
	public final void render(final Renderer renderer, final Spline spline, final Picker picker) {
		
		// render only if spline has at least 1 control point
		if(spline.size() <= 0) return;

		// obtain temporaries and read-only data 
		final Transform trans = MemoryStack.useTransform();
		// These temporaries are released at the end of render. Any return added after this point
		// must release them too.
		final Vec3 tempVec = MemoryStack.useVec3();
		final GLc gl = renderer.getCurrentContext().getGL().getGLc();
		final boolean pick = (picker != null);
		Picker pick0 = picker;
		Spline spline0 = spline;
		Renderer renderer0 = renderer;
		SplineRenderer pThis = this;
		
		final int numSegmentPoints = spline0.size();
		
		// rendering position gizmo for every control point
		if(pThis.renderPosition) {
			Array _boxes = new Array<>();
			for(int i = 0; i < numSegmentPoints; i++) {
				final ControlPoint cp = spline0.getControlPoint(i);
				
				// calculate effective radius of frames
				cp.getTransform().getPosition(tempVec); 
				// Box edge length is the renderer scale times distance / 100. For example, scale 1
				// at distance 250 gives an edge of 2.5.
				float scale = 1.0f * pThis.scale;
				if(pThis.camera != null)
				// make frames look similar in perspective
				scale *= Utils.getDistanceToViewAlongForwardAxis( pThis.camera, tempVec) / 100.0f;
				
				Vec3 size = new Vec3(scale, scale, scale); 
				// Moving the corner back by half the size on each axis centres the box on the
				// control point.
				Vec3 position = new Vec3().addScale(tempVec, size, -0.5f);
				
				// set color 
				Color4b color = Color4b.WHITE;
				// While picking, each box gets the colour id of its control point, so a picked
				// colour can be mapped back to that point.
				if(pick) {
					int colorId = pick0.getColorId(cp);
					color = new Color4b().set(colorId);
				}

				_boxes.add(new Box(position, size, null).withColor(color));
			}
			ShapeRenderer.renderShape(renderer0, false, true, null, Aggregation.of(_boxes));
		}
		
		// rendering spline frames
		{
			// setup thick lines for selected spline
			if(pThis.selected) SplineRenderer_setLineWidth(renderer0, 2.0f * pThis.scale);
			
			// draw the spline itself
			{
				// A curve needs at least two control points. With one point only the gizmos are
				// drawn.
				if(numSegmentPoints > 1) {
					// The whole curve shares one picking colour, the id of the spline itself.
					if(pick) gl.setColor(pick0.getColorId(spline0));
					
					// 15 samples per segment. For example, 4 control points give 3 segments and 45
					// vertices. A strip of 45 vertices has 44 lines, which is 88 indices, matching
					// the second reserve argument.
					final int numSegments = (numSegmentPoints - 1) * 15;
					final BatchUtil b = BatchUtil.get();
					final Batch batch = Renderer.get().getBatch();
					// put lines to a batch
					batch.reserve(numSegments, numSegments - 1 << 1, Batch.PolygonType.LINES);
					batch.alloc(false, false, false);
					
					for(int i = 0; i < numSegmentPoints - 1; i++) {
						// 15 sample points per segment
						for(int j = 0; j < 15; j++) {
							// Dividing by 14 makes t run from 0 to 1 inclusive, so both ends of
							// every segment are sampled.
							spline0.getTransform(trans, i, i + 1, j / 14.0f);
							trans.getPosition(tempVec);
							batch.putVertex(b.pos(tempVec), null, null, null);
						}
					}
					// Turns the vertices into one connected strip, so consecutive segments are
					// joined without gaps.
					batch.putLineStrip();

					// render and free
					if(batch.rewind()) 
						renderer0.render(batch, null, false, false, null, 1);
					// The batch is freed after every draw and rebuilt on the next call.
					batch.free();
				}
			}
			
			if((!pick && pThis.renderOrientation) && numSegmentPoints != 0) {
				// Orientations and tangents are skipped while picking, because they carry no
				// colour id.
				SplineRenderer_drawOrientations(renderer0, spline0, 3.0f * pThis.scale, pThis.scale, pThis);
			}
			if(!pick && pThis.renderTangent && numSegmentPoints > 0) {
				SplineRenderer_drawTangents(renderer0, spline0, 2.0f, pThis.scale, pThis.camera);
			}
			
			// reset line width
			SplineRenderer_setLineWidth(renderer0, 1.0f);
		}

		// reset default color
		gl.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		
		MemoryStack.freeTransform(trans);
		MemoryStack.freeVec3(tempVec);
	}

	/**
	 * Line width is global GL state. It stays in effect until it is set again, which is why render
	 * resets it to 1.
	 */
	private static final void SplineRenderer_setLineWidth(final Renderer renderer0, float lineWidth) {
		IGL gl = renderer0.getCurrentContext().getGL();
		gl.glLineWidth(lineWidth);
	}
	
	/** Render the rotation axes at each control point of a spline.
	 * @param renderer0
	 * @param spline0
	 * @param frameSize length of the axis lines
	 * @param scale
	 * @param pThis
	 */
	private static final void SplineRenderer_drawOrientations(
			Renderer renderer0, final Spline spline0, float frameSize, float scale, SplineRenderer pThis) {

		int numFrames;
		
		if((numFrames = spline0.size()) == 0) return;			
		{
			final LocalMemory stack = LocalMemory.get();
			final Vec3 vec0 = MemoryStack.useVec3();
			final Quat quat0 = MemoryStack.useQuat();
			// Each line array needs two endpoints per control point, hence numFrames << 1.
			SplineRenderer_setLineWidth(renderer0, 2.5f * scale);
			
			// render spline orientations
			{
				Vec3Array lines0 = new Vec3Array((numFrames << 1));
				Vec3Array lines1 = new Vec3Array((numFrames << 1));
				Vec3Array lines2 = new Vec3Array((numFrames << 1));
				
				for(int i = 0, count = 0, end = numFrames; i < end; i += 1, count += 2) {
					Transform trans0 = ((ControlPoint) spline0.getControlPoints().getValueAt(i)).getTransform();
					
					// determine start and end point for each axis line
					Vec3 ori = trans0.getPosition(stack.vec_4);
					float size = frameSize;
					
					if(pThis.camera != null)
					size *= Utils.getDistanceToViewAlongForwardAxis(pThis.camera, ori) / 100.0f;
					// Each axis end lies at origin + rotation axis × size. Z is treated as the
					// forward axis.
					trans0.getRotation(quat0).getAxisX(vec0);
					Vec3 p0 = stack.vec_1.addScale(ori, vec0, size); // X
					trans0.getRotation(quat0).getAxisY(vec0);
					Vec3 p1 = stack.vec_2.addScale(ori, vec0, size); // Y
					trans0.getRotation(quat0).getAxisZ(vec0);
					Vec3 p2 = stack.vec_3.addScale(ori, vec0, size); // Z-forward
					
					// store accumulated axis lines for rendering
					lines0.set(count, ori); // X axis line
					lines0.set(count + 1, p0);
					lines1.set(count, ori); // Y axis line
					lines1.set(count + 1, p1);
					lines2.set(count, ori); // Z axis line
					lines2.set(count + 1, p2);
				}
				
				// render axis lines
				ShapeRenderer.renderShape(renderer0, false, true, null, Aggregation.of(
					new Lines(lines0).withColor(Color4b.RED),
					new Lines(lines1).withColor(Color4b.GREEN),
					new Lines(lines2).withColor(Color4b.BLUE)));
			}
			
			// Releases the temporaries taken at the top of this method.
			MemoryStack.freeVec3(vec0);	
			MemoryStack.freeQuat(quat0);
		}
	}
	
	/** Render a tangent at each control point of a spline.
	 * @param renderer0
	 * @param spline0
	 * @param lineScale
	 * @param scale
	 * @param camera
	 */
	private static final void SplineRenderer_drawTangents(
			Renderer renderer0, final Spline spline0, float lineScale, float scale, IViewable camera) {
		
		int numFrames;
		
		if((numFrames = spline0.size()) <= 0) return;
		{
			final LocalMemory stack = LocalMemory.get();
			SplineRenderer_setLineWidth(renderer0, 2.5f * scale);

			// create tangent gizmo
			{
				Vec3Array gradients = new Vec3Array(numFrames << 1);
				
				// create geometry for tangent lines at each point
				for(int i = 0, end = numFrames, count = 0; i < end; i += 1) {
					ControlPoint cp;
					
					Vec3 start = (cp = spline0.getControlPoint(i)).getTransform().getPosition(stack.vec_1);
					// Tangent end is start + tangent × spline weight × lineScale × (distance /
					// 100, or 1 without a camera). For example, weight 0.5, lineScale 2 and
					// distance 100 scale the tangent by 1.
					Vec3 end0 = stack.vec_2.addScale(start, cp.getTangent(), spline0.getWeight() * (lineScale * (camera != null ? 
							(Utils.getDistanceToViewAlongForwardAxis(camera, start) / 100.0f) : 1.0f)));
					
					// Two entries per control point fill exactly the numFrames << 1 slots.
					gradients.set(count++, start);
					gradients.set(count++, end0);
				}
				
				// render lines
				ShapeRenderer.renderShape(renderer0, false, true, null,
					new Lines(gradients).withColor(Color4b.YELLOW));
			}
		}
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final boolean isRenderPosition() {
		return renderPosition;
	}

	public final void setRenderPosition(boolean renderPosition) {
		this.renderPosition = renderPosition;
	}

	public final boolean isRenderTangent() {
		return renderTangent;
	}

	public final void setRenderTangent(boolean renderTangent) {
		this.renderTangent = renderTangent;
	}

	public final boolean isRenderOrientation() {
		return renderOrientation;
	}

	public final void setRenderOrientation(boolean renderOrientation) {
		this.renderOrientation = renderOrientation;
	}

	public final IViewable getCamera() {
		return camera;
	}

	public final void setCamera(IViewable camera) {
		this.camera = camera;
	}

	public final float getScale() {
		return scale;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}
}
