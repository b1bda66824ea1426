/*
 * Plain data types that an OSGJS parse fills. Tag and Attribute name the JSON keys the parser
 * recognises, Node and its subclasses form the scene tree, and the remaining classes carry
 * geometry arrays, primitive sets, materials and textures. ArrayType and ArrayUsage are tables of
 * int codes rather than enums. A Node keeps its raw attribute text in a string map, and
 * GeometryNode turns those strings into numbers only when asked. The private constructor means the
 * outer class is never instantiated and serves only as a namespace.
 */
package com.ixledex.model.reader.osgjs;

import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.util.Array;

import java.util.HashMap;

public class OsgjsStruct {

    /*-------------------------------------------
        Private constructor
     -------------------------------------------*/
    private OsgjsStruct() {}

    /**
     * Element types of the typed arrays, in the order of their tags.
     */
    public static final class ArrayType {
        public static final int Int8 = 1;
        public static final int Int16 = 2;
        public static final int Int32 = 3;
        public static final int Uint8 = 4;
        public static final int Uint16 = 5;
        public static final int Uint32 = 6;

        public static final int Float32 = 7;

        /**
         * The codes are numbered from 1 in tag order, so Int8Array maps to 1 and Float32Array maps
         * to 7.
         */
        private static final int[] VALUES = new int[]{
                Int8, Int16, Int32, Uint8, Uint16, Uint32, Float32
        };

        /**
         * Returns a copy, so callers cannot change the shared table.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Supported OSGJS tags.
     */
    public enum Tag {
        /*-------------------------------------------
            ROOT
         -------------------------------------------*/
        osg_Node,
        Children,

        /*-------------------------------------------
            MATRIX TRANSFORM
         -------------------------------------------*/
        osg_MatrixTransform,

        /*-------------------------------------------
            GEOMETRY
         -------------------------------------------*/
        osg_Geometry,
        PrimitiveSetList,
        DrawElementsUByte,
        DrawElementsUShort,
        DrawElementsUInt,
        Indices,
        Array,
        Int8Array,
        Int16Array,
        Int32Array,
        Uint8Array,
        Uint16Array,
        Uint32Array,
        Float32Array,
        VertexAttributeList,
        TexCoord0,
        TexCoord1,
        Vertex,

        /*-------------------------------------------
            MATERIAL
         -------------------------------------------*/
        StateSet,
        osg_StateSet,
        AttributeList,
        osg_Material,

        /*-------------------------------------------
            TEXTURE
         -------------------------------------------*/
        TextureAttributeList,
        osg_Texture,

        /*-------------------------------------------
            Extras
         -------------------------------------------*/
        UserDataContainer,
        Values;

        /* Maps a tag name to its constant, or null if it is unknown */
        public static Tag fromName(final String id) {
            // Dots in the name become underscores, so "osg.Geometry" resolves to osg_Geometry. Any
            // failure, such as an unknown name or a null id, is caught and reported as null, and
            // callers must treat null as a tag to ignore.
            try {
                return valueOf(id.replace(".", "_"));
            }
            catch (Throwable th) {
                return null;
            }
        }
    }

    public enum Attribute {
        UniqueID,
        Name,
        Value,
        Ambient,
        Diffuse,
        Emission,
        Shininess,
        Specular,
        Matrix,
        Mode,
        File,
        Size,
        Offset,
        Encoding,
        Elements,
        ItemSize,
        Type;
    }

    /**
     * Common parser node.
     */
    public static class Node {
        public Integer id;
        public String text;

        public StateSet stateSet;
        /**
         * Holds attribute values as raw strings, keyed by name, so any attribute can be stored
         * before its type is known.
         */
        public HashMap<String, String> attributes = new HashMap<>();
        public Array<Node> children = new Array<>();
    }

    /**
     * Geometry node.
     */
    public static final class GeometryNode extends Node {
        /**
         * Primitive sets and vertex attributes are filled in parse order, and currentValues relies
         * on that order to find the array being read.
         */
        public Array<PrimitiveSet> primitiveSets = new Array<>();
        public Array<ArrayAttribute> vertexAttributes = new Array<>();

        /**
         * Get attribute value as integer.
         */
        public final int getIntAttribute(final String key) {
            // Converts the stored string on each call through ParserUtils, so a missing key passes
            // null to the parser.
            return ParserUtils.parseInt(this.attributes.get(key));
        }

        public final double getDoubleAttribute(final String key) {
            return ParserUtils.parseDouble(this.attributes.get(key));
        }

        /**
         * Get current parsed values.
         */
        public final TypedArray currentValues() {
            // Picks the array most recently opened. Any vertex attribute takes precedence, and a
            // primitive set's element is used only while the vertex attribute list is still empty.
            // Either chosen list must contain at least one entry, because the last index is read
            // directly.
            final TypedArray value;
            if (!this.vertexAttributes.isEmpty()) {
                value = this.vertexAttributes.get(this.vertexAttributes.size() - 1).value;
            }
            else {
                value = this.primitiveSets.get(this.primitiveSets.size() - 1).element.value;
            }
            return value;
        }
    }

    /**
     * Matrix transform node; its value holds the matrix.
     */
    public static final class MatrixTransformNode extends Node {
        public Object value;
    }

    /**
     * State set node.
     */
    public static final class StateSet extends Node {
        public Array<MaterialDef> materials = new Array<>();
        public Array<TextureDef> textures = new Array<>();
        public MaterialStandard material;
    }

    /**
     * Mesh material definition object.
     */
    public static final class MaterialDef {
        public String name;
        public Color4 ambient;
        public Color4 diffuse;
        public Color4 emission;
        public Float shininess;
        public Color4 specular;
    }

    /**
     * Mesh texture reference object.
     */
    public static final class TextureDef {
        public String name;
    }

    /**
     * Mesh primitive-set object.
     */
    public static final class PrimitiveSet {
        public String name;
        public ArrayAttribute element;
        public int[] indices;
    }

    /**
     * Parsed value object.
     */
    public static final class ArrayAttribute {
        public int type;
        public Integer offset;
        public Object data;
        /**
         * Created together with the attribute, so value can be filled in during parsing without a
         * null check.
         */
        public TypedArray value = new TypedArray();
    }

    /**
     * Attribute values object.
     */
    public static final class TypedArray {
        public int kind;
        public String text;
        public Integer count;
        public Integer index;
        public String label;

        /**
         * Package-private, so TypedArray instances are created only inside this package, for
         * example by ArrayAttribute.
         */
        TypedArray() {}
    }

    /**
     * What an array attribute holds.
     */
    public static final class ArrayUsage {
        public static final int Indices = 1;
        public static final int TexCoord0 = 2;
        public static final int TexCoord1 = 3;

        public static final int Vertex = 4;

        /**
         * Usage codes start at 1 and follow the order Indices, TexCoord0, TexCoord1, Vertex.
         */
        private static final int[] VALUES = new int[]{
                Indices, TexCoord0, TexCoord1, Vertex
        };

        public static int[] values() {
            return VALUES.clone();
        }
    }

}
