package com.ixledex.spline;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * A point of a {@link Spline}: its transform and the tangent of the curve there.
 */
public final class ControlPoint implements IData<ControlPoint> {
	private final Transform transform = new Transform();
	private final Vec3 tangent = new Vec3();

	/** Copies the transform and the tangent; null leaves the identity and a zero tangent. */
	public ControlPoint(Transform transform, Vec3 tangent) {
		if (transform != null) this.transform.set(transform);
		if (tangent != null) this.tangent.set(tangent);
	}

	public final Transform getTransform() {
		return transform;
	}

	public final Vec3 getTangent() {
		return tangent;
	}

	public final void setTangent(Vec3 tangent) {
		this.tangent.set(tangent);
	}

	@Override
	public final ControlPoint set(ControlPoint src) {
		transform.set(src.transform);
		tangent.set(src.tangent);
		return this;
	}

	@Override
	public final ControlPoint interpolate(ControlPoint a, ControlPoint b, float weight) {
		transform.interpolate(a.transform, b.transform, weight);
		tangent.interpolate(a.tangent, b.tangent, weight);
		return this;
	}

	@Override
	public final ControlPoint clone() {
		return new ControlPoint(transform, tangent);
	}
}
