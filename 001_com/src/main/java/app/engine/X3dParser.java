/*
 * Builds a tree of transform nodes and shapes from X3D tag callbacks, then turns that tree into
 * meshes. On each opening tag, Transform and Group push a TransformNode onto transformStack, under
 * the current top or into roots, and parseTagEnd pops it. A Shape tag starts currentShape, and the
 * Appearance, ImageTexture, Material, IndexedFaceSet, Coordinate and TextureCoordinate tags after
 * it fill that shape, so they rely on a Shape tag coming first. After parsing, buildMesh turns a
 * root node into a Mesh hierarchy with triangulated geometry, and pruneMeshes collapses meshes
 * that hold no geometry.
 */
package app.engine;

import app.engine.X3dTypes.AttributeName;
import app.engine.X3dTypes.InterpolatorNode;
import app.engine.X3dTypes.ShapeData;
import app.engine.X3dTypes.TagName;
import app.engine.X3dTypes.TimeSensorNode;
import app.engine.X3dTypes.TransformNode;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.TagUtil;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.util.StringTokenizer;

public final class X3dParser implements ITagParser
{

    private final ModelReaderSettings settings;
    private final AssetManager assets;

    /**
     * Open Transform and Group nodes, innermost on top. Each push in parseTag is matched by a pop
     * in parseTagEnd.
     */
    private final Array<TransformNode> transformStack = new Array<>();
    /**
     * Nodes opened while the stack was empty.
     */
    public final Array<TransformNode> roots = new Array<>();
    /**
     * Shapes met outside any transform. buildMesh walks only a TransformNode's shapes, so these
     * never become meshes in this class.
     */
    public final Array<ShapeData> shapes = new Array<>();

    /**
     * The shape that the following tags fill. It is never cleared when a Shape ends, only replaced
     * by the next Shape.
     */
    private ShapeData currentShape = null;

    /**
     * These counters number the generated names for groups, meshes and materials. They are shared
     * by every buildMesh and pruneMeshes call on this instance, so names stay distinct across
     * roots.
     */
    private int groupCount = 0;
    private int meshCount = 0;
    private int materialCount = 0;


    // constructors                                                                                                               ======

    public X3dParser(ModelReaderSettings settings, AssetManager assets)
    {
        this.settings = settings;
        this.assets = assets;
    }


    // properties                                                                                                                   ======

    @Override
    public final Class[] getAttributeClasses()
    {
        // Names the enum whose constants spell the attributes read in parseTag.
        return new Class[]{ AttributeName.class };
    }

    private final TransformNode currentTransform()
    {
        // Most callers check that the stack is not empty first; the TimeSensor case instead relies
        // on its parent tag being a Transform.
        return transformStack.peek();
    }


    // parse                                                                                                                      ======

    private static int[] parseFaceIndices(String data)
    {
        // Splits on whitespace and commas, and countTokens sizes the array before any token is
        // read.
        final StringTokenizer st = new StringTokenizer(data, " ,\t\n\r\f");
        final int[] indices = new int[st.countTokens()];
        int count = 0;
        while (st.hasMoreElements())
            indices[count++] = ParserUtils.parseInt(st.nextToken());
        final Array<Integer> intlist = new Array<>();
        int pos1 = 0, pos2 = 0;
        // X3D ends each polygon with -1, and each polygon of n indices is fan-triangulated around
        // its first index into n-2 triangles. For example, "0 1 2 3 -1 4 5 6" gives 0,1,2 then
        // 0,2,3 then 4,5,6.
        while (pos1 < indices.length)
        {
            for (pos2 = pos1; pos2 < indices.length; pos2++)
                if (indices[pos2] == -1)
                    break;
            // A polygon with fewer than three indices adds nothing, and a last polygon without a
            // closing -1 ends at the array end.
            final int count1 = pos2 - pos1;
            for (int a = 0; a < count1 - 2; a++)
            {
                intlist.add(indices[pos1]);
                intlist.add(indices[pos1 + a + 1]);
                intlist.add(indices[pos1 + a + 2]);
            }
            // Skips the -1 so the next polygon starts after it.
            pos1 = pos2 + 1;
        }
        final int[] triangles = new int[intlist.size()];
        for (int a = 0; a < intlist.size(); a++)
            triangles[a] = intlist.get(a);
        return triangles;
    }

