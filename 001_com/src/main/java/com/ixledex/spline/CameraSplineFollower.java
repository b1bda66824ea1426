package com.ixledex.spline;

import com.ixledex.camera.IActivableCamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.scene.SceneView;

/**
 * A camera placed by a {@link SplineAnimator}: the view is the inverse of the spline transform.
 */
public class CameraSplineFollower implements IActivableCamera {
	private final SplineAnimator splineAnimator;
	private final Transform transform = new Transform();

	public CameraSplineFollower(SplineAnimator splineAnimator) {
		this.splineAnimator = splineAnimator;
	}

	@Override
	public void update(SceneView sceneView, long deltaMillis) {
		splineAnimator.update(deltaMillis);
	}

	@Override
	public Mat4x4 getLookAt(Mat4x4 result) {
		splineAnimator.getTransform(transform);
		transform.getMatrix(result);
		result.inverse(result);
		return result;
	}

	/** The spline places the camera, so the look-at is not taken. */
	@Override
	public void setLookAt(Mat4x4 lookAt) {
	}

	@Override
	public boolean isActive() {
		return splineAnimator.isActive();
	}

	@Override
	public void setActive(boolean active) {
		splineAnimator.setActive(active);
	}

	public final SplineAnimator getSplineAnimator() {
		return splineAnimator;
	}
}
