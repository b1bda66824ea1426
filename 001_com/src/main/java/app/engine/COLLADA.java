/*
 * Holds the intermediate data a COLLADA reader fills in: builders that turn whitespace-separated
 * text, which may arrive in several chunks, into float, int, string or jagged int arrays, and
 * plain holders for geometry, effects, materials, controllers, scene nodes, joint bindings and
 * file paths. Primitive groups size their index builder from either per-polygon vertex counts or a
 * polygon or triangle count, multiplied by the number of distinct input offsets. Each builder
 * expects feed calls, then flush, then a getter that checks the array was filled. The enums map
 * element, attribute, semantic and axis names to constants, returning a fallback value for unknown
 * names.
 */
package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2i;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Структуры данных для чтения COLLADA.
 */
class COLLADA {
    
    // считываем текстовые массивы
    abstract static class ArrayBuilder {
        /**
         * Next slot that parseValue writes; getResult compares it with length to detect an array
         * that was only partly filled.
         */
        protected int pos = 0;
        protected final Object data;
        /**
         * Keeps the last token of a chunk that did not end in whitespace, because the next chunk
         * may continue the same number.
         */
        private String previousToken; // фикс рядов строк где могут быть разбиты токены
        
        /**
         * Number of values expected; the matrix builder resets it for each row to the current
         * row's capacity.
         */
        int length; // ожидаемая длина
        
        ArrayBuilder(final int length, final Object data) {
            this.length = length;
            this.data = data;
        }
        
        void startRow() {}
        
        /**
         * Splits text on whitespace and parses each complete token, prepending any held piece
         * first; for example feed("1.5 2.") parses 1.5 and holds "2.", then feed("25 3") parses
         * 2.25 and holds "3" until the next feed or flush.
         */
        final void feed(final String value) {
            String t = value;
            if (previousToken != null) {
                t = previousToken + t;
                previousToken = null;
            }

            StringTokenizer stringTokenizer = new StringTokenizer(t);
            while(stringTokenizer.hasMoreElements()) {
                final String token = stringTokenizer.nextToken();
                // Only the final token can be cut off, and only when the chunk's last character is
                // not whitespace; otherwise it is parsed at once.
                if (!stringTokenizer.hasMoreElements() && 
                        !" \t\n\r\f".contains(Character.toString(t.charAt(t.length() - 1)))) {
                    previousToken = token;
                } else {
                    parseValue(token);
                }
            }
        }
        
        /**
         * Subclasses store the value at pos and advance it; in the fixed-size builders, one value
         * too many makes the array store throw ArrayIndexOutOfBoundsException.
         */
        abstract void parseValue(final String value);
        
        /**
         * Дописывает оставшийся разбитый токен.
         */
        void flush() {
            // A trailing newline makes the held token end in whitespace, so feed parses it; with
            // nothing held the tokenizer yields no tokens and nothing changes.
            feed("\n");
        }

        /**
         * Возвращает массив; бросает исключение, если он заполнен не полностью.
         * @return массив данных
         */
        protected Object getResult() {
            // Only a short array is rejected here, because surplus values already failed in
            // parseValue.
            if (length > pos) {
                throw new RuntimeException("Uncomplete array");
            }
            return data;
        }
        
    }
    
    static final class FloatArrayBuilder extends ArrayBuilder {
        
        FloatArrayBuilder(final int length) {
            super(length, new float[length]);
        }
        
        @Override
        final void parseValue(final String value) {
            ((float[])data)[pos++] = ParserUtils.parseFloat(value);
        }

        final float[] getFloats() {
            return (float[])getResult();
        }
    }
    
    static final class StringArrayBuilder extends ArrayBuilder {
        
        StringArrayBuilder(final int length) {
            super(length, new String[length]);
        }
        
        @Override
        final void parseValue(final String value) {
            ((String[])data)[pos++] = new String(value);
        }

        final String[] getStrings() {
            return (String[])getResult();
        }
    }
    