    private static float[] parseFloats(String data)
    {
        // Uses the same separators as parseFaceIndices, so "1,2 3" gives three floats.
        final StringTokenizer st = new StringTokenizer(data, " ,\t\n\r\f");
        final float[] f = new float[st.countTokens()];
        int k = 0;
        while (st.hasMoreElements())
            f[k++] = ParserUtils.parseFloat(st.nextToken());
        return f;
    }

    /**
     * Recursively turns tnode and its descendants into meshes. A mesh is added to collection only
     * if it has geometry or kept children, so branches without geometry leave nothing behind.
     */
    public final void buildMesh(Model model, Array<Mesh> collection, TransformNode tnode)
    {
        final Mesh mesh = new Mesh();
        if (tnode.transform != null)
            mesh.transform(tnode.transform);
        mesh.name = tnode.name;
        // geometries
        for (ShapeData shape : tnode.shapes)
        {
            // Geometry needs both coordIndex and Coordinate points. Without them, a material the
            // shape may have releases its asset references and is not added to the model.
            final boolean hasVertexData = (shape.coordIndices != null && shape.points != null);
            if (!hasVertexData)
            {
                if (shape.material != null)
                    shape.material.unreferenceAssets();
                continue;
            }
            int materialIndex = -1;
            if (shape.material != null)
            {
                if (shape.material.getName() == null)
                    shape.material.setName("material-" + (materialCount++));
                // The index is the material count before the add, so it points at the entry
                // appended next.
                materialIndex = model.getNumMaterials();
                model.addMaterial(shape.material);
            }
            LightingMode lighting = settings.lighting;
            // Under Default lighting each shape picks its own mode. Per-vertex normals give
            // SmoothAngle with a positive smooth angle and PerVertex otherwise, while
            // normalPerVertex false gives PerFace.
            if (settings.lighting == LightingMode.Default)
                if (shape.perVertexNormals)
                    if (settings.lightingSmoothAngle > 0)
                        lighting = LightingMode.SmoothAngle;
                    else
                        lighting = LightingMode.PerVertex;
                else
                    lighting = LightingMode.PerFace;
            final VertexData vertices = new VertexData();
            vertices.positions = new Vec3Array(shape.points);
            if (shape.texCoords != null)
                vertices.texCoords = new Vec2Array(shape.texCoords);
            final GeometryIndexed geometry = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
            // Every face of the shape gets materialIndex, which stays -1 when the shape has no
            // material.
            geometry.setFaces(shape.coordIndices, shape.texCoordIndices, null, null, materialIndex);
            mesh.getGeometries().addAll(geometry.buildGeometry(vertices, false));
        }
        // childs
        for (TransformNode child : tnode.children)
            buildMesh(model, mesh.getChilds(), child);
        // add mesh
        if (mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0)
        {
            // Children are built and named before their parent, so unnamed kept meshes are
            // numbered in completion order, innermost first.
            if (mesh.name == null)
                mesh.name = "mesh-" + (meshCount++);
            collection.add(mesh);
        }
    }

