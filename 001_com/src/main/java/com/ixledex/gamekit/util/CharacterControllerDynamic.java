package com.ixledex.gamekit.util;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.IAction;
import com.ixledex.physics.IController;
import com.ixledex.physics.ITestResultCallback;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.TestResult;
import com.ixledex.physics.constraints.Point2PointConstraint;

import java.util.Arrays;

/**
 * Character controller implementation using rigid bodies simulated on physic world. <p>
 * The implementation strategy: <p>
 * A rolling body invisible to user handles ground contact forces and move the character
 * A capsule character body represents the player character shape for the user.
 * Character body has no friction.
 * A point 2 point constraint linking both bodies
 */
public final class CharacterControllerDynamic implements IAction, IController {

	/**
	 * Cosine of the steepest slope still treated as ground, about 0.259.
	 */
	private final static float maxSlopeCos = MathFunc.cos(MathFunc.toRadians(75));

	private RigidBody characterBody, rollingBody;
	private Point2PointConstraint pointConstraint;

	private float halfHeight, radius;
	private boolean characterRolling;

	private final Vec3 upAxis;
	private float turnAngle, previousTurnAngle;
	private boolean turnAngleChanged;
	private final Vec3 rollingDirection;
	private float angularDamping;
	private float jumpImpulse, jumpDelay, jumpTimer;

	private final ClosestHitCallback closestHit = new ClosestHitCallback();
	private final float[] hitFractions = new float[1];
	private final CollisionObject[] hitObjects = new CollisionObject[1];
	private final Vec3[] sweepFrom = new Vec3[1];
	private final Vec3[] sweepTo = new Vec3[1];
	private float rayTestError = 0.025f;

	/**
	 * @param world	physic world were the character will be added
	 * @param height radius * 2 into an overall height
	 * @param radius of the capsule
	 * @param mass of the character body
	 */
	public CharacterControllerDynamic(PhysicWorld world, float height, float radius, float mass) {
		halfHeight = height * .5f;
		this.radius = radius;
		this.characterRolling = false;

		// rolling collision body
		mass = MathFunc.max(mass - .5f, .5f);
		CollisionShape shape = world.createSphereCollisionShape(radius);
		// The sphere is raised by radius so the rolling body origin sits at its lowest point.
		shape.setTransform(new Transform().setPosition(new Vec3(0, radius, 0)));
		// The rolling body takes the given mass less the character body's 0.5, floored at 0.5.
		// Mass 80 gives 79.5 + 0.5 = 80 in total, but any mass below 1 gives a total of 1.
		rollingBody = world.createRigidBody(shape, new Transform(), mass, true);
		rollingBody.setFriction(3f);
		rollingBody.setRollingFriction(1f);

		// input/visible player character body
		shape = world.createCapsuleCollisionShape(MathFunc.max(height - 2 * radius, 0), radius);
		// The capsule above has a straight part of height minus both caps, clamped at 0: height
		// 1.8 and radius 0.3 give 1.2.
		shape.setTransform(new Transform().setPosition(new Vec3(0, halfHeight, 0)));
		Transform transform = new Transform();
		transform.setPosition(new Vec3(0, halfHeight, 0));
		characterBody = world.createRigidBody(shape, transform, .5f, false);
		characterBody.setAngularFactor(Vec3.ZERO); // turn off character rotation when turning
		characterBody.setFriction(0f);
		characterBody.setRollingFriction(0f);

		// connection between rolling and character body
		pointConstraint = new Point2PointConstraint(
				rollingBody, characterBody, Vec3.ZERO, new Vec3(0, -(halfHeight - this.radius), 0));
		// The linked bodies overlap, so colliding with each other would push them apart.
		pointConstraint.setCollisionBetweenLinkedBodys(false);

		for (int i = 0; i <= 0; i++) {
			hitFractions[i] = 1;
			hitObjects[i] = null;
			sweepFrom[i] = new Vec3();
			sweepTo[i] = new Vec3();
		}

		upAxis = new Vec3(0,1,0);
		turnAngle = 0;
		rollingDirection = new Vec3();
		angularDamping = .2f;
		jumpImpulse = 4f;
		jumpDelay = .35f;
	}