    static final class IntArrayBuilder extends ArrayBuilder {
        
        IntArrayBuilder(final int length) {
            super(length, new int[length]);
        }
        
        @Override
        final void parseValue(final String value) {
            ((int[])data)[pos++] = ParserUtils.parseInt(value);
        }

        final int[] getInts() {
            return (int[])getResult();
        }
    }
    
    // массив строк int[length][], длина каждой строки растёт по мере чтения
    static final class IntMatrixArrayBuilder extends ArrayBuilder {
        /**
         * Number of distinct input offsets, i.e. ints per vertex; also the step by which a full
         * row grows.
         */
        private int rowWidth;
        /**
         * Index of the row being filled; flush advances it, so the order per polygon is startRow,
         * feed, flush.
         */
        private int row = 0; // текущая строка
        
        IntMatrixArrayBuilder(final int length, final int rowWidth) {
            super(length, new int[length][]);
            this.rowWidth = rowWidth;
        }
        
        @Override
        final void startRow() {
            super.startRow();
            
            final int[][] matrix = (int[][])data;
            final int width;
            // The first row starts with room for three vertices; later rows start with the width
            // the previous row ended with, e.g. rowWidth 2 gives 6 slots, and if that row closed
            // at 8 the next starts at 8.
            if (row == 0) {
                width = rowWidth * 3;
            } else {
                width = matrix[row - 1].length;
            }
            matrix[row] = new int[width];
            // pos and length become per-row, so the inherited length no longer holds the row
            // count.
            pos = 0;
            length = width;
        }
        
        @Override
        final void parseValue(final String value) {
            try {
                final int[][] matrix = (int[][])data;
                final int p = pos++;
                // When the row is full it grows by rowWidth: with rowWidth 2 and 6 slots, the
                // seventh value (p = 6) copies six ints into an 8-slot row.
                if (p >= length) {
                    // места больше не хватает
                    final int[] copy = new int[length + rowWidth];
                    System.arraycopy(matrix[row], 0, copy, 0, p);
                    matrix[row] = copy;
                    length = copy.length;
                }
                matrix[row][p] = ParserUtils.parseInt(value);
            } catch(RuntimeException ex) {
                // The stack trace is printed and the same exception rethrown, so the caller still
                // sees the parse failure.
                ex.printStackTrace();
                throw ex;
            }
        }

        @Override
        protected final Object getResult() {
            int[][] matrix = (int[][])data;
            // The matrix counts as complete only after flush has closed every one of its count
            // rows.
            if (row != matrix.length) {
                throw new RuntimeException("Uncomplete array");
            }
            return matrix;
        }
        
        // строка уже набита, и её можно "закрыть"
        @Override
        final void flush() {
            // The inherited flush first writes any held token into the current row, so the
            // trimming below sees the final pos.
            super.flush();
            
            final int[][] matrix = (int[][])data;
            
            // A row with spare capacity is cut to the values read, e.g. 6 slots holding 4 ints
            // become a 4-int row.
            if (pos != length) {
                // обрезаем строку до фактической длины
                final int[] copy = new int[pos];
                System.arraycopy(matrix[row], 0, copy, 0, copy.length);
                matrix[row] = copy;
                pos = copy.length;
                length = copy.length;
            }
            if (pos != length) {
                throw new RuntimeException("Uncomplete array");
            } 
            
            // переезжаем на новую строку
            row++;
        }
        
        final int[][] getRows() {
            return (int[][])getResult();
        }
    }
    
    
    abstract static class PrimitiveGroup {
        String material;
        int count;
        final Array<InputSemantic> inputs = new Array<>();
        
        ArrayBuilder data;  // собранные индексы
        IntArrayBuilder indices; // число вершин в каждом полигоне
        
        // проверка данных
        boolean hasData() {
            // A group has data only once build created a builder that expects at least one value.
            return data !=  null && data.length > 0;
        }
        