    /**
     * Works bottom-up: children are pruned first, then each mesh without geometry is considered.
     * If it has no children it is removed. If it is unnamed and has no transforms, it is replaced
     * by its children. If it is unnamed and none of its children have transforms, it takes over
     * their geometries and grandchildren.
     */
    public final void pruneMeshes(Array<Mesh> meshes)
    {
        for (int a = 0; a < meshes.size(); a++)
            pruneMeshes(meshes.get(a).getChilds());
        for (int a = 0; a < meshes.size(); a++)
        {
            final Mesh mesh = meshes.get(a);
            if (mesh.getNumGeometries() > 0)
                continue;
            if (mesh.getNumChilds() == 0)
            {
                meshes.remove(mesh);
                // Revisits the same index, which now holds the next mesh.
                a--;
                continue;
            }
            // Named meshes without geometry are kept unchanged.
            if (mesh.name != null)
                continue;
            if (mesh.getTransforms() == null)
            {
                meshes.remove(mesh);
                a--;
                // The hoisted children land at the end of the list and are checked later in this
                // same loop.
                meshes.addAll(mesh.getChilds());
                continue;
            }
            boolean beingRemoved = true;
            for (Mesh m2 : mesh.getChilds())
            {
                if (m2.getTransforms() != null)
                {
                    beingRemoved = false;
                    break;
                }
            }
            if (!beingRemoved)
                continue;
            // remove childs
            final Array<Mesh> oldChilds = mesh.setChilds(null);
            for (Mesh m2 : oldChilds)
            {
                mesh.getChilds().addAll(m2.getChilds());
                mesh.getGeometries().addAll(m2.getGeometries());
            }
            // A single merged child passes its name on, while several get a generated group name.
            if (oldChilds.size() == 1)
                mesh.name = oldChilds.get(0).name;
            else
                mesh.name = "group-" + (groupCount++);
        }
    }


    // ITagParser                                                                                                                 ======

    /** X3D separates the numbers by spaces or commas, TagUtil by semicolons. */
    private static String list(String data)
    {
        // Example: " 1, 2  3" becomes "1;2;3".
        return data.trim().replaceAll("[\\s,]+", ";");
    }

    private static Quat parseRotation(String data)
    {
        // An X3D rotation lists the axis x y z and then the angle, read here as x, y, z and w.
        final Vec4 v4 = TagUtil.parseVec4(list(data));
        final Vec3 axis = new Vec3(v4.x, v4.y, v4.z);
        return new Quat().setAxisAngle(axis, v4.w);
    }

    @Override
    public final void parseTagContains(Enum tagName, TagContains contains)
    {
    }

    @Override
    public final void parseTagEnd(Enum tagName, TagAttributes attrib)
    {
        switch ((TagName)tagName)
        {
            case Transform:
            case Group:
            {
                // Only Transform and Group push in parseTag, so only they pop here.
                transformStack.pop();
                break;
            }
        }
    }