	/**
	 * Adds character to physics world.
	 * @param world
	 */
	@Override
	public final void add(PhysicWorld world) {
		world.addCollisionObject(rollingBody);
		world.addCollisionObject(characterBody);
		world.addConstraint(pointConstraint);
		world.addAction(this);
	}

	/**
	 * Removes character from physics world.
	 * @param world
	 * @return true if removed, false otherwise
	 */
	@Override
	public final boolean remove(PhysicWorld world) {
		// Clearing the hit makes isOnGround false once the character leaves the world.
		Arrays.fill(hitObjects, null);
		world.removeAction(this);
		world.removeConstraint(pointConstraint);
		world.removeCollisionObject(rollingBody);
		// The result reflects only the character body's removal.
		return world.removeCollisionObject(characterBody);
	}

	/**
	 * Gets the character collision objects.
	 */
	public final CollisionObject[] getCollisionObjects() {
		if (characterBody != null && rollingBody != null) {
			return new CollisionObject[]{characterBody, rollingBody};
		}
		return new CollisionObject[0];
	}

	/**
	 * @return collision body used to represent the player character shape
	 */
	public final RigidBody getCharacterBody() {
		return characterBody;
	}

	/**
	 * @return invisible rolling collision body
	 */
	public final RigidBody getRollingBody() {
		return rollingBody;
	}

	private final void activateRollingBody() {
		if (rollingBody.getActivationState() != CollisionObject.ActivationState.activeTag) {
			rollingBody.activate();
		}
	}

	/////////////////////// IAction ///////////////////////
	@Override
	public final void updateAction(PhysicWorld world, float timeStep) {
		// Create ray
		final Vec3 source = MemoryStack.useVec3();
		final Vec3 rayDir = MemoryStack.useVec3();
		final Vec3 dif = MemoryStack.useVec3();
		final Transform rayFrom = MemoryStack.useTransform();
		final Transform rayTo = MemoryStack.useTransform();

		final Transform tran1 = MemoryStack.useTransform();
		final Mat4x4 mat1 = MemoryStack.useMat();

		// initialize sweep transforms
		rayFrom.setIdentity();
		rayTo.setIdentity();
		characterBody.getTransform(tran1);
		tran1.getMatrix(mat1);
		tran1.getPosition(source);	// ray source is at character center
		mat1.getAxisY(rayDir);		// take vector y of body for direction

		// lets set ray direction at the character bottom
		rayDir.multiply(-1); // cast the ray downwards
		// The sweep starts radius above the character origin, against its own down axis, and
		// reaches rayTestError further down. With radius 0.3 it spans 0.3 to 0.275 above.
		source.addScale(source, rayDir, -radius);
		sweepFrom[0].set(source);
		sweepTo[0].addScale(source, rayDir, rayTestError);

		// sweep test loop
		for (int i = 0; i <= 0; i++) {
			// set ray callback to start anew
			closestHit.hitFraction = 1f;
			closestHit.hitPoint.setZero();
			rayFrom.setPosition(sweepFrom[0]);
			rayTo.setPosition(sweepTo[i]);
			// sweep test with the rolling body shape, ignoring both character bodies
			world.convexSweepTest(rollingBody.getCollisionShape(), rayFrom, rayTo, closestHit);

			// Ground is cleared every update, so a missed sweep immediately reports not on ground.
			hitFractions[0] = 1f;
			hitObjects[0] = null;
			// if there was some contact check contact surface angle
			if (closestHit.hitFraction < 1f) {
				// substract position to obtain the impact direction
				dif.subtract(closestHit.hitPoint, source);
				dif.normalize();
				// if the impact direction is within the max slope, keep the hit
				if (rayDir.dot(dif) >= maxSlopeCos) {
					hitFractions[0] = closestHit.hitFraction;
					hitObjects[0] = closestHit.hitObject;
				}
			}
		}

		// Every MemoryStack use must be matched by a free before the next block reuses the stack.
		MemoryStack.freeVec3(source);
		MemoryStack.freeVec3(rayDir);
		MemoryStack.freeVec3(dif);
		MemoryStack.freeTransform(rayFrom);
		MemoryStack.freeTransform(rayTo);
		MemoryStack.freeTransform(tran1);
		MemoryStack.freeMat(mat1);


		final Vec3 tempVec1 = MemoryStack.useVec3();
		final Vec3 tempVec2 = MemoryStack.useVec3();
		final Vec3 tempVec3 = MemoryStack.useVec3();
		final Transform tran2 = MemoryStack.useTransform();
		final Quat tempQuat1 = MemoryStack.useQuat();
		final Quat tempQuat2 = MemoryStack.useQuat();

		// decrease jump timer
		jumpTimer = MathFunc.max(jumpTimer - timeStep, 0);
		// if characterBody turn angle has changed
		if (turnAngleChanged) {
			turnAngleChanged = false;
			// update characterBody rotation
			characterBody.getWorldTransform(tran2);
			// The character body gets the absolute turn angle, while the rolling body is only
			// turned by the difference below.
			tran2.setRotation(tempQuat1.setAxisAngle(upAxis, turnAngle));
			characterBody.setWorldTransform(tran2);
			// rotate the rolling body by the turn difference
			float turnVelocity = turnAngle - previousTurnAngle;
			previousTurnAngle = turnAngle;
			rollingBody.getWorldTransform(tran2);
			// Only the change since the last applied angle is added, on the left of the current
			// rotation, so the rolling body's existing spin orientation is kept.
			tempQuat1.setAxisAngle(upAxis, turnVelocity);
			tempQuat1.multiply(tempQuat1, tran2.getRotation(tempQuat2));
			tran2.setRotation(tempQuat1);
			rollingBody.setWorldTransform(tran2);
		}
		// rolling body angular velocity damping
		rollingBody.getAngularVelocity(tempVec1);
		// Keep the spin along rollingDirection and scale the rest by angularDamping, so a 5 rad/s
		// sideways spin becomes 1 rad/s at 0.2. The split is exact only for a unit-length
		// rollingDirection; when it is zero, all spin is damped.
		tempVec2.multiply(rollingDirection, tempVec1.dot(rollingDirection));
		tempVec3.subtract(tempVec1, tempVec2); // velocity not created by rolling
		tempVec1.addScale(tempVec2, tempVec3, angularDamping);
		rollingBody.setAngularVelocity(tempVec1);

		MemoryStack.freeVec3(tempVec1);
		MemoryStack.freeVec3(tempVec2);
		MemoryStack.freeVec3(tempVec3);
		MemoryStack.freeTransform(tran2);
		MemoryStack.freeQuat(tempQuat1);
		MemoryStack.freeQuat(tempQuat2);
	}

