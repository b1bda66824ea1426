/*
 * Joins the owning object's rigid body to an anchor frame with a hinge. init builds the constraint
 * once from the local pivot and axis, and only when the object's collision holds a RigidBody;
 * otherwise the later hooks find no constraint and do nothing. Each onActivate recomputes the
 * anchor side from the object's current world transform, applies the motor setting and adds the
 * constraint to the physics world. onDeactivate removes it, and onDestroy drops the reference.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Normalized;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.constraints.HingeConstraint;

public final class HingeConstraintComponent implements IConstraintComponent {

    @SerializableField(value = "Pivot", desc = "Pivot in object local space")
    public final Vec3 pivot = new Vec3();
    @SerializableField(value = "Axis", desc = "Axis in object local space")
    @Normalized
    public final Vec3 axis = new Vec3(0, 1, 0);

    @SerializableField(value = "Motor speed", desc = "Speed of the motor around the hinge axis. 0 to disable.")
    public float motorSpeed = 0;


    private GameObject gameObject;
    private HingeConstraint hingeConstraint;

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
        // Without a rigid body, hingeConstraint stays null, and onActivate and onDeactivate return
        // early.
        if (gameObject.collision == null || !(gameObject.collision.getCollisionObject() instanceof RigidBody)) {
            return;
        }

        RigidBody rigidBody = (RigidBody) gameObject.collision.getCollisionObject();

        Transform localA = new Transform();
        Constraint.pivotAxisToTransform(localA, this.pivot, this.axis);
        // The second body is null, so the hinge ties the body to the frame passed as localB, which
        // onActivate sets.
        this.hingeConstraint = new HingeConstraint(rigidBody, null, localA, null);
    }

    @Override
    public final void start() {

    }

    @Override
    public final void onActivate() {
        HingeConstraint c = this.hingeConstraint;
        if (c == null) {
            return;
        }
        Transform cRbA = new Transform();
        this.gameObject.getWorldTransform(cRbA);

        Transform localA = new Transform();
        Constraint.pivotAxisToTransform(localA, this.pivot, this.axis);


        // localB is the pivot and axis moved into world space: the axis is rotated by the world
        // transform and renormalized, and the pivot is rotated and then offset by the world
        // position. For example, an unrotated object at (10, 0, 0) with pivot (1, 0, 0) gives a
        // world pivot of (11, 0, 0).
        Transform localB = new Transform();
        Vec3 axis = new Vec3();
        cRbA.rotate(axis, this.axis);
        axis.normalize();
        Vec3 pivot = new Vec3();
        Vec3 origin = new Vec3();
        cRbA.getPosition(origin);
        cRbA.rotate(pivot, this.pivot);
        pivot.add(origin);

        Constraint.pivotAxisToTransform(localB, pivot, axis);
        // Because the frames are set on every activation, the hinge anchors the body at the pose
        // it has when activated, not the pose it had at init.
        c.setFrames(localA, localB);

        // Set motor
        if (this.motorSpeed != 0) {
            // A speed of exactly 0 turns the motor off; any other value, positive or negative,
            // turns it on with a fixed third argument of 100.
            c.setMotorEnabled(true, this.motorSpeed, 100);
        } else {
            c.setMotorEnabled(false);
        }


        // The constraint is added on each activation, so this relies on onDeactivate having
        // removed it since the previous one.
        this.gameObject.getGameScreen().getPhysic().addConstraint(this.hingeConstraint);
    }

    @Override
    public final void onDeactivate() {
        if (this.hingeConstraint != null) {
            this.gameObject.getGameScreen().getPhysic().removeConstraint(this.hingeConstraint);
        }
    }

    @Override
    public final void onDestroy() {
        // Once the reference is cleared, onActivate and onDeactivate return early; the constraint
        // is not removed from the physics world here, which is onDeactivate's job.
        this.hingeConstraint = null;
    }

    @Override
    public final GameObject getGameObject() {
        return this.gameObject;
    }
}
