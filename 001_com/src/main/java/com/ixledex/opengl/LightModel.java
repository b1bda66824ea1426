/*
 * Holds one light's parameters (ambient, diffuse and specular colors, position or direction, spot
 * settings, attenuation coefficients) and estimates how strongly a light reaches a volume.
 * setLightProperties asks an ILight for every property with this model as target, and
 * setLightProperty writes incoming values into the matching arrays. getLightIntensityAt refreshes
 * the fields that way, then combines the attenuation for the distance from the volume to the light
 * with the length of the diffuse color. getLightType reads the fourth position component and the
 * spot cutoff, so it depends on those fields having been filled first.
 */
package com.ixledex.opengl;

import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.visibility.IVolume;

import java.util.Arrays;
import java.util.Objects;

public class LightModel implements ILightModel {
    public final LightAttenuationFunction attenuationFunction;
    public final float[] ambient, diffuse, specular;
    /**
     * Four components; getLightType tests the fourth against 1, so w=1 marks a positioned light
     * and any other value a directional one.
     */
    public final float[] positionOrDirection;
    public float spotCutoff;
    public final float[] spotDirection;
    public float spotExponent;
    /**
     * Three coefficients passed to the attenuation function; not final, and linearAttenuation
     * fills only the first and zeroes the other two.
     */
    public float[] attenuation;

    /**
     * By default attenuation is LightAttenuationFunction.exponential
     */
    public LightModel() {
        this(LightAttenuationFunction.exponential);
    }

    public LightModel(final LightAttenuationFunction attenuationFunction) {
        this.attenuationFunction = attenuationFunction;

        this.ambient = new float[] { 0, 0, 0, 1 };
        this.diffuse = new float[] { 1, 1, 1, 1 };
        this.specular = new float[] { 1, 1, 1, 1 };

        // With w=0 here, a new model classifies as Directional until a position with w=1 is set.
        this.positionOrDirection = new float[] { 0, 0, 1, 0 };

        // 180 is the value getLightType treats as having no spot cone.
        this.spotCutoff = 180;
        this.spotDirection = new float[] { 0, 0, -1, 0 };
        this.spotExponent = 0;

        this.attenuation = new float[] { 1, 0, 0 };
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final LightModel other = (LightModel)obj;
        return Arrays.equals(ambient, other.ambient) && Arrays.equals(diffuse, other.diffuse) && Arrays.equals(specular, other.specular) &&
                Arrays.equals(positionOrDirection, other.positionOrDirection) && spotCutoff == other.spotCutoff && Arrays.equals(spotDirection, other.spotDirection) &&
                spotExponent == other.spotExponent && Arrays.equals(attenuation, other.attenuation) && attenuationFunction == other.attenuationFunction;
    }

    @Override
    public int hashCode() {
        // spotCutoff and spotExponent are left out because == treats 0 and -0 as equal.
        int result = Arrays.hashCode(ambient);
        result = 31 * result + Arrays.hashCode(diffuse);
        result = 31 * result + Arrays.hashCode(specular);
        result = 31 * result + Arrays.hashCode(positionOrDirection);
        result = 31 * result + Arrays.hashCode(spotDirection);
        result = 31 * result + Arrays.hashCode(attenuation);
        result = 31 * result + Objects.hashCode(attenuationFunction);
        return result;
    }

    /**
     * Fills every array with one value instead of restoring the constructor defaults: afterwards w
     * is 1 and the cutoff 180, so getLightType reports Positional, all colors are zero and each
     * attenuation slot holds Float.MAX_VALUE.
     */
    public void reset() {
        Arrays.fill(ambient, 0);
        Arrays.fill(diffuse, 0);
        Arrays.fill(specular, 0);
        Arrays.fill(positionOrDirection, 1);
        spotCutoff = 180;
        Arrays.fill(spotDirection, 1);
        spotExponent = 0;
        Arrays.fill(attenuation, Float.MAX_VALUE);
    }

    public LightType getLightType() {
        // Example: the default position (0,0,1,0) has w=0, so Directional; (2,3,4,1) with cutoff
        // 45 gives Spot, and with cutoff 180 Positional.
        if(positionOrDirection[3] != 1) {
            return LightType.Directional;
        } else if(spotCutoff != 180) {
            return LightType.Spot;
        } else {
            return LightType.Positional;
        }
    }

    @Override
    public int getMaxNumLights() {
        return ShaderUniform.BuiltIn.MAX_NUM_LIGHTS;
    }

