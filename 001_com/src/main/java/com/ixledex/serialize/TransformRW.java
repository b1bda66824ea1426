/*
 * Converts a Transform to and from tags: a transform tag wrapping optional pos, rot and scl
 * children. On read, parseTag creates the Transform lazily on the first child tag, so get returns
 * null when no pos, rot or scl tag was seen. A rotation may be written in five notations named by
 * its type attribute, and parseRot turns each into a quaternion. writeTransform always writes the
 * quaternion form and writes nothing for an identity transform.
 */
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;

public class TransformRW implements ITagParser<TransformRW.Tag, Enum<?>> {
    /**
     * The indentation shows nesting: pos, rot and scl sit inside transform, and only those
     * children carry values.
     */
    public static enum Tag {
        transform,
            pos,
            rot,
            scl,
        ;

        public static Tag findTag(String name) {
            try {
                return valueOf(name);
            } catch(Throwable e) { }
            return null;
        }
    }

    public static enum RotationType {
        quaternion,
        eulerangles_radian,
        eulerangles_degree,
        axisangle_radian,
        axisangle_degree,
    }

    /**
     * Stays null until the first pos, rot or scl tag arrives.
     */
    private Transform transform;

    @Override
    public Tag getTag(String name) {
        return Tag.findTag(name);
    }

    @Override
    public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
        return new Class [] { Serializer.Attrib.class };
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<TransformRW.Tag, Enum<?>> attributes) {
        // The transform tag itself has no case and does nothing; its children fill the values.
        switch(tag) {
            case pos:
                ensureTransform();
                transform.setPosition(TagUtil.parseVec3(attributes.getAttribValueAsString(Serializer.Attrib.value)));
                break;

            case rot: {
                ensureTransform();
                // The type attribute picks the notation, and parseRot throws if it is missing or
                // not a RotationType name.
                Quat rot = TransformRW.parseRot(attributes.getAttribValueAsString(Serializer.Attrib.value), attributes.getAttribValueAsString(Serializer.Attrib.type));
                transform.setRotation(rot);
                break;
            }

            case scl:
                ensureTransform();
                transform.setScale(TagUtil.parseVec3(attributes.getAttribValueAsString(Serializer.Attrib.value)));
                break;
        }
    }

    private final void ensureTransform() {
        if(transform == null)
            transform = new Transform();
    }

    @Override
    public void parseTagContains(Tag tag, TagContains<Tag, Enum<?>> contains) {
    }

    @Override
    public void parseTagEnd(Tag tag, TagAttributes<Tag, Enum<?>> attributes) {
    }

    @Override
    public void parseEnd() {
    }

    public final Transform get() {
        return transform;
    }

    /**
     * RotationType.valueOf throws IllegalArgumentException for an unknown type and
     * NullPointerException for a null one; the exception passes straight to the caller.
     */
    public static final Quat parseRot(String rotValue, String rotType) {
        Quat rot = null;
        switch(RotationType.valueOf(rotType)) {
            case eulerangles_degree: {
                Vec3 euler = TagUtil.parseVec3(rotValue);
                // The value is read as x, y, z angles; for example, an x of 90 degrees becomes
                // about 1.5708 radians before setAnglesXYZ.
                rot = new Quat().setAnglesXYZ(MathFunc.toRadians(euler.x), MathFunc.toRadians(euler.y), MathFunc.toRadians(euler.z));
                break;
            }
            case eulerangles_radian: {
                Vec3 euler = TagUtil.parseVec3(rotValue);
                rot = new Quat().setAnglesXYZ(euler.x, euler.y, euler.z);
                break;
            }
            case axisangle_degree: {
                Vec4 axisangle = TagUtil.parseVec4(rotValue);
                // The first three components give the axis and w gives the angle.
                Vec3 axis = new Vec3().set(axisangle);
                float angle = MathFunc.toRadians(axisangle.w);
                rot = new Quat().setAxisAngle(axis, angle);
                break;
            }
            case axisangle_radian: {
                Vec4 axisangle = TagUtil.parseVec4(rotValue);
                Vec3 axis = new Vec3().set(axisangle);
                float angle = axisangle.w;
                rot = new Quat().setAxisAngle(axis, angle);
                break;
            }
            case quaternion:
                rot = TagUtil.parseQuat(rotValue);
                break;

            default:
                Log.printf("Type not recognized: %s\n", rotType);
                break;
        }
        return rot;
    }

    public static final void writeTransform(ITagWriter tagWriter, Transform transform) throws IOException {
        // An identity transform produces no transform tag at all, so reading with this class finds
        // no children and get returns null.
        if(!transform.isIdentity()) {
            // pos is reused as scratch space for the scale as well.
            Vec3 pos = new Vec3();
            Quat rot = new Quat();

            tagWriter.writeTag(Tag.transform);
            if(transform.hasPosition()) {
                tagWriter.writeTag(Tag.pos);
                transform.getPosition(pos);
                tagWriter.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeVec3(pos));
                tagWriter.endTag();
            }

            if(transform.hasRotation()) {
                tagWriter.writeTag(Tag.rot);
                // The rotation is always written as a quaternion, so parseRot reads it back
                // through its quaternion case.
                tagWriter.writeTagAttribute(Serializer.Attrib.type, RotationType.quaternion.toString());
                transform.getRotation(rot);
                tagWriter.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeQuat(rot));
                tagWriter.endTag();
            }

            if(transform.hasScale()) {
                tagWriter.writeTag(Tag.scl);
                transform.getScale(pos);
                tagWriter.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeVec3(pos));
                tagWriter.endTag();
            }

            // Closes the outer transform tag; each child tag was already closed by its own endTag.
            tagWriter.endTag();
        }
    }
}
