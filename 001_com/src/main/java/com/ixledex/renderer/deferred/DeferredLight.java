/*
 * Holds the parameters of a point or spot light for the deferred renderer and exposes them through
 * the ILight interface. updateToView must run for the current view before the view-space position,
 * the view-space spot direction, the screen rectangle and the clipped flag hold valid data,
 * because getProperty reports those fields as they were last computed. The radius decides
 * visibility, the bounding volume and the attenuation values handed to receivers.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.camera.View;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public abstract class DeferredLight implements ILight {
    public final Vec3 position = new Vec3();
    /**
     * position in view space
     */
    private final Vec3 positionView = new Vec3();
    /**
     * A radius of zero or below makes the light invisible, and exactly zero also makes getVolume
     * return null.
     */
    public float radius;
    /**
     * Cutoff angle for {@link LightType#Spot}. 180 means {@link LightType#Positional}
     */
    public float spotCutoff = 180f;
    public final Vec3 spotDirection = new Vec3();
    /**
     * direction in view space
     */
    private final Vec3 spotDirectionView = new Vec3();
    public final Vec3 color = new Vec3();
    public float shininess;
    /**
     * Screen-space bounds of the light sphere in normalized device coordinates, written by
     * updateToView through projectSphereToScreenSpace.
     */
    public final Rectangle screenProj = new Rectangle();
    public boolean clipped;
    public boolean culled;

    @Override
    public boolean isVisible() {
        return radius > 0;
    }

    @Override
    public boolean isCulled() {
        return clipped;
    }

    @Override
    public void setCulled(boolean state) {
        clipped = state;
    }

    @Override
    public boolean isLightActive() {
        // Active only with a positive radius and with both the culled and clipped flags false.
        return isVisible() && culled == false && clipped == false;
    }

    @Override
    public final LightType getLightType() {
        // The comparison is exact, so any cutoff other than 180, even 179.99, reports Spot.
        return (spotCutoff != 180f) ? LightType.Spot : LightType.Positional;
    }

    @Override
    public IVolume getVolume(int volumeType) {
        if (radius == 0) {
            return null;
        }
        // An unset volume type falls back to SPHERE; because the BOX check runs first, a request
        // that carries both flags gets a box.
        volumeType = VolumeOptions.withDefaultType(volumeType, VolumeType.SPHERE);
        boolean bVT_BOX = VolumeOptions.isOfType(volumeType, VolumeType.BOX);
        boolean bVT_SPHERE = VolumeOptions.isOfType(volumeType, VolumeType.SPHERE);

        if (bVT_BOX) {
            // A cube of side 2 * radius centered on position encloses the sphere; radius 5 gives a
            // 10x10x10 box.
            final float boundingSize = 2 * radius;
            return Box.empty().setCenterAndSize(position, new Vec3(boundingSize, boundingSize, boundingSize));
        } else if (bVT_SPHERE) {
            return new Sphere(position, radius);
        }
        return null;
    }

    @Override
    public boolean getProperty(ILightPropertyReceiver receiver, LightProperty property) {
        switch (property) {
            case ambient:
                return receiver.setLightProperty(property, color.x, color.y, color.z, 0);
            case color:
                return receiver.setLightProperty(property, color.x, color.y, color.z, 0);
            case diffuse:
                return receiver.setLightProperty(property, color.x, color.y, color.z, 0);
            case specular:
                return receiver.setLightProperty(property, color.x, color.y, color.z, 0);
            case linearAttenuation:
                // Both attenuation forms derive from the radius: radius 10 gives linear 0.1 here
                // and exponential (1, 1.0) below.
                return receiver.setLightProperty(property, 1f / radius, 0, 0, 0);
            case exponentialAttenuation:
                return receiver.setLightProperty(property, 1f, 10f / radius, 0, 0);
            case positionOrDirection:
                // The fourth component 1 marks a point, while the spot directions below carry 0.
                return receiver.setLightProperty(property, position.x, position.y, position.z, 1);
            case positionOrDirectionMv:
                return receiver.setLightProperty(property, positionView.x, positionView.y, positionView.z, 1);
            case spotCutoff:
                return receiver.setLightProperty(property, spotCutoff, 0, 0, 0);
            case spotExponent:
                return receiver.setLightProperty(property, 0, 0, 0, 0);
            case spotDirection:
                return receiver.setLightProperty(property, spotDirection.x, spotDirection.y, spotDirection.z, 0);
            case spotDirectionMv:
                return receiver.setLightProperty(property, spotDirectionView.x, spotDirectionView.y, spotDirectionView.z, 0);
            case shininess:
                return receiver.setLightProperty(property, shininess, 0, 0, 0);
            case screenProj:
                // Packs the rectangle as x, y, width, height into the four components.
                return receiver.setLightProperty(property, screenProj.x, screenProj.y, screenProj.width, screenProj.height);
        }
        // Reached only when the switch has no case for the given property.
        throw new IllegalStateException();
    }

    @Override
    public final void updateToView(View view) {
        // The view-space values are computed first because the projection below reads
        // positionView.
        final Mat4x4 mat4x4Tmp1 = view.modelview.getMatrix();
        mat4x4Tmp1.multiply(positionView, position);
        mat4x4Tmp1.transform(spotDirectionView, spotDirection);

        // calculate screen size
        clipped = projectSphereToScreenSpace(screenProj, view, positionView, radius);
    }

    /**
     * Returns true when the light sphere should be skipped: either the perspective projection
     * reports no intersection, or the resulting NDC rectangle lies wholly beyond [-1, 1] on some
     * axis. Example: a rectangle with x = 1.2 lies right of the screen, so the result is true.
     */
    public static final boolean projectSphereToScreenSpace(Rectangle result, View view, Vec3 position, float radius) {
        boolean intersects = view.projection.getPerspective().projectSphereInNDC(result, position, radius);
        boolean bRectOutsideScreen = (result.x > 1f || result.getX2() < -1f || result.y > 1f || result.getY2() < -1f);
        return intersects == false | bRectOutsideScreen;
    }
}