    @Override
    public final void parseTag(Enum tagName, TagAttributes attrib)
    {
        switch ((TagName)tagName)
        {
            case Transform:
            {
                final TransformNode tnode = new TransformNode();
                // DEF becomes the node name and later the mesh name.
                tnode.name = attrib.getAttribValueAsString(AttributeName.DEF);
                final String p = attrib.getAttribValueAsString(AttributeName.translation);
                final String r = attrib.getAttribValueAsString(AttributeName.rotation);
                final String s = attrib.getAttribValueAsString(AttributeName.scale);
                final String sr = attrib.getAttribValueAsString(AttributeName.scaleOrientation);
                // Each attribute present creates the transform on demand. A Transform with none of
                // them leaves transform null, and buildMesh then applies no transform.
                if (p != null)
                {
                    tnode.ensureTransform();
                    tnode.transform.setPosition(TagUtil.parseVec3(list(p)));
                }
                if (r != null)
                {
                    tnode.ensureTransform();
                    tnode.transform.setRotation(parseRotation(r));
                }
                if (sr != null)
                {
                    tnode.ensureTransform();
                    // scaleOrientation sets the rotation the scale is applied in.
                    tnode.transform.scaleRotate.set(parseRotation(sr));
                }
                if (s != null)
                {
                    tnode.ensureTransform();
                    tnode.transform.setScale(TagUtil.parseVec3(list(s)));
                }
                // Attaches the node to its enclosing node, or records it as a root, before
                // pushing, so nested tags find it on top.
                if (!transformStack.isEmpty())
                    transformStack.peek().children.add(tnode); // children
                else
                    roots.add(tnode); // root
                transformStack.push(tnode);
                break;
            }

            case Group:
            {
                final TransformNode tnode = new TransformNode();
                // A Group is a node without a transform.
                tnode.name = attrib.getAttribValueAsString(AttributeName.DEF);
                if (!transformStack.isEmpty())
                    transformStack.peek().children.add(tnode); // children
                else
                    roots.add(tnode); // root
                transformStack.push(tnode);
                break;
            }

            case OrientationInterpolator:
            case PositionInterpolator:
            {
                final InterpolatorNode inode = new InterpolatorNode();
                attrib.getAttribValueAsString(AttributeName.DEF);
                final String key = attrib.getAttribValueAsString(AttributeName.key);
                final String keyValue = attrib.getAttribValueAsString(AttributeName.keyValue);
                if (key != null)
                {
                    parseFloats(key);
                }
                if (keyValue != null)
                {
                    parseFloats(keyValue);
                }
                // add node
                if (!transformStack.isEmpty())
                    currentTransform().interpolators.add(inode);
                break;
            }

            case TimeSensor:
            {
                final TimeSensorNode tnode = new TimeSensorNode();
                final String DEF = attrib.getAttribValueAsString(AttributeName.DEF);
                final String cycleInterval = attrib.getAttribValueAsString(X3dTypes.AttributeName.cycleInterval);
                final String loop = attrib.getAttribValueAsString(X3dTypes.AttributeName.loop);
                if (cycleInterval != null)
                    ParserUtils.parseFloat(cycleInterval);
                if (loop != null)
                    ParserUtils.parseBool(loop);
                // getTagAt(1) is the enclosing tag. The sensor is attached to the current
                // transform only when that tag is a Transform.
                final Enum parentTag = attrib.getTagAt(1);
                switch ((TagName)parentTag)
                {
                    case Transform:
                    {
                        currentTransform().timeSensors.add(tnode);
                        break;
                    }

                    case Scene:
                    {
                        break;
                    }
                }
                break;
            }

            case Shape:
            {
                // collect following tags before creating node
                currentShape = new ShapeData();
                attrib.getAttribValueAsString(AttributeName.DEF);
                attrib.getAttribValueAsString(AttributeName.USE);
                // The shape is attached before its nested tags fill it, so later changes to
                // currentShape's fields show up through either list.
                if (transformStack.isEmpty())
                    shapes.add(currentShape);
                else
                    currentTransform().shapes.add(currentShape);
                break;
            }

            case Appearance:
            {
                final String DEF = attrib.getAttribValueAsString(AttributeName.DEF);
                final ShapeData shape = currentShape;
                // The DEF becomes the material name; without one, buildMesh later names the
                // material material-N.
                if (DEF != null)
                {
                    shape.ensureMaterial();
                    shape.material.setName(DEF);
                }
                break;
            }

            case ImageTexture:
            {
                final String url = attrib.getAttribValueAsString(X3dTypes.AttributeName.url);
                final String repeatS = attrib.getAttribValueAsString(X3dTypes.AttributeName.repeatS);
                final String repeatT = attrib.getAttribValueAsString(X3dTypes.AttributeName.repeatT);
                final ShapeData shape = currentShape;
                // A url creates the material even when no Material tag follows, and adds a diffuse
                // map to its default surface.
                if (url != null)
                {
                    shape.ensureMaterial();
                    final Map map = new Map(Map.MapType.Diffuse);
                    map.setTexture(assets, settings.textureName(url));
                    // repeatS and repeatT are booleans, not tile factors. A Map has no clamp mode,
                    // so the texture repeats with tile 1 whatever they say.
                    if (repeatS != null)
                        ParserUtils.parseBool(repeatS);
                    if (repeatT != null)
                        ParserUtils.parseBool(repeatT);
                    shape.material.getSurfaceDefault().getMapList().put(map);
                }
                break;
            }

            case Material:
            {
                final String ambientIntensity = attrib.getAttribValueAsString(AttributeName.ambientIntensity);
                final String diffuseColor = attrib.getAttribValueAsString(AttributeName.diffuseColor);
                final String emissiveColor = attrib.getAttribValueAsString(AttributeName.emissiveColor);
                final String shininess = attrib.getAttribValueAsString(AttributeName.shininess);
                final String specularColor = attrib.getAttribValueAsString(AttributeName.specularColor);
                final String transparency = attrib.getAttribValueAsString(AttributeName.transparency);

                final ShapeData shape = currentShape;
                // Absent values fall back to X3D defaults: ambient intensity 0.2, diffuse 0.8 grey
                // and shininess 0.2. Emission, specular and transparency keep whatever the
                // material already holds.
                shape.ensureMaterial();

                final SurfaceStandard surface = shape.material.getSurfaceDefault();
                if (ambientIntensity != null)
                {
                    final float intensity = ParserUtils.parseFloat(ambientIntensity);
                    surface.ambient.set(intensity, intensity, intensity);
                }
                else
                {
                    // default value
                    surface.ambient.set(0.2f, 0.2f, 0.2f);
                }
                if (diffuseColor != null)
                {
                    final Vec3 v3 = TagUtil.parseVec3(list(diffuseColor));
                    surface.diffuse.set(v3.x, v3.y, v3.z);
                }
                else
                {
                    // default value
                    surface.diffuse.set(0.8f, 0.8f, 0.8f);
                }
                if (emissiveColor != null)
                {
                    final Vec3 v3 = TagUtil.parseVec3(list(emissiveColor));
                    surface.emission.set(v3.x, v3.y, v3.z);
                }
                if (shininess != null)
                {
                    // X3D shininess runs from 0 to 1, and multiplying by 128 maps it onto 0 to
                    // 128, so 0.5 gives 64.
                    final float f = ParserUtils.parseFloat(shininess) * 128;
                    surface.setShininess(f);
                }
                else
                {
                    // 25.6 is the X3D default shininess of 0.2 times 128.
                    surface.setShininess(25.6f);
                }
                if (specularColor != null)
                {
                    final Vec3 v3 = TagUtil.parseVec3(list(specularColor));
                    surface.specular.set(v3.x, v3.y, v3.z);
                }
                if (transparency != null)
                {
                    final float f = ParserUtils.parseFloat(transparency);
                    surface.setTransparency(f);
                }
                break;
            }

            case IndexedFaceSet:
            {
                final String coordIndex = attrib.getAttribValueAsString(AttributeName.coordIndex);
                final String texCoordIndex = attrib.getAttribValueAsString(AttributeName.texCoordIndex);
                final String normalPerVertex = attrib.getAttribValueAsString(AttributeName.normalPerVertex);

                final ShapeData shape = currentShape;
                if (coordIndex != null)
                    shape.coordIndices = parseFaceIndices(coordIndex);
                if (texCoordIndex != null)
                    shape.texCoordIndices = parseFaceIndices(texCoordIndex);
                if (normalPerVertex != null)
                    shape.perVertexNormals = ParserUtils.parseBool(normalPerVertex);
                break;
            }

            case Coordinate:
            {
                final String point = attrib.getAttribValueAsString(AttributeName.point);
                final ShapeData shape = currentShape;
                if (point != null)
                    shape.points = parseFloats(point);
                break;
            }

            case TextureCoordinate:
            {
                final String point = attrib.getAttribValueAsString(AttributeName.point);
                final ShapeData shape = currentShape;
                if (point != null)
                    shape.texCoords = parseFloats(point);
                break;
            }
        }
    }

    @Override
    public final void parseEnd()
    {
    }

    @Override
    public final Enum getTag(String name)
    {
        // Names outside TagName give null, as fromTagName returns null for them.
        return TagName.fromTagName(name);
    }

}
