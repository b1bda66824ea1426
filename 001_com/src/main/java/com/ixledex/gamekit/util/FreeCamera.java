package com.ixledex.gamekit.util;

import com.ixledex.camera.IActivableCamera;
import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Class implementing a basic flying camera. Can be manipulated through keyboard + mouse input.
 */
public class FreeCamera implements IActivableCamera, IInputListener {
	
	private static final float rotateStep = MathFunc.toRadians( 0.25f );
	
	private final IMovable movable;
	private final Vec3 rotationAngles = new Vec3();
	
	private Vec3 translateTarget, rotateTarget;
	private final Vec3 translationMask = new Vec3( 1, 1, 1 );
	private final Vec3 rotationMask = new Vec3( 1, 1, 1 );
	
	private boolean moveForward, moveBack, moveLeft, moveRight, moveUp, moveDown;
	private boolean pointerLocked;
	private boolean usePointerControl;
	private float speed = 4;
	private float speedDamping = 60;
	private boolean active = true;


	public FreeCamera() {
		this(new Viewer( new IBoundable() {
            private Box bounds = Box.empty().setCenterAndSize( Vec3.ZERO, Vec3.ONE );
			
			@Override
            public final IVolume<?> getVolume( int type ) {
				// Any requested volume type resolves to the same unit box centred at the origin.
				// The assert runs only when assertions are enabled.
				type = VolumeOptions.withDefaultType( type, VolumeType.BOX );
				assert VolumeOptions.isOfType( type, VolumeType.BOX );
				return bounds;
			}
		}));
	}
	
	public FreeCamera( ITransformable transform ) {
        this( new Viewer(
                new IBoundable() {
                    private Box bounds = Box.empty().setCenterAndSize( Vec3.ZERO, Vec3.ONE );
			
                    @Override
                    public final IVolume<?> getVolume( int type ) {
                        type = VolumeOptions.withDefaultType( type, VolumeType.BOX );
                        assert VolumeOptions.isOfType( type, VolumeType.BOX );
                        return bounds;
                    }
                }, transform ) );
    }
	
	public FreeCamera( IMovable movable ) {
		this.movable = movable;
		translateTarget = null;
		// Reads the movable's current orientation into rotationAngles and clears any queued
		// rotation.
		readRotation();
	}
	
	@Override
	public void processInput( SceneView view, IInput input ) {
		if( !active ) {
			return;
		}
		
		// key codes: up, down, left, right, page up, page down
		moveForward	= input.isKeyPressed( 38 ) != 0;
		moveBack	= input.isKeyPressed( 40 ) != 0;
		moveLeft	= input.isKeyPressed( 37 ) != 0;
		moveRight	= input.isKeyPressed( 39 ) != 0;
		moveUp		= input.isKeyPressed( 33 ) != 0;
		moveDown	= input.isKeyPressed( 34 ) != 0;
		
		// buttons: 0 = left, 2 = right
		boolean leftPressed		= input.isButtonPressed( 0 ) != 0;
		boolean rightPressed	= input.isButtonPressed( 2 ) != 0;
		
		// pointer input
		int dx = 0, dy = 0;
        {
		    // The drag is read from the left button when it is held, otherwise from the right
		    // button.
		    Point delta = input.getPointerDrag( ( leftPressed ) ? ( 0 ) : ( 2 ) );
            dx = delta.x;
            dy = delta.y;
        }
		// Nothing moves without both a drag and a held button. Releasing both buttons also
		// releases the pointer lock.
		if( ( dx == 0 && dy == 0 ) || ( !leftPressed && !rightPressed ) ) {
			if( !leftPressed && !rightPressed ) {
				discardPointerControl( input );
			}
			return;
		}
		// The pointer is locked at its current position only when pointer control is enabled, and
		// it stays locked until both buttons are released.
		if( usePointerControl && !pointerLocked ) {
			pointerLocked = true;
			input.lockPointer( input.getPointer().clone() );
		}
		
		Vec3 translation = MemoryStack.useVec3();
        {
            if( leftPressed && rightPressed ) {
                // left and right both pressed
                translation.set( dx * 0.02f, dy * 0.02f, 0 );
                moveBy( translation, false );
            } else if( leftPressed && !rightPressed ) {
                // left pressed
                Vec3 rotate = translation;
                {
                    rotate.set(
                        0.0f,
                        -dx * rotateStep,
                        0.0f );
                    rotate.multiply( rotationMask );
                    rotate( rotate );
                }
                translation.set( 0.0f, 0.0f, -dy * 0.02f );
                moveBy( translation, false );
            } else if( !leftPressed ) {
                // right pressed
                Vec3 rotate = translation;
                {
                    rotate.set(
                        dy * rotateStep,
                        -dx * rotateStep,
                        0 );
                    rotate( rotate );
                }
            }
        }
		// Every MemoryStack use must be matched by a free. The early returns above happen before
		// the allocation.
		MemoryStack.freeVec3( translation );
	}
	