        // смотрим на все offset, чтобы понять сколько может быть уникальных
        final int countUniqueVertices() {
            // Inputs sharing an offset read the same index slot, so only distinct offsets count:
            // VERTEX at 0 and NORMAL and TEXCOORD both at 1 give 2 ints per vertex.
            HashSet<Integer> posIds = new HashSet<>();
            for(final InputSemantic dInputs: inputs) {
                posIds.add(dInputs.offset);
            }
            return posIds.size();
        }
        
        abstract void build();
    }
    
    
    // размер данных считается по сумме длин полигонов
    static final class PrimitiveSet extends PrimitiveGroup {

        @Override
        final void build() {             
            // The early return lets build be called again without discarding a builder that is
            // already filling; indices must be complete first, or getInts throws.
            if (data != null) return; // уже создано

            if (indices != null) {
                final int length;
                {
                    int o = 0;
                    int[] t = indices.getInts();
                    for(int i=0; i<t.length; i++) {
                        o += t[i];
                    }
                    // Total indices are vertex counts summed times ints per vertex: counts [3, 4]
                    // with 2 offsets give 7 × 2 = 14.
                    length = o * countUniqueVertices();
                }
                data = new IntArrayBuilder(length);
            }
        }

        @Override
        final boolean hasData() {
            return indices != null && super.hasData();
        }
    }
    
    // то же для списка с vcount
    static final class PolyList extends PrimitiveGroup {

        @Override
        final void build() {
            if (data != null) return;

            if (indices != null) {
                int sum = 0;
                final int[] counts = indices.getInts();
                for (int i=0; i<counts.length; i++) {
                    sum += counts[i];
                }
                // Sized the same way as PrimitiveSet: the sum of the per-polygon counts times the
                // distinct offsets.
                data = new IntArrayBuilder(sum * countUniqueVertices());
            }
        }

        @Override
        final boolean hasData() {
            return indices != null && super.hasData();
        }
    }
    
    // треугольники: по три вершины на каждый
    static final class TriangleSet extends PrimitiveGroup {

        @Override
        final void build() {
            if (data != null) return;

            // Each triangle has three vertices: count 2 with 2 distinct offsets gives 2 × 3 × 2 =
            // 12 ints; a zero count leaves data null, so hasData stays false.
            final int length = count * 3 * countUniqueVertices();
            if (length > 0) {
                data = new IntArrayBuilder(length);
            }
        }
    }
    
    // полигоны разной длины, каждый — своя строка
    static final class PolygonSet extends PrimitiveGroup {
        
        @Override
        final void build() {
            if (data != null) return;
            
            if (count > 0) {
                // One jagged row per polygon, so rows of different length fit; each row starts
                // sized for a triangle and grows as needed.
                data = new IntMatrixArrayBuilder(count, countUniqueVertices());
            }
        }
    }
    
    static final class Polygon {}
    
    static final class PrimitiveData {
        int offset;
        int count;
        
        final Array<Polygon> polygons = new Array<>();
        
    }
    
    /**
     * Входные данные для канала анимации.
     */
    static final class AnimationSampler {
        String id;
        InputSemantic input;
        InputSemantic output;
    }
    
    /**
     * Общие списки источников, сэмплеров и файлов.
     */
    static final class Library {
        final Array<SourceRef> sources = new Array<>();
        
        final Array<AnimationSampler> samplers = new Array<>();
        final Array<FileUri> files = new Array<>();
    }

    /**
     * Вход с семантикой, ссылкой на source, offset и set.
     */
    static final class InputSemantic {

        /**
         * Starts as UNKNOWN, the same value InputType.parse returns for names it does not know.
         */
        InputType semantic = InputType.UNKNOWN;
        String sourceRef;
        int offset;
        int set;
    }
    
    /**
     * Данные геометрии.
     */
    static final class MeshData {

        String id;
        String name;

        final Array<SourceRef> sources = new Array<>();
        InputSet vertexSet;
        final Array<PrimitiveGroup> primitives = new Array<>();
        Mesh mesh = null;
        
