/*
 * Holds the data the X3D parser fills while reading tags: a tree of transform nodes, each with an
 * optional transform, shapes, children and interpolator and time-sensor markers. Each shape
 * carries its index and coordinate arrays and an optional material. The enums map tag and
 * attribute names by their exact spelling.
 */
package app.engine;

import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

public final class X3dTypes
{
    /**
     * Empty marker types that the parser only attaches to a TransformNode.
     */
    static final class InterpolatorNode {}
    static final class TimeSensorNode {}

    public static final class TransformNode
    {
        String name;
        /**
         * Stays null until ensureTransform is called, so null means the tag had no transform
         * attributes.
         */
        Transform transform;

        final Array<InterpolatorNode> interpolators = new Array<>();
        final Array<TimeSensorNode> timeSensors = new Array<>();

        public final Array<ShapeData> shapes = new Array<>();
        final Array<TransformNode> children = new Array<>();

        final void ensureTransform()
        {
            if (transform == null)
                transform = new Transform();
        }
    }

    static final class ShapeData
    {
        MaterialStandard material;
        /**
         * True matches the X3D default for normalPerVertex when the attribute is absent.
         */
        boolean perVertexNormals = true;

        /**
         * Triangle index lists from parseFaceIndices, three per triangle. A shape becomes geometry
         * only when coordIndices and points are both set.
         */
        int[] coordIndices = null;
        int[] texCoordIndices = null;
        float[] points = null;
        float[] texCoords = null;

        final void ensureMaterial()
        {
            if (material == null)
                material = new MaterialStandard();
        }
    }

    /**
     * Constant names must match the X3D element names exactly, since fromTagName uses valueOf;
     * "transform" gives null.
     */
    enum TagName
    {
        X3D,
        Scene,
        Group,
        Transform,

        OrientationInterpolator,
        TimeSensor,
        PositionInterpolator,

        Shape,
        Appearance,
        ImageTexture,
        Material,
        IndexedFaceSet,
        Coordinate,
        TextureCoordinate;

        /**
         * Returns the tag for the given name.
         * If the parameter is <code>null</code> or does not match any {@link TagName}, <code>null</code> is returned.
         */
        static TagName fromTagName(String tagName)
        {
            try
            {
                return TagName.valueOf(tagName);
            }
            catch (Throwable ex)
            {
                // can't be found
                return null;
            }
        }
    }

    /**
     * The lower-case constants spell the X3D attribute names as they appear in the file, because
     * attributes are looked up by these names.
     */
    enum AttributeName
    {
        DEF,
        USE,
        center,
        translation,
        rotation,
        scale,
        scaleOrientation,

        key,
        keyValue,
        coordIndex,
        texCoordIndex,
        normalPerVertex,
        point,

        url,
        repeatS,
        repeatT,
        ambientIntensity,
        diffuseColor,
        emissiveColor,
        shininess,
        specularColor,
        transparency,

        cycleInterval,
        loop;
    }
}