	@Override
	public void update( SceneView view, long elapsed ) {
		// elapsed is in milliseconds. When dt is zero or less, key movement and queued translation
		// are skipped, but the rotation below still runs.
		float dt = elapsed / 1000.0f;
		if( dt > 0.0f ) {
			Vec3 velocity = MemoryStack.useVec3();
			Vec3 movement = MemoryStack.useVec3();
			Vec3 speedKeys = MemoryStack.useVec3();
			float speed = this.speed;
			
            boolean xStop = true;
            boolean yStop = true;
            boolean zStop = true;
			
			speedKeys.setZero();
			if( moveLeft && !moveRight ) {
				speedKeys.x = 1.0f;
				xStop = false;
			}
			else if( !moveLeft && moveRight ) {
				speedKeys.x = -1.0f;
				xStop = false;
			}
			if( moveUp && !moveDown ) {
				speedKeys.y = 1.0f;
				yStop = false;
			}
			else if( !moveUp && moveDown ) {
				speedKeys.y = -1.0f;
				yStop = false;
			}
			if( moveForward && !moveBack ) {
				speedKeys.z = 1.0f;
				zStop = false;
			}
			else if( !moveForward && moveBack ) {
				speedKeys.z = -1.0f;
				zStop = false;
			}
			if( speedKeys.magnitudeSqr() != 0.0f ) {
				// Diagonal input keeps the total speed. Example: x and z both 1 at speed 4 give
				// about 2.83 on each axis.
				speedKeys.magnitude( speed );
			}
			
			movable.getSpeed( velocity );
			if( speedKeys.x != 0.0f ) {
				velocity.x = speedKeys.x;
			}
			if( speedKeys.y != 0.0f ) {
				velocity.y = speedKeys.y;
			}
			if( speedKeys.z != 0.0f ) {
				velocity.z = speedKeys.z;
			}
			
			// Axes with no key held, or with both opposing keys held, decay toward zero by
			// speedDamping per second without changing sign. Example: dt 0.016 and damping 60
			// remove 0.96, so 4 becomes 3.04 and 0.5 becomes 0.
			float damping = speedDamping * dt;
			if( xStop ) {
				velocity.x = MathFunc.sign( velocity.x ) * MathFunc.max( MathFunc.abs( velocity.x ) - damping, 0.0f );
			}
			if( yStop ) {
				velocity.y = MathFunc.sign( velocity.y ) * MathFunc.max( MathFunc.abs( velocity.y ) - damping, 0.0f );
			}
			if( zStop ) {
				velocity.z = MathFunc.sign( velocity.z ) * MathFunc.max( MathFunc.abs( velocity.z ) - damping, 0.0f );
			}
			
			movement.multiply( velocity, dt );
			// The velocity is stored back on the movable only when it moves, and the next update
			// starts from that stored value.
			if( !movement.isZeroVector() ) {
				moveBy( movement, true );
				movable.setSpeed( velocity );
			}
			else if( translateTarget != null ) {
				movement.set( translateTarget );
				// The queued displacement is used up in steps of at most speed * dt units per update,
				// so the cap follows speed in units per second.
				if( movement.magnitude() > speed * dt ) {
					movement.magnitude( speed * dt );
				}
				if( !movement.isZeroVector() ) {
					translateTarget.subtract( movement );
					if( translateTarget.isZeroVector() ) {
						translateTarget = null;
					}
					moveBy( movement, true );
					movable.setSpeed( velocity );
				}
				else {
					translateTarget = null;
				}
			}
			
			MemoryStack.freeVec3( velocity );
			MemoryStack.freeVec3( movement );
			MemoryStack.freeVec3( speedKeys );
		}
		
		if( rotateTarget != null ) {
			// Each update applies at most 360 * dt of queued rotation, in the units of
			// rotateTarget. Example: dt 0.016 allows 5.76.
			float step = 360.0f * dt;
			Vec3 rotate;
			if( rotateTarget.magnitude() > step ) {
				rotate = rotateTarget.clone();
				rotate.magnitude( step );
				rotateTarget.subtract( rotate );
			}
			else {
				// The remaining target fits within this step, so it is applied whole and the queue
				// is cleared.
				rotate = rotateTarget;
				rotateTarget = null;
			}
			rotationAngles.add( rotate );
			applyRotation();
		}
	}
	