        HashMap<Integer, String> indexNames = new HashMap<>();
        boolean triangulated; 
    }

    static final class TextureBinding {
        String id;
        String texture;
        String texcoord;
    }

    static final class Effect {
        String id;
        String name;
        String technique;
        String diffuseTexture;
        String diffuseTexcoord;
        String bumpTexture;
        String specularTexture;
        Color4 transparent;
        Integer opaqueMode;
        Float transparency;
        final MaterialStandard material = new MaterialStandard();
        final Array<TextureBinding> textures = new Array<>();

        Effect() {
            // Null marks a value the effect did not give; both opacity getters then use 1 for it.
            opaqueMode = null;
            transparent = null;
            transparency = null;
        }

        // transparency, умноженная на альфу цвета transparent
        final float getAlphaOpacity() {
            // Starts from 1, multiplies by transparency when given and by the alpha of transparent
            // when given: transparency 0.5 and alpha 0.8 give 0.4.
            float value = 1.0f;
            if (transparency != null) {
                value = 1.0f * transparency;
            }
            if (transparent != null) {
                value *= transparent.a;
            }
            return value;
        }

        // transparency, умноженная на среднее RGB цвета transparent
        final float getRgbOpacity() {
            // Same as getAlphaOpacity but uses the mean of RGB: transparency 0.5 and colour (1,
            // 0.5, 0) give 0.5 × 0.5 = 0.25.
            float value = 1.0f;
            if (transparency != null) {
                value = 1.0f * transparency;
            }
            if (transparent != null) {
                value *= (transparent.r + transparent.g + transparent.b) / 3.0f;
            }
            return value;
        }
    }

    static final class MaterialData {
        String id;
        String name;
        String effectUrl;
        MaterialStandard material;
    }


    enum ElementType2 {
        // core
        COLLADA, asset, contributor, authoring_tool,
        library_images, image, library_animations, animation, sampler, channel,
        library_materials, material, instance_effect, library_effects,
        effect, profile_COMMON, newparam, surface, sampler2D, technique,
        phong, blinn, lambert, emission, ambient, diffuse, specular,
        shininess, transparent, transparency, extra, bump,
        library_geometries, geometry, mesh, technique_common, accessor, param,
        vertices, polylist, input, vcount, p, v, triangles, polygons,
        // controllers:
        library_controllers, controller, morph, targets, skin,
        IDREF_array, Name_array, bind_shape_matrix, joints, vertex_weights,
        library_nodes, library_visual_scenes, visual_scene, node,
        translate, rotate, scale, matrix,
        instance_node, instance_geometry, bind_material, instance_material, bind_vertex_input,
        instance_controller, texture, source, init_from,
        Float, color, float_array;
        
        static ElementType2 parse(final String value) {
            try {
                // valueOf needs the exact constant name and throws for any other; "float" cannot
                // be a constant name, so it maps to Float, and other unknown names give null.
                return ElementType2.valueOf(value);
            } catch (Throwable ex) {
                // valueOf бросает, если такого элемента нет
                if (value.equals("float")) return Float;
            }
            return null;
        }
        
    }
    
    // состояние текущего элемента
    static final class ElementState {
        final ElementType2 elementType;
        int depth = 0; 
        FloatArrayBuilder floatBuilder;
        
        StringArrayBuilder stringBuilder;
        
        ElementState(final ElementType2 elementType) {
            this.elementType = elementType;
        }
    }
    
    static enum AttributeName {id, name, type, url, material, count, stride, 
        sid,
        semantic, source, offset, set,
        input_semantic, input_set,
        texture,
        texcoord,
        symbol, target, version, opaque}
    
    

    // ссылка на source и его данные
    static final class SourceRef {
        String sourceId;
        ElementState state;
        PrimitiveData data;
        
        final boolean isReady() {
            // Needs both the state and the data, with offset and count both non-zero, so an offset
            // of 0 counts as not set.
            return state != null &&  (data != null && data.offset != 0 && data.count != 0);
        }
    }
    