	/**
	 * @return true if on ground, false otherwise
	 */
	public final boolean isOnGround() {
		return getGroundBody() != null;
	}

	/**
	 * @return true if on a static body, false otherwise
	 */
	public final boolean isOnStatic() {
		RigidBody ground;
		return (ground = getGroundBody()) != null && ground.isStaticObject();
	}

	/**
	 * @return true if on a kinematic body, false otherwise
	 */
	public final boolean isOnKinematic() {
		RigidBody ground;
		return (ground = getGroundBody()) != null && ground.isKinematicObject();
	}

	/**
	 * @return true if on a dynamic body, false otherwise
	 */
	public final boolean isOnDynamic() {
		RigidBody ground;
		return (ground = getGroundBody()) != null && ground.getMass() != 0;
	}

	/**
	 * Gets the the rigid body the character is on.
	 * @return ground body or null if there is none
	 */
	private final RigidBody getGroundBody() {
		CollisionObject hitObject = hitObjects[0];
		if (hitFractions[0] >= 1 || hitObject == null) {
			return null;
		}
		// Only exact RigidBody instances with contact response count as ground; subclasses and
		// other collision objects do not.
		if (hitObject.hasContactResponse() && hitObject.getClass() == RigidBody.class) {
			return (RigidBody) hitObject;
		}
		return null;
	}