	/**
	 * Returns a {@link Mat4x4 viewing matrix} describing this camera.
	 */
	@Override
	public final Mat4x4 getLookAt( Mat4x4 lookAt ) {
		return movable.getLookAt( lookAt );
	}
	
	/**
	 * Sets this camera to look at a specific place described by given {@link Mat4x4 viewing matrix}.
	 */
	@Override
	public final void setLookAt( Mat4x4 lookAt ) {
		movable.setLookAt( lookAt );
		translateTarget = null;
		readRotation();
	}
	
	/**
	 * Discards the current {@link FreeCamera} input focus, if any. When the input focus is discarded, the {@link IInput pointer input}
	 * isn't captured anymore and so can be used by other components.
	 */
	public final void discardPointerControl( IInput input ) {
		if( pointerLocked ) {
			pointerLocked = false;
			input.lockPointer( null );
		}
	}
	
	/**
	 * Sets {@link IActivableCamera}'s movement mask (or constraint) along a single axis.
	 */
	public final void setTranslationMask( int axis, boolean enabled ) {
		setMaskAxis( translationMask, axis, enabled );
	}
	
	/**
	 * Sets {@link IActivableCamera}'s rotation mask (or constraint) along a single axis.
	 */
	public final void setRotationMask( int axis, boolean enabled ) {
		setMaskAxis( rotationMask, axis, enabled );
	}
	
	private static final void setMaskAxis( Vec3 mask, int axis, boolean enabled ) {
		float value = ( enabled ) ? 1.0f : 0.0f;
		switch( axis ) {
		// Axes other than 0, 1 and 2 are ignored.
		case 0:
			mask.x = value;
			break;
			
		case 1:
			mask.y = value;
			break;
			
		case 2:
			mask.z = value;
			break;
		}
	}
	
	/**
	 * Translates this {@link IActivableCamera movable}. The move is applied gradually, with a speed as defined by this object.
	 * Currently queued move action, if any, is replaced by the new one.
	 */
	public void translate( Vec3 vDisplacement ) {
		if( translateTarget == null ) {
			translateTarget = new Vec3();
		}
		
		float mx = translateTarget.x * translationMask.x;
		float my = translateTarget.y * translationMask.y;
		float mz = translateTarget.z * translationMask.z;
		float dx = vDisplacement.x;
		float dy = vDisplacement.y;
		float dz = vDisplacement.z;
		
        // Each axis of the queued target is replaced when the new displacement points the other
        // way, when the target is zero, or when the new value is larger in the same direction. A
        // smaller value in the same direction, or a zero value, leaves the target alone. Example:
        // a target of 2 becomes 5 when given 5, stays 2 when given 1, and becomes -1 when given
        // -1. The mask scales only the current target here, so a masked axis reads as zero and any
        // nonzero value replaces it.
        if( ( mx * dx <= 0 && dx != 0 ) || ( mx >= 0 && mx < dx ) || ( mx < 0 && mx > dx ) ) {
			translateTarget.x = dx;
		}
        if( ( my * dy <= 0 && dy != 0 ) || ( my >= 0 && my < dy ) || ( my < 0 && my > dy ) ) {
			translateTarget.y = dy;
		}
        if( ( mz * dz <= 0 && dz != 0 ) || ( mz >= 0 && mz < dz ) || ( mz < 0 && mz > dz ) ) {
			translateTarget.z = dz;
		}
	}
	