    static final class Vertices {
        String id;
        final Array<SourceRef> inputs = new Array<>(); 
        final Array<InputSemantic> params = new Array<>();
    }
    
    static final class InputPair {
        final SourceRef first;
        final SourceRef second;
        
        InputPair(final SourceRef first, final SourceRef second) {
            this.first = first;
            this.second = second;
        }
    }
    
    static final class SkinData2 {
        String id;
        final Array<SourceRef> inputs = new Array<>(); 
        FloatArrayBuilder weightValues;
        final Array<InputSemantic> vertexInputs = new Array<>();
        
        PolyList primitives; 
    }
    
    static final class ControllerData {
        String id;
        SkinData2 skin;
        Vertices vertices;
        
        final boolean hasSkin() {
            // A skin counts only once its primitives list exists, not merely the skin object.
            return skin != null && skin.primitives != null;
        }
        
        final boolean hasVertices() {
            return vertices != null;
        }
    }

    enum InputType {
        POSITION,
        VERTEX,
        TEXCOORD, NORMAL,
        COLOR,
        // controller
        JOINT, WEIGHT, INV_BIND_MATRIX, 
        // animation
        INPUT, OUTPUT, INTERPOLATION, MORPH_TARGET, MORPH_WEIGHT,
        UNKNOWN;
        
        
        
        static InputType parse(final String value) {
            try {
                // Any name that is not an exact constant becomes UNKNOWN instead of throwing.
                return valueOf(value);
            } catch (Throwable ex) {}
            
            return UNKNOWN;
        }
    }

    static final class InputSet {
        String id;
        final Array<InputSemantic> inputs = new Array<>();;
    }
    
    
    private int[] matrixIndices;
    private int jointOffset;
    private int weightOffset;
    private int jointCount;
    private int weightCount;
    private int vertexCount;
    private int vertexOffset;
    private int vertexStride;
    
