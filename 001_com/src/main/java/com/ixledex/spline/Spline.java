package com.ixledex.spline;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * A curve through timed {@link ControlPoint control points}. In between two points the position
 * follows the {@link SplineType}, the rotation and scale are interpolated.
 */
public class Spline {
	public enum SplineType {
		/** Straight segments. */
		Linear,
		/**
		 * Cubic Bezier segments. The inner handles are the points moved along their tangent,
		 * scaled by the spline weight.
		 */
		Bezier,
		/** Catmull-Rom segments through the neighbour points; tangents are not used. */
		CatmullRom
	}

	private final KeyFrame<ControlPoint> controlPoints = new KeyFrame<ControlPoint>();
	private SplineType type;
	private float weight = 1;

	public Spline() {
		this(SplineType.Bezier);
	}

	public Spline(SplineType type) {
		this.type = type;
	}

	/** Adds a control point at the given time. */
	public final void add(ControlPoint controlPoint, float time) {
		controlPoints.insert(time, controlPoint);
	}

	public final ControlPoint getControlPoint(int index) {
		return controlPoints.getValueAt(index);
	}

	/** The control points keyed by their time. */
	public final KeyFrame<ControlPoint> getControlPoints() {
		return controlPoints;
	}

	public final int size() {
		return controlPoints.size();
	}

	/**
	 * Sets result to the transform at t in [0,1] between the control points index0 and index1.
	 */
	public final void getTransform(Transform result, int index0, int index1, float t) {
		int last = size() - 1;
		index0 = Math.max(0, Math.min(index0, last));
		index1 = Math.max(0, Math.min(index1, last));
		ControlPoint cp0 = getControlPoint(index0);
		ControlPoint cp1 = getControlPoint(index1);
		result.interpolate(cp0.getTransform(), cp1.getTransform(), t);
		if (index0 == index1 || !cp0.getTransform().hasPosition() && !cp1.getTransform().hasPosition()) return;

		Vec3 p0 = cp0.getTransform().getPosition(new Vec3());
		Vec3 p1 = cp1.getTransform().getPosition(new Vec3());
		Vec3 position = new Vec3();
		switch (type) {
		case Bezier: {
			Vec3 h0 = new Vec3().addScale(p0, cp0.getTangent(), weight);
			Vec3 h1 = new Vec3().addScale(p1, cp1.getTangent(), -weight);
			float u = 1 - t;
			float b0 = u * u * u, b1 = 3 * u * u * t, b2 = 3 * u * t * t, b3 = t * t * t;
			position.set(p0.x * b0 + h0.x * b1 + h1.x * b2 + p1.x * b3,
					p0.y * b0 + h0.y * b1 + h1.y * b2 + p1.y * b3,
					p0.z * b0 + h0.z * b1 + h1.z * b2 + p1.z * b3);
		}
			break;
		case CatmullRom: {
			int step = index1 > index0 ? 1 : -1;
			Vec3 pa = getControlPoint(Math.max(0, Math.min(index0 - step, last))).getTransform().getPosition(new Vec3());
			Vec3 pb = getControlPoint(Math.max(0, Math.min(index1 + step, last))).getTransform().getPosition(new Vec3());
			float t2 = t * t, t3 = t2 * t;
			float ba = -0.5f * t3 + t2 - 0.5f * t;
			float b0 = 1.5f * t3 - 2.5f * t2 + 1;
			float b1 = -1.5f * t3 + 2 * t2 + 0.5f * t;
			float bb = 0.5f * t3 - 0.5f * t2;
			position.set(pa.x * ba + p0.x * b0 + p1.x * b1 + pb.x * bb,
					pa.y * ba + p0.y * b0 + p1.y * b1 + pb.y * bb,
					pa.z * ba + p0.z * b0 + p1.z * b1 + pb.z * bb);
		}
			break;
		default:
			position.interpolate(p0, p1, t);
			break;
		}
		result.setPosition(position);
	}

	/**
	 * Sets the rotation of each control point so that its X axis follows the curve: along the
	 * tangent, or toward the next point when the tangent is zero.
	 */
	public final void computeOrientation() {
		int n = size();
		Vec3 direction = new Vec3();
		Vec3 p0 = new Vec3(), p1 = new Vec3();
		for (int i = 0; i < n; i++) {
			ControlPoint cp = getControlPoint(i);
			direction.set(cp.getTangent());
			if (direction.isZeroVector() && n > 1) {
				int i0 = i < n - 1 ? i : i - 1;
				getControlPoint(i0).getTransform().getPosition(p0);
				getControlPoint(i0 + 1).getTransform().getPosition(p1);
				direction.subtract(p1, p0);
			}
			if (direction.isZeroVector()) continue;
			direction.normalize();
			Quat rotation = new Quat();
			rotation.setVectorRotation(Vec3.AXIS_X, direction);
			cp.getTransform().setRotation(rotation);
			controlPoints.setValueAt(i, cp);
		}
	}

	public final SplineType getType() {
		return type;
	}

	public final void setType(SplineType type) {
		this.type = type;
	}

	/** Scale of the tangents. */
	public final float getWeight() {
		return weight;
	}

	public final void setWeight(float weight) {
		this.weight = weight;
	}
}