	/**
	 * Teleports the character to given transform.
	 * @param transform
	 */
	public final void teleport(Transform transform) {
		final Vec3 tempVec3 = MemoryStack.useVec3();
		final Vec3 position = MemoryStack.useVec3();
		final Transform tempTran = MemoryStack.useTransform();
		final Mat4x4 tempMat1 = MemoryStack.useMat();

		transform.getMatrix(tempMat1);
		tempMat1.getAxisZ(tempVec3);
		// remove the up axis component from the forward direction
		tempVec3.addScale(tempVec3, upAxis, -tempVec3.dot(upAxis));
		// A forward axis parallel to up has no horizontal part, so the turn angle is left
		// unchanged.
		if (tempVec3.magnitudeSqr() > 0) {
			setTurnAngle(Vec3.AXIS_Z.angleOriented(tempVec3, upAxis));
		}
		// move the characterBody and rolling body at once setting only the position with adjustment to the characterBody shape
		tempTran.set(transform);
		// Only the position is used; rotation, inverse axis and scale are dropped.
		tempTran.setRotation(null);
		tempTran.setInverseAxis(false);
		tempTran.setScale(null);
		if (characterRolling) {
			rollingBody.setWorldTransform(tempTran);
			// lift the character body above the rolling body
			if (halfHeight != radius) {
				tempTran.getPosition(position);
				position.addScale(position, upAxis, (halfHeight - radius));
				tempTran.setPosition(position);
			}
			characterBody.setWorldTransform(tempTran);
		} else {
			rollingBody.setTransform(tempTran);
			characterBody.setTransform(tempTran);
		}
		// remove all velocities
		rollingBody.stop();
		characterBody.stop();

		MemoryStack.freeVec3(tempVec3);
		MemoryStack.freeVec3(position);
		MemoryStack.freeTransform(tempTran);
		MemoryStack.freeMat(tempMat1);
	}

	/**
	 * Moves the character in given direction, if on the ground.
	 * @param direction
	 * @param timeStep
	 */
	public final void move(Vec3 direction, float timeStep) {
		final Vec3 tempVec1 = MemoryStack.useVec3();
		final Vec3 tempVec2 = MemoryStack.useVec3();
		final Vec3 tempVec3 = MemoryStack.useVec3();
		final Vec3 rolling = MemoryStack.useVec3();

		// detect if the input is to move the ball
		final RigidBody ground = getGroundBody();
		// Without ground the ball is driven only in rolling mode. On ground it is driven only when
		// the ground spins faster than 0.1 rad/s (squared 0.01); otherwise the character is
		// pushed.
		boolean move = characterRolling;
		if (ground != null) {
			ground.getAngularVelocity(tempVec2);
			move = tempVec2.magnitudeSqr() > 0.01f;
		}
		// move the ball if character is on ground
		rolling.set(direction.z, 0, -direction.x);
		// rolling is the horizontal axis perpendicular to direction, so the ball rolls toward it:
		// direction (1,0,0) gives axis (0,0,-1). With radius 0.5 and timeStep 0.016 it spins at
		// 0.032 rad/s.
		if (move) {
			tempVec2.multiply(rolling, timeStep / radius);
			rollingBody.setAngularVelocity(tempVec2);
			// mantain the rolling direction for angular velocity damping
			rollingDirection.set(rolling);
			if (tempVec2.magnitudeSqr() != 0) {
				activateRollingBody();
			}
		} else if (isOnGround()) {
			// then move the player character if it's not airborne
			tempVec1.set(direction.x, 0, direction.z);
			rollingBody.getLinearVelocity(tempVec2);
			// take off ground linear velocitty to have no input on moving platforms
			if (ground != null && ground.isKinematicObject()) {
				ground.getLinearVelocity(tempVec3);
				tempVec2.subtract(tempVec3);
			}
			// The factor (timeStep - v·d) makes the impulse shrink as the rolling body's speed
			// along direction grows, and reverse once v·d exceeds timeStep. From rest with
			// direction (1,0,0), the impulse is (timeStep * mass, 0, 0).
			tempVec1.multiply((timeStep - tempVec2.dot(tempVec1)) * rollingBody.getMass());
			rollingBody.applyCentralImpulse(tempVec1);
			rollingDirection.set(rolling);
			if (tempVec1.magnitudeSqr() != 0) {
				activateRollingBody();
			}
		} else {
			// Airborne input clears rollingDirection, which makes updateAction damp all of the
			// ball's spin.
			rollingDirection.set(0, 0, 0);
		}

		MemoryStack.freeVec3(tempVec1);
		MemoryStack.freeVec3(tempVec2);
		MemoryStack.freeVec3(tempVec3);
		MemoryStack.freeVec3(rolling);
	}