    /**
     * Rejects more indices than IxleDex.MAX_NUM_HW_MATRICES.
     */
    private COLLADA(final int[] matrixIndices) {
        if (matrixIndices.length > IxleDex.MAX_NUM_HW_MATRICES) {
            throw new IllegalArgumentException(matrixIndices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
        }
    }
    
    
    static final class Param {
        String name;
        int  index;
    }
    
    static final class Accessor {
        String name;
        String target;
        final Array<Param> params = new Array<>();
    }
    
    static final class Technique {
        String name;
        final Array<Accessor> accessors = new Array<>();
        
        final Accessor lastAccessor() {
            // Returns the most recent accessor; the list must not be empty.
            return accessors.get(accessors.size() - 1);
        }
    }
    
    static final class Annotation {
        String value;
    }

    static final class Node {
        String id;
        String name;
        String sid;
        
        // тип узла, например JOINT
        String type;

        /**
         * Set before addValue: each value is tagged with the target current at the moment it is
         * added.
         */
        String pendingTarget = null; // target для следующих значений
        final Array<InputValues> values = new Array<>();
        
        Annotation annotation;
        
        final Array<Node> children = new Array<>();
        
        final InputValues findValue(final String id) {
            // Returns the first value whose id equals the given one, or null; the argument must
            // not be null.
            for (final InputValues v: values) {
                if (id.equals(v.id)) return v;
            }
            return null;
        }
        
        final Technique lastTechnique() {
            // Returns the most recently added technique; the list must not be empty.
            return techniques.get(techniques.size() - 1);
        }
        
        final void addValue(final int type, final float[] values) {
            // Stores the type argument as the value's index and tags it with pendingTarget.
            this.values.add(new InputValues(type, values, pendingTarget));
        }
        
        final Array<Technique> techniques = new Array<>();
        Technique technique;
        
        final boolean hasAnnotation() {
            return annotation != null;
        }
        
        final boolean hasTechniques() {
            return !techniques.isEmpty();
        }
        
        final boolean isJoint() {
            // The match is exact and case-sensitive; a node without a type is not a joint.
            return type != null && type.equals("JOINT");
        }
        
        // два поля, одно из них имя
        final String getText(final ElementType2 valueType)  {
            // IDREF_array reads id; Float and every other type read name.
            switch(valueType) {
                case IDREF_array: 
                    return id;
                    
                case Float: 
                default: return name;
            }
        }
        
        // если основного нет, берём другое
        final String getTextFallback(final ElementType2 valueType) {
            switch(valueType) {
                case IDREF_array: 
                    // Same choice as getText, but a null primary field falls back to the other
                    // one.
                    if (id != null) return id;
                    return name;
                case Float: 
                default: 
                    if (name != null) return name;
                    return id; // берем тогда ид
                   
            }
        }
        
        final String getAnyText(final ElementType2 valueType) {
            // For a node with name null and id "hip", getAnyText(Float) gets null from getText,
            // then "hip" from the fallback.
            String name = getText(valueType);
            if (name == null) return getTextFallback(valueType);
            return name;
        }
        
        final String getSidOrId() {
            return sid == null ? id : sid;
        }
    }
    
    static enum AxisType {
        ALL, X, Y, Z, ANGLE, UNKNOW;
        
        static AxisType parse(final String value) {
            // A missing axis means all axes; an unknown name gives UNKNOW.
            if (value == null) return ALL;
            try {
                return AxisType.valueOf(value);
            } catch (Throwable ex) {}
            return UNKNOW;
        }
    }
    
    // привязка имён джоинтов к движению
    static final class JointBinding {
        
        final JointMotion motion;
        final int jointCount;
        private String[] jointNames;
        final Transform[] restPose;
        
        final KeyFrame<Transform>[] frames;
        final ElementType2 elementType;
        
        JointBinding(final JointMotion motion, final String[] jointNames, final ElementType2 elementType) {
            this.elementType = elementType;
            this.motion = motion;
            this.jointNames = jointNames;
            // The joint count is fixed by the names given; restPose and frames get one null slot
            // per joint.
            this.jointCount = jointNames.length;
            this.restPose = new Transform[jointCount];
            this.frames = new KeyFrame[jointCount];
        }
        
        final int indexOfJoint(final String jointId) {
            for (int i=0; i<jointNames.length; i++) {
                // Linear search that returns the first index whose name equals jointId, or -1 if
                // none does.
                if (jointNames[i].equals(jointId)) return i;
            }
            return -1;
        }
    }

    
    // путь к файлу
    static final class FileUri {
        String name;
        String uri;

        // часть пути до последнего "/"
        final String getDirectory() {
            // "textures/wood.png" gives "textures"; a URI without "/" gives null.
            final int slash = uri.lastIndexOf("/");
            if (slash >= 0) {
                return uri.substring(0, slash);
            }
            return null;
        }
        
        final String getFileName() {
            final int slash = uri.lastIndexOf("/");
            final int dot = uri.lastIndexOf(".");
            
            String fileName = null;
            if (slash >= 0) {
                // "textures/wood.png" gives "wood"; a dot before the last "/" is ignored, and a
                // URI without "/" gives null even when it has a file name.
                if (dot > slash) {
                    fileName = uri.substring(slash + 1, dot);
                } else {
                    fileName = uri.substring(slash + 1);
                }
            }
            return fileName;
        }
        
        final String getExtension() {
            final int dot = uri.lastIndexOf(".");
            String extension = null;
            // "wood.png" gives "png"; a URI without a dot gives null.
            if (dot >= 0) {
                extension = uri.substring(dot + 1);
            }
            return extension;
        }
    }
    
    
    static final class NamedRef {
        String id, name;
    }
    
    /**
     * Значение по определенному индексу.
     */
    static final class InputValues {
        final int index;
        final float[] values;
        final String id;
        
        InputValues(final int type, final float[] values, final String id) {
            // The type argument is stored as index, and id holds the target the value belongs to.
            this.index = type;
            this.values = values;
            this.id = id;
        }
    }
}