	/**
	 * Moves this {@link IActivableCamera movable} to a specific position immediately. Currently queued move action, if any,
	 * is discarded.
	 */
	public final void setPosition( Vec3 vCam ) {
		Transform trans = MemoryStack.useTransform();
		{
			movable.getTransform( trans );
			trans.setPosition( vCam );
			movable.setTransform( trans );
		}
		MemoryStack.freeTransform( trans );
		translateTarget = null;
	}
	
	/**
	 * Moves this {@link IActivableCamera movable} to a position relative to its current location, given in camera space.
	 * @param vCamRel = relative position vector
	 * @param bFriction = true to move along the camera's full orientation, false to keep x and z movement horizontal
	 */
	private final void moveBy( Vec3 vCamRel, boolean bFriction ) {
		Vec3 vWorldRel = MemoryStack.useVec3();
		Vec3 vCam = MemoryStack.useVec3();
		Transform trans = MemoryStack.useTransform();
		{
			toWorldDirection( vWorldRel, vCamRel, bFriction );
			movable.getTransform( trans );
			trans.getPosition( vCam );
			// The translation mask is applied to the world-space deltas here.
			vCam.addScale( vCam, vWorldRel, translationMask );
			trans.setPosition( vCam );
			movable.setTransform( trans );
		}
		MemoryStack.freeVec3( vWorldRel );
		MemoryStack.freeVec3( vCam );
		MemoryStack.freeTransform( trans );
	}
	
	private final Vec3 toWorldDirection( Vec3 vWorld, Vec3 vRel, boolean allowVertical )  {
		float x = vRel.x, y = vRel.y, z = vRel.z;
		// Zero input returns a zero vector without reading the transform.
		if( ( x == 0 & y == 0 ) && z == 0 ) {
			vWorld.setZero();
			return vWorld;
		}
		
		Transform trans = MemoryStack.useTransform();
		movable.getTransform( trans );
		
		float dx, dy, dz;
		
		LocalMemory cache = LocalMemory.get();
		// q_1 and vec_1 to vec_3 are shared LocalMemory scratch. readRotation and applyRotation
		// also use q_1, so nothing may hold these values across those calls.
		Quat q = cache.q_1;
		Vec3 vX = cache.vec_1, vY = cache.vec_2, vZ = cache.vec_3;
		
		trans.getRotation( q );
		
		if( allowVertical ) {
			// get movement including vertical angle
			q.getAxisX( vX );
			q.getAxisY( vY );
			q.getAxisZ( vZ );
			
			// transform relative movement vector to world deltas
			dx = vX.x * x + vY.x * y + vZ.x * z;
			dy = vX.y * x + vY.y * y + vZ.y * z;
			dz = vX.z * x + vY.z * y + vZ.z * z;
		}
		else {
			// get horizontal movement components and ignore vertical angle
			q.getAxisX( vX );
			// Flattening the X and Z axes keeps mouse-driven moves level whatever the pitch, and
			// vertical motion passes through unchanged.
			vX.y = 0;
			vX.normalize();
			q.getAxisZ( vZ );
			vZ.y = 0;
			vZ.normalize();
			
			// transform relative movement vector to world deltas, keep vertical movement
			dx = vX.x * x + vZ.x * z;
			dy = y;
			dz = vX.z * x + vZ.z * z;
		}
		
		MemoryStack.freeTransform( trans );
		
		vWorld.set( dx, dy, dz );
		return vWorld;
	}
	
