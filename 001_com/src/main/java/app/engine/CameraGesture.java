/*
 * Turns relative mouse input into changes on the bound volume manipulator, sizing each step from
 * the current view's projection and viewport. Moving and zooming divide pixel deltas by the
 * viewport size and scale them by either the perspective plane size at the object's depth or the
 * orthographic extent. Rotations build a quaternion and combine it with the manipulator's current
 * rotation. Every gesture reads the manipulator set through setVolumeManipulator, so it must be
 * bound first. Zero input returns before it is touched.
 */
package app.engine;

import com.ixledex.camera.OrthographicProjection;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;

/**
 * Camerabewerkingen.
 * 
 * Camera-afhankelijke versies van de transformaties van de volume manipulator.
 */
public abstract class CameraGesture implements VolumeManipulator.Gesture {
	/** Zoom-uit factor. Deze wordt vermenigvuldigd met de nominale waarde van de zoom-uit operatie. */  private float zoomOutFactor;
	/** De aan het gebaar gebonden volumemanipulator. */  protected VolumeManipulator volumeManipulator;
	
	/** Verschuift het object in 2D aan de hand van relatieve muisbewegingen. */
	public void move(int x, int y) {
		if(x == 0 && y == 0)  return;
		View view = volumeManipulator.getView();
		PerspectiveProjection projPerspective = view.projection.getPerspective();
		OrthographicProjection projOrthographic = view.projection.getOrthographic();
		final float domainU = view.viewport.width, domainV = view.viewport.height;
		float movementFactorX;
		float movementFactorY;
		if(view.projection.isPerspective()) {
			Vec3 center = new Vec3();
			Box boundingBox = VolumeManipulator.getBoundingBox(volumeManipulator.getVolume());
			if(boundingBox != null)  boundingBox.getCenter(center);
			// The negated absolute z keeps the depth at or below zero on either side of the
			// camera. Without a bounding box the center stays at the origin, so only the position
			// counts.
			final float displayDepth = -MathFunc.abs(center.add(volumeManipulator.getPosition()).z);
			// Plane size at that depth divided by viewport pixels gives world units per pixel.
			movementFactorX = projPerspective.getPlaneSize(projPerspective.getZNear() + displayDepth).x / domainU;
			movementFactorY = projPerspective.getPlaneSize(projPerspective.getZNear() + displayDepth).y / domainV;
		} else {
			float zoom = projOrthographic.getZoom();
			// Visible width times zoom per pixel, negated: a width of 20, zoom 1 and a 400-pixel
			// viewport give -0.05 per pixel.
			movementFactorX = -(projOrthographic.getRight() - projOrthographic.getLeft()) * zoom / domainU;
			movementFactorY = -(projOrthographic.getTop() - projOrthographic.getBottom()) * zoom / domainV;
		}
		volumeManipulator.translate(new Vec3(x * movementFactorX, y * movementFactorY, 0));
	}
	
	/** Zoomt in/uit in de huidige cameraview. */
	public void zoom(int deltaY) {
		if(deltaY == 0)  return;
		View view = volumeManipulator.getView();
		OrthographicProjection projOrthographic = view.projection.getOrthographic();
		float normalRadius = 1.0f;
		Box boundingBox = VolumeManipulator.getBoundingBox(volumeManipulator.getVolume());
		// This is the length of the bounding box diagonal; without a box the radius stays 1.
		if(boundingBox != null)  normalRadius = boundingBox.getSize(new Vec3()).magnitude();
		final float domainV = view.viewport.height;
		float movementFactor = (float)deltaY / domainV;
		// The step grows with the distance of position plus pivot from the origin, but is at least
		// the radius. A 50-pixel drag in a 500-pixel viewport at distance 20 with radius 5 gives
		// 20 * 0.1 = 2.
		float yThere = MathFunc.max( new Vec3().add(volumeManipulator.getPosition(), volumeManipulator.getPivot()).magnitude()  ,  normalRadius ) * movementFactor;
		// Only positive (zoom-out) steps are scaled; the default factor of 0 leaves them
		// unchanged.
		if(yThere > 0 && zoomOutFactor != 0)  yThere *= zoomOutFactor;
		if(view.projection.isPerspective())  volumeManipulator.translate(new Vec3(0, 0, yThere));
		else {
			float thick = projOrthographic.getRight() - projOrthographic.getLeft();
			// With a width of 10 and a step of 2, the zoom drops by 0.3.
			projOrthographic.setZoom( projOrthographic.getZoom() + yThere * -1.5f / thick );
		}
	}
	
	/** Draait in de huidige view. */
	public void rotate(Vec3 directionCO, float turnDegrees) {
		if(turnDegrees == 0)  return;
		float radians = MathFunc.toRadians(turnDegrees);
		Quat rotator = new Quat();
		rotator.setAnglesXYZ(directionCO.x * radians, directionCO.y * radians, directionCO.z * radians);
		// The new rotation comes first here, while rotateWorld puts the current rotation first.
		rotator.multiply(rotator, volumeManipulator.getRotation());
		volumeManipulator.setRotation(rotator);
	}
	/** Draait een as in de wereld. */
	public void rotateWorld(Vec3 directionWO, float turnDegrees) {
		if(turnDegrees == 0)  return;
		float radians = MathFunc.toRadians(turnDegrees);
		Quat rotator = new Quat();
		rotator.setAxisAngle(directionWO, radians);
		rotator.multiply(volumeManipulator.getRotation(), rotator);
		volumeManipulator.setRotation(rotator);
	}
	
	@Override public void setVolumeManipulator(VolumeManipulator manipulator) {
		volumeManipulator = manipulator;
	}

	
	//***---   Getters & Setters   ---***//
	
	public float getZoomOutFactor() {
		return zoomOutFactor;
	}
	
	/**
	 * A value of 0 turns the extra zoom-out scaling off.
	 */
	public void setZoomOutFactor(float zoomOutFactor) {
		this.zoomOutFactor = zoomOutFactor;
	}
}
