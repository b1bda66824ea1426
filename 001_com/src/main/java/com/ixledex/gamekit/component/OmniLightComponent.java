/*
 * Turns the owning object's pose into the values a light renderer requests. updateToView caches,
 * for one view, the world position and forward direction, their modelview-space copies and the
 * screen rectangle of the light sphere. getProperty then sends these cached values, the color and
 * the radius-based attenuation to a receiver, so it reports the state of the last updateToView
 * call. isLightActive combines the object's active flag, the clip result of that update and the
 * culled flag set from outside, and getVolume builds a sphere or box the size of the radius for
 * visibility tests.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Positive;
import com.ixledex.gamekit.annotation.Range;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.deferred.DeferredLight;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class OmniLightComponent extends ILightComponent {

    @SerializableField(value = "Color", desc = "The light color")
    public final Color3 color =  new Color3(1, 1, 1);

    /**
     * A cutoff of exactly 180 makes getLightType report a positional light; any other value
     * reports a spot light.
     */
    @Range(min = 0, max = 180)
    @SerializableField(value = "Spot cut off", desc = "Value in range [0;90] degrees, 180 for omni-directional (default)")
    public float spotCutoff = 180;

    @Range(min = 0, max = 128)
    @SerializableField(value = "Spot exponent", desc = "Value in range [0;128], default 0")
    public float spotExponent = 0;

    @Positive
    @SerializableField(value = "Light radius", desc = "Max lighting distance, in unit")
    public float radius = 1;


    // properties
    private boolean culled = false;

    // caching
    private final Transform worldTransform = new Transform();

    private final Vec3 position = new Vec3();
    private final Vec3 positionMv = new Vec3();

    private final Vec3 lookDirection = new Vec3();
    private final Vec3 lookDirectionMv = new Vec3();

    /**
     * Set by the sphere projection in updateToView; when true, isLightActive returns false.
     */
    private boolean clipped;
    private final Rectangle screenRect = new Rectangle();

    /**
     * Reused as the output matrix when getVolume asks for the object's world matrix.
     */
    private final Mat4x4 worldMatrix = new Mat4x4();

    @Override
    public final String toString() {
        return this.getGameObject().toString();
    }

    @Override
    public final IVolume getVolume(int type) {
        // A radius of zero gives no volume at all.
        if (this.radius == 0) {
            return null;
        }
        // The requested type gets a sphere default from withDefaultType; if both box and sphere
        // flags are present, the box branch is taken first.
        type = VolumeOptions.withDefaultType(type, VolumeType.SPHERE);
        boolean box = VolumeOptions.isOfType(type, VolumeType.BOX);
        boolean sphere = VolumeOptions.isOfType(type, VolumeType.SPHERE);
        IVolume volume = null;
        if (box) {
            // The box encloses the sphere: a radius of 2 gives a 4 by 4 by 4 box centered on the
            // origin.
            float size = 2 * this.radius;
            volume = Box.empty().setCenterAndSize(Vec3.ZERO, new Vec3(size, size, size));
        }
        else if (sphere) {
            volume = new Sphere(Vec3.ZERO, this.radius);
        }
        // Volumes are built around the local origin; with the oriented flag the local volume is
        // returned as is, otherwise it is wrapped with the object's world matrix.
        if (VolumeOptions.hasOrientedFlag(type)) {
            return volume;
        }
        else {
            return OrientedVolume.of(volume, this.getGameObject().getWorldMatrix(this.worldMatrix));
        }
    }



    @Override
    public final void updateToView(View view) {
        GameObject gameObject = this.getGameObject();
        gameObject.getWorldTransform(this.worldTransform);
        this.worldTransform.setScale(null);

        this.worldTransform.getPosition(this.position);
        this.worldTransform.getLookAtForward(this.lookDirection);

        Mat4x4 mv = view.modelview.getMatrix();
        // The position and the direction go into modelview space through two different Mat4x4
        // calls, multiply for the point and transform for the direction.
        mv.multiply(this.positionMv, this.position);
        mv.transform(this.lookDirectionMv, this.lookDirection);
        // The return value sets the clipped flag, and screenRect receives the rectangle that the
        // screenProj property later reports.
        this.clipped = DeferredLight.projectSphereToScreenSpace(this.screenRect, view, this.positionMv, this.radius);
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final boolean isLightActive() {
        GameObject gameObject = this.getGameObject();
        if (gameObject != null && !gameObject.isActive()) return false;
        // Active only when the object is active or absent, the light is not culled, and
        // clipped is false.
        return !(this.clipped || this.culled);
    }

    @Override
    public final LightType getLightType() {
        if (this.spotCutoff != 180) {
            return LightType.Spot;
        }
        return LightType.Positional;
    }


    @Override
    public final boolean getProperty(ILightPropertyReceiver receiver, LightProperty name) {
        boolean success = false;
        switch (name) {
            case ambient: {
                // ambient, diffuse, specular and color all send the same RGB with a zero fourth
                // component.
                success =  receiver.setLightProperty(name, this.color.r, this.color.g, this.color.b, 0f);
            } break;
            case diffuse: {
                success =  receiver.setLightProperty(name, this.color.r, this.color.g, this.color.b, 0f);
            } break;
            case specular: {
                success =  receiver.setLightProperty(name, this.color.r, this.color.g, this.color.b, 0f);
            } break;
            case color: {
                success =  receiver.setLightProperty(name, this.color.r, this.color.g, this.color.b, 0f);
            } break;
            case exponentialAttenuation: {
                // The three terms come from the radius: a radius of 2 sends (1, 1, 0.25, 0), and a
                // radius of 0 divides by zero, which gives infinite float values.
                success =  receiver.setLightProperty(name, 1.0f, 2.0f / this.radius, 1.0f / (this.radius * this.radius), 0f);
            } break;
            case linearAttenuation: {
                // For example, a radius of 4 sends 0.25 as the linear term.
                success = receiver.setLightProperty(name, 1.0f / this.radius, 0, 0, 0f);
            } break;
            case shininess: {
                success = receiver.setLightProperty(name, 0, 0, 0, 0f);
            } break;
            case spotCutoff: {
                success = receiver.setLightProperty(name, this.spotCutoff, 0, 0, 0f);
            } break;
            case spotDirection: {
                success = receiver.setLightProperty(name, this.lookDirection.x, this.lookDirection.y, this.lookDirection.z, 0f);
            } break;
            case spotDirectionMv: {
                success = receiver.setLightProperty(name, this.lookDirectionMv.x, this.lookDirectionMv.y, this.lookDirectionMv.z, 0f);
            } break;
            case spotExponent: {
                success = receiver.setLightProperty(name, this.spotExponent, 0f, 0, 0f);
            } break;
            case screenProj: {
                // Sends the rectangle computed in the last updateToView, as x, y, width, height.
                success = receiver.setLightProperty(name, this.screenRect.x, this.screenRect.y, this.screenRect.width, this.screenRect.height);
            } break;
            case positionOrDirection: {
                // The fourth component 1 marks a position rather than a direction, following the
                // homogeneous-coordinate convention; the Mv variant below sends the
                // modelview-space copy.
                success = receiver.setLightProperty(name, this.position.x, this.position.y, this.position.z, 1f);
            } break;
            case positionOrDirectionMv: {
                success = receiver.setLightProperty(name, this.positionMv.x, this.positionMv.y, this.positionMv.z, 1f);
            } break;
        }
        // A property name with no case here leaves success false.
        return success;
    }

    @Override
    public final boolean isCulled() {
        return this.culled;
    }

    @Override
    public final void setCulled(boolean culled) {
        this.culled = culled;
    }
}