	/**
	 * @return true if character can jump, false otherwise
	 */
	public final boolean canJump() {
		return isOnGround() && jumpTimer <= 0;
	}

	/**
	 * Charakter jumps if it can jump.
	 */
	public final void jump() {
		if (canJump()) {
			// Further jumps are refused until updateAction has counted this delay down to 0.
			jumpTimer = jumpDelay;

			final Transform tran1 = MemoryStack.useTransform();
			final Mat4x4 mat1 = MemoryStack.useMat();
			final Vec3 tempVec1 = MemoryStack.useVec3();

			characterBody.getWorldTransform(tran1);
			tran1.getMatrix(mat1);
			mat1.getAxisY(tempVec1);
			RigidBody jumper = rollingBody;
			// Scaling by mass makes jumpImpulse a velocity change of the rolling body alone, 4
			// units/s by default.
			float impulse = jumpImpulse * jumper.getMass();

			// apply instant velocity change
			jumper.applyCentralImpulse(new Vec3().multiply(tempVec1, impulse));

			MemoryStack.freeTransform(tran1);
			MemoryStack.freeMat(mat1);
			MemoryStack.freeVec3(tempVec1);

			if (impulse != 0) {
				activateRollingBody();
			}
		}
	}

	/**
	 * Sets character turn angle, if turn angle has changed.
	 * @param radian
	 */
	public final void setTurnAngle(float radian) {
		// Setting the same angle leaves no pending turn; a change is applied on the next
		// updateAction.
		if (turnAngle != radian) {
			turnAngle = radian;
			turnAngleChanged = true;
		}
	}

	/**
	 * Gets the character transform.
	 * @return rolling body transformation if character is rolling or character body transformation otherwise
	 */
	public final Transform getTransform(Transform transform) {
		if (characterRolling) {
			rollingBody.getWorldTransform(transform);
		} else {
			characterBody.getTransform(transform);
		}
		return transform;
	}

	/**
	 * @return true if character is rolling, false otherwise
	 */
	public final boolean isCharacterRolling() {
		return characterRolling;
	}

	public final void setCharacterRolling(boolean characterRolling) {
		this.characterRolling = characterRolling;
	}

	/**
	 * @return character turn angle
	 */
	public final float getTurnAngle() {
		return turnAngle;
	}

	/**
	 * @return character jump impulse
	 */
	public final float getJumpImpulse() {
		return jumpImpulse;
	}

	/**
	 * Sets character jump impulse.
	 * @param impulse
	 */
	public final void setJumpImpulse(float impulse) {
		this.jumpImpulse = impulse;
	}

	/**
	 * @return character jump delay after jumping
	 */
	public final float getJumpDelay() {
		return jumpDelay;
	}

	/**
	 * Sets character jump delay.
	 * @param delay
	 */
	public final void setJumpDelay(float delay) {
		this.jumpDelay = delay;
	}

	/**
	 * @return ray test error
	 */
	public final float getRayTestError() {
		return rayTestError;
	}

	/**
	 * Sets ray test error.
	 * @param error
	 */
	public final void setRayTestError(float error) {
		this.rayTestError = error;
	}


final class ClosestHitCallback implements ITestResultCallback {

	float hitFraction;
	CollisionObject hitObject;
	final Vec3 hitPoint;
	private Vec3 hitNormal;

	ClosestHitCallback() {
		hitFraction = 1f;
		hitObject = null;
		hitPoint = new Vec3();
		hitNormal = new Vec3();
	}

	/**
	 * Called with each sweep test hit.
	 * @param result
	 * @return hit fraction
	 */
	@Override
	public final float addResult(TestResult result) {
		CollisionObject collisionObject;
		// The sweep starts inside the character's own bodies, so their hits are ignored.
		if ((collisionObject = result.getHitCollisionObject()) == rollingBody || collisionObject == characterBody) {
			return hitFraction;
		}
		if (!collisionObject.hasContactResponse()) {
			return hitFraction;
		}

		// Strict comparison keeps the first of equally near hits.
		if (result.getHitFraction() < hitFraction) {
			hitFraction = result.getHitFraction();
			hitObject = collisionObject;
			hitPoint.set(result.getHitPoint());
			hitNormal.set(result.getHitNormal());
		}
		return hitFraction;
	}
}
}
