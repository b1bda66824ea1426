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
     * Enumerated int constants with the values 1 to 7.
     */
    public static final class ComponentKind {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        public static final int FOUR = 4;
        public static final int FIVE = 5;
        public static final int SIX = 6;

        public static final int SEVEN = 7;

        private static final int[] VALUES = new int[]{
                ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN
        };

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
            try {
                return valueOf(id.replace(".", "_"));
            }
            catch (Throwable th) {
                return null;
            }
        }
    }

    public enum Property {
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
    public static class ParseNode {
        public Integer id;
        public String text;

        public StateSetNode stateSet;
        public HashMap<String, String> attributes = new HashMap<>();
        public Array<ParseNode> children = new Array<>();
    }

    /**
     * Geometry node.
     */
    public static final class GeometryNode extends ParseNode {
        public Array<PrimitiveSet> primitiveSets = new Array<>();
        public Array<ParsedValue> vertexAttributes = new Array<>();

        /**
         * Get attribute value as integer.
         */
        public final int getIntAttribute(final String key) {
            return ParserUtils.parseInt(this.attributes.get(key));
        }

        public final double getDoubleAttribute(final String key) {
            return ParserUtils.parseDouble(this.attributes.get(key));
        }

        /**
         * Get current parsed values.
         */
        public final AttributeValue currentValues() {
            final AttributeValue value;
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
     * Node used to hold values.
     */
    public static final class ValueNode extends ParseNode {
        public Object value;
    }

    /**
     * State set node.
     */
    public static final class StateSetNode extends ParseNode {
        public Array<MaterialDef> materials = new Array<>();
        public Array<TextureRef> textures = new Array<>();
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
    public static final class TextureRef {
        public String name;
    }

    /**
     * Mesh primitive-set object.
     */
    public static final class PrimitiveSet {
        public String name;
        public ParsedValue element;
        public int[] indices;
    }

    /**
     * Parsed value object.
     */
    public static final class ParsedValue {
        public int type;
        public Integer offset;
        public Object data;
        public AttributeValue value = new AttributeValue();
    }

    /**
     * Attribute values object.
     */
    public static final class AttributeValue {
        public int kind;
        public String text;
        public Integer count;
        public Integer index;
        public String label;

        AttributeValue() {}
    }

    /**
     * Enumerated int constants with the values 1 to 4.
     */
    public static final class ElementKind {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;

        public static final int FOUR = 4;

        private static final int[] VALUES = new int[]{
                ONE, TWO, THREE, FOUR
        };

        public static int[] values() {
            return VALUES.clone();
        }
    }

}