	/**
	 * Rotates this {@link IActivableCamera movable}. The move is applied gradually, with a speed as defined by this object.
	 * Currently queued move action, if any, is replaced by the new one.
	 */
	public void rotate( Vec3 vRotation ) {
		if( rotateTarget == null ) {
			rotateTarget = new Vec3();
		}
		
		float mx = rotateTarget.x;
		float my = rotateTarget.y;
		float mz = rotateTarget.z;
		float dx = vRotation.x * rotationMask.x;
		float dy = vRotation.y * rotationMask.y;
		float dz = vRotation.z * rotationMask.z;
		
        // Same replacement rule as translate(), but here the mask scales the incoming rotation, so
        // a masked axis only ever receives zero.
        if( ( mx * dx <= 0 && dx != 0 ) || ( mx >= 0 && mx < dx ) || ( mx < 0 && mx > dx ) ) {
			rotateTarget.x = dx;
		}
        if( ( my * dy <= 0 && dy != 0 ) || ( my >= 0 && my < dy ) || ( my < 0 && my > dy ) ) {
			rotateTarget.y = dy;
		}
        if( ( mz * dz <= 0 && dz != 0 ) || ( mz >= 0 && mz < dz ) || ( mz < 0 && mz > dz ) ) {
			rotateTarget.z = dz;
		}
	}
	
	/**
	 * Sets this {@link IActivableCamera movable}'s rotation angles immediately. Currently queued rotate action, if any,
	 * is discarded.
	 */
	public final void setRotation( Vec3 vAngles ) {
		rotateTarget = null;
		rotationAngles.set( vAngles );
		applyRotation();
	}
	
	/**
	 * Sets this {@link IActivableCamera movable}'s rotation.
	 */
	public final void setRotation( Quat rot ) {
		Transform trans = MemoryStack.useTransform();
		{
			movable.getTransform( trans );
			trans.setRotation( rot );
			movable.setTransform( trans );
		}
		MemoryStack.freeTransform( trans );
		readRotation();
	}
	
	private final void readRotation() {
		rotateTarget = null;
		
		Transform trans = MemoryStack.useTransform();
		{
			movable.getTransform( trans );
			Quat rot = LocalMemory.get().q_1;
			trans.getRotation( rot );
			rot.getAnglesYX( rotationAngles );
			// Yaw comes from projecting the rotation onto the Y axis and replaces the value
			// getAnglesYX wrote.
			rotationAngles.y = rot.getAngleProjected( Vec3.AXIS_Y );
		}
		MemoryStack.freeTransform( trans );
		
		// Writing the angles back drops any roll or out-of-range pitch read from the transform.
		applyRotation();
	}
	
	private final void applyRotation() {
		// Pitch stays within plus or minus pi/2 and roll is always reset to zero, so the camera
		// never rolls.
		rotationAngles.x = MathFunc.clampAngle( rotationAngles.x, -1.5707964f, 1.5707964f );
		rotationAngles.z = 0;
		
		Transform trans = MemoryStack.useTransform();
		{
			movable.getTransform( trans );
			Quat rot = LocalMemory.get().q_1;
			rot.setAnglesZYX( rotationAngles.x, rotationAngles.y, rotationAngles.z );
			trans.setRotation( rot );
			movable.setTransform( trans );
		}
		MemoryStack.freeTransform( trans );
	}
	
	/**
	 * @return this {@link FreeCamera camera}'s controllable {@link IMovable object}
	 */
	public IMovable getMovable() {
		return movable;
	}
	
	public boolean isPointerControlled() {
		return pointerLocked;
	}

    public void setUsePointerControl( boolean use ) {
        this.usePointerControl = use;
    }
	
	/**
	 * @return This {@link IActivableCamera movable}'s speed in units per second.
	 */
	public float getSpeed() {
		return speed;
	}
	
	/**
	 * Sets this {@link IActivableCamera movable}'s speed in units per second.
	 */
	public void setSpeed( float unitsPerSecond ) {
		speed = unitsPerSecond;
	}
	
	/**
	 * @return the deceleration per second applied to the speed along axes with no movement key held
	 */
	public float getSpeedDamping() {
		return speedDamping;
	}
	
	/**
	 * Sets the deceleration per second applied to the speed along axes with no movement key held.
	 */
	public void setSpeedDamping( float damping ) {
		speedDamping = damping;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	@Override
	public void setActive( boolean active ) {
		this.active = active;
	}
}
