package com.ixledex.gamekit.util;

import com.ixledex.camera.IViewable;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;

/**
 * Any object that can act as {@link IViewable} view and as a transformable object in the scene can implement this interface. Used
 * by {@link FreeCamera#getMovable() controllable} {@link FreeCamera cameras}.
 */
public interface IMovable extends IViewable, ITransformable, IBoundable {
	
	/**
	 * Sets this {@link IMovable object}'s look-at.
	 */
	void setLookAt( Mat4x4 lookAt );
	
	/**
	 * Sets this {@link IMovable object}'s transform, read back with getTransform.
	 */
	void setTransform( Transform transform );
	
	/**
	 * @return This object's speed in units per second.
	 */
	Vec3 getSpeed( Vec3 vOut );
	
	/**
	 * Sets this object's speed vector.
	 */
	void setSpeed( Vec3 vSpeed );
}