    @Override
    public float getLightIntensityAt(final ILight light, final IVolume<?> volume) {
        // Pulls the light's world-space values, not the modelview variants, into this model's
        // fields before they are read below.
        setLightProperties(light, false);

        float attenuation = 1;
        // Directional lights keep attenuation 1, since they have no position to measure a distance
        // from.
        if(getLightType() != LightType.Directional) {
            final Vec3 lightPos = MemoryStack.useVec3();
            final Vec3 closest = MemoryStack.useVec3();
            final float positionX = this.positionOrDirection[0];
            final float positionY = this.positionOrDirection[1];
            final float positionZ = this.positionOrDirection[2];
            lightPos.set(positionX, positionY, positionZ);
            volume.limitInVolume(closest, lightPos); /* The closest point on the volume that is nearest to the light source */
            // Uses the nearest point of the volume rather than its center, so this is the smallest
            // distance from the light to the volume.
            final float distance = closest.distance(lightPos);
            // Both vectors go back to the MemoryStack once the distance is known and must not be
            // used after this.
            MemoryStack.freeVec3(lightPos);
            MemoryStack.freeVec3(closest);

            attenuation = attenuationFunction.getAttenuationAt(distance, this.attenuation);
        }

        // Does not consider the angle between the surface and the light source.
        final float r = this.diffuse[0];
        final float g = this.diffuse[1];
        final float b = this.diffuse[2];
        // Scales the length of the diffuse RGB by the attenuation; for example diffuse (1,1,1)
        // gives sqrt(3) ≈ 1.732, and with attenuation 0.5 about 0.866. Alpha is ignored.
        return attenuation * MathFunc.sqrt(r*r + g*g + b*b);
    }

    @Override
    public boolean setLightProperties(final ILight light, final boolean modelviewMatrix) {
        // Non-short-circuit & makes every property be requested even after one reports false, and
        // the result is true only when all eight do. The flag picks the modelview variants of
        // position and spot direction, and the attenuation property follows the configured
        // function.
        return light.getProperty(this, LightProperty.ambient) &
                light.getProperty(this, LightProperty.diffuse) &
                light.getProperty(this, LightProperty.specular) &
                light.getProperty(this, modelviewMatrix ? LightProperty.positionOrDirectionMv : LightProperty.positionOrDirection) &
                light.getProperty(this, LightProperty.spotCutoff) &
                light.getProperty(this, modelviewMatrix ? LightProperty.spotDirectionMv : LightProperty.spotDirection) &
                light.getProperty(this, LightProperty.spotExponent) &
                light.getProperty(this, attenuationFunction == LightAttenuationFunction.linear ? LightProperty.linearAttenuation : LightProperty.exponentialAttenuation);
    }

    @Override
    public boolean setLightProperty(final LightProperty type, final float v1, final float v2, final float v3, final float v4) {
        switch (type) {
            // Color entries set only RGB, so index 3 (alpha) keeps its value.
            case ambient: setValues(this.ambient, v1, v2, v3); break;
            case diffuse: setValues(this.diffuse, v1, v2, v3); break;
            case specular: setValues(this.specular, v1, v2, v3); break;
            case positionOrDirection:
            // World and modelview variants share one array, and only this case uses v4.
            case positionOrDirectionMv:
                this.positionOrDirection[0] = v1;
                this.positionOrDirection[1] = v2;
                this.positionOrDirection[2] = v3;
                this.positionOrDirection[3] = v4;
                break;
            case spotDirection:
            // Spot direction keeps its fourth component.
            case spotDirectionMv: setValues(this.spotDirection, v1, v2, v3); break;
            case spotCutoff: this.spotCutoff = v1; break;
            case spotExponent: this.spotExponent = v1; break;
            case exponentialAttenuation: setValues(this.attenuation, v1, v2, v3); break;
            // Linear attenuation stores v1 and clears the other two coefficients.
            case linearAttenuation: setValues(this.attenuation, v1, 0, 0); break;
            // Any other LightProperty value throws.
            default: throw new IllegalStateException();
        }
        return true;
    }

    /**
     * Writes only the first three slots, which keeps alpha or w untouched for the callers above.
     */
    private static void setValues(final float[] destValues, final float v1, final float v2, final float v3) {
        destValues[0] = v1;
        destValues[1] = v2;
        destValues[2] = v3;
    }
}
