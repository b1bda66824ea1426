/*
 * Turns an OSGJS scene description, delivered as a stream of parsed tags, into model meshes,
 * materials and textures. The parseTag and parseTagEnd callbacks keep a stack of open nodes, so
 * each tag attaches to the innermost node, and the outermost node becomes rootNode. Geometry
 * arrays are recorded as descriptors when parsed, and any external binary file they name is
 * reserved in a per-reader cache. buildMeshes is called after parsing and walks the node tree
 * recursively. It reads the binary data only then, turning strips and triangle lists into indexed
 * faces and transform nodes into mesh transforms.
 */
package app.engine;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.osgjs.OsgjsStruct;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public final class OsgjsModelReader implements ITagParser
{
	// ###
	// # FIELDS

	private final ModelReaderSettings settings;
	/**
	 * Open nodes, innermost on top; each push in openNode is undone by the pop in parseTagEnd for
	 * the same four tags.
	 */
	private final Array<OsgjsStruct.Node> nodeStack = new Array<>();
	/**
	 * Nodes keyed by their UniqueID; a second tag with a known id reuses the first node object
	 * instead of creating one.
	 */
	private final HashMap<Integer, OsgjsStruct.Node> nodesById = new HashMap<>();
	/**
	 * Cache of external binary files by file name; a null value means the file was named but has
	 * not been read yet.
	 */
	private final HashMap<String, byte[]> resourceBytes = new HashMap<>();
	/**
	 * Outermost node opened, or null until a node tag arrives.
	 */
	public OsgjsStruct.Node rootNode;

	// ###
	// # CTOR

	public OsgjsModelReader(ModelReaderSettings settings)
	{
		this.settings = settings;
	}

	// ###
	// # PARSE

	@Override
	public Class[] getAttributeClasses()
	{
		return new Class[] { OsgjsStruct.Attribute.class };
	}

	/**
	 * Maps a tag name to its OsgjsStruct.Tag constant, which parseTag and parseTagEnd cast back
	 * from Enum.
	 */
	@Override
	public Enum getTag(String tagName)
	{
		return OsgjsStruct.Tag.fromName(tagName);
	}

	/**
	 * Each case either opens a node or fills in the node on top of the stack, so tags must arrive
	 * nested as in the file.
	 */
	@Override
	public void parseTag(Enum enumTag, TagAttributes tagAttributes)
	{
		OsgjsStruct.Tag tag = (OsgjsStruct.Tag)enumTag;
		TagAttributes<OsgjsStruct.Tag, OsgjsStruct.Attribute> attributes = (TagAttributes<OsgjsStruct.Tag, OsgjsStruct.Attribute>)tagAttributes;

		switch(tag)
		{
			case osg_Node:
			{
				openNode(attributes, new OsgjsStruct.Node());
				break;
			}

			case osg_MatrixTransform:
			{
				OsgjsStruct.MatrixTransformNode node = (OsgjsStruct.MatrixTransformNode)openNode(attributes, new OsgjsStruct.MatrixTransformNode());
				node.value = attributes.getAttribValue(OsgjsStruct.Attribute.Matrix);
				break;
			}

			case osg_Geometry:
			{
				openNode(attributes, new OsgjsStruct.GeometryNode());
				break;
			}

			// Because openNode also adds the state set as a child of the enclosing node,
			// buildMeshes skips StateSet children when recursing.
			case osg_StateSet:
			{
				// The state set is attached to the enclosing node; its osg.Material entries follow
				nodeStack.peek().stateSet = openNode(attributes, new OsgjsStruct.StateSet());
				break;
			}

			// Material and texture tags assume the state set is still open on the stack; the cast
			// fails otherwise.
			case osg_Material:
			{
				OsgjsStruct.StateSet stateSet = (OsgjsStruct.StateSet)nodeStack.peek();
				OsgjsStruct.MaterialDef material = new OsgjsStruct.MaterialDef();
				attributes.getAttribValueAsString(OsgjsStruct.Attribute.UniqueID);
				material.name = attributes.getAttribValueAsString(OsgjsStruct.Attribute.Name);
				material.ambient = toColor(attributes.getAttribValue(OsgjsStruct.Attribute.Ambient));
				material.diffuse = toColor(attributes.getAttribValue(OsgjsStruct.Attribute.Diffuse));
				material.emission = toColor(attributes.getAttribValue(OsgjsStruct.Attribute.Emission));
				// Shininess goes through ParserUtils.toFloat directly, while the colours use
				// toColor, which yields null on a bad or missing array.
				material.shininess = ParserUtils.toFloat(attributes.getAttribValue(OsgjsStruct.Attribute.Shininess));
				material.specular = toColor(attributes.getAttribValue(OsgjsStruct.Attribute.Specular));
				stateSet.materials.add(material);
				break;
			}

			case osg_Texture:
			{
				OsgjsStruct.StateSet stateSet = (OsgjsStruct.StateSet)nodeStack.peek();
				OsgjsStruct.TextureDef texture = new OsgjsStruct.TextureDef();
				attributes.getAttribValueAsString(OsgjsStruct.Attribute.UniqueID);
				texture.name = attributes.getAttribValueAsString(OsgjsStruct.Attribute.File);
				stateSet.textures.add(texture);
				break;
			}

			// All three index widths record the same kind of primitive set; the width only matters
			// later, through the typed array that describes the buffer.
			case DrawElementsUByte:
			{
				addPrimitive(attributes);
				break;
			}

			case DrawElementsUShort:
			{
				addPrimitive(attributes);
				break;
			}

			case DrawElementsUInt:
			{
				addPrimitive(attributes);
				break;
			}

			// Indices belong to the most recently added primitive set, so a DrawElements tag must
			// come first in the same geometry.
			case Indices:
			{
				OsgjsStruct.GeometryNode geometry = (OsgjsStruct.GeometryNode)nodeStack.peek();
				geometry.primitiveSets.get(geometry.primitiveSets.size() - 1).element = readAttributeArray(attributes, OsgjsStruct.ArrayUsage.Indices);
				break;
			}

			case TexCoord0:
			{
				OsgjsStruct.GeometryNode geometry = (OsgjsStruct.GeometryNode)nodeStack.peek();
				geometry.vertexAttributes.add(readAttributeArray(attributes, OsgjsStruct.ArrayUsage.TexCoord0));
				break;
			}

			case TexCoord1:
			{
				OsgjsStruct.GeometryNode geometry = (OsgjsStruct.GeometryNode)nodeStack.peek();
				geometry.vertexAttributes.add(readAttributeArray(attributes, OsgjsStruct.ArrayUsage.TexCoord1));
				break;
			}

			case Vertex:
			{
				OsgjsStruct.GeometryNode geometry = (OsgjsStruct.GeometryNode)nodeStack.peek();
				geometry.vertexAttributes.add(readAttributeArray(attributes, OsgjsStruct.ArrayUsage.Vertex));
				break;
			}

			// Each typed-array tag fills in the descriptor returned by currentValues() on the
			// geometry on top, with only the element kind differing between cases.
			case Uint8Array:
			{
				readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).currentValues(), OsgjsStruct.ArrayType.Uint8);
				break;
			}

			case Uint16Array:
			{
				readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).currentValues(), OsgjsStruct.ArrayType.Uint16);
				break;
			}

			case Uint32Array:
			{
				readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).currentValues(), OsgjsStruct.ArrayType.Uint32);
				break;
			}

			case Int8Array:
			{
				readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).currentValues(), OsgjsStruct.ArrayType.Int8);
				break;
			}

			case Int16Array:
			{
				readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).currentValues(), OsgjsStruct.ArrayType.Int16);
				break;
			}

			case Int32Array:
			{
				readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).currentValues(), OsgjsStruct.ArrayType.Int32);
				break;
			}

			case Float32Array:
			{
				readBufferInfo(attributes, ((OsgjsStruct.GeometryNode)nodeStack.peek()).currentValues(), OsgjsStruct.ArrayType.Float32);
				break;
			}

			// Name/value pairs are stored on the current node only when getTagAt(1) reports
			// UserDataContainer; buildMeshes reads map_kd and map_normal from these.
			case Values:
			{
				if(attributes.getTagAt(1) == OsgjsStruct.Tag.UserDataContainer)
				{
					OsgjsStruct.Node node = nodeStack.peek();
					String name = attributes.getAttribValueAsString(OsgjsStruct.Attribute.Name);
					String value = attributes.getAttribValueAsString(OsgjsStruct.Attribute.Value);
					node.attributes.put(name, value);
				}
				break;
			}
		}
	}

	@Override
	public void parseTagContains(Enum tag, TagContains data)
	{

	}

	/**
	 * Only the four tags that called openNode pop the stack, which keeps pushes and pops balanced.
	 */
	@Override
	public void parseTagEnd(Enum tag, TagAttributes tagAttributes)
	{
		switch((OsgjsStruct.Tag)tag)
		{
			case osg_Node:
			case osg_MatrixTransform:
			case osg_Geometry:
			case osg_StateSet:
			{
				nodeStack.pop();
				break;
			}
		}
	}

	@Override
	public void parseEnd()
	{

	}

	// ###
	// # MATERIALS

	private static OsgjsStruct.TextureDef findTexture(Array<OsgjsStruct.TextureDef> textures, Integer index)
	{
		// Returns null for a missing index or one outside the list; for example, index 2 with two
		// textures gives null.
		return index != null && index >= 0 && index < textures.size() ? textures.get(index) : null;
	}

	/**
	 * Returns false without touching the map list when there is nothing to bind, which lets
	 * callers try the next texture.
	 */
	private static boolean bindTexture(AssetManager assets, MapList mapList, Map.MapType mapType, OsgjsStruct.TextureDef texture)
	{
		if(texture == null || texture.name == null)
			return false;

		Map map = new Map(mapType);
		map.setTexture(assets, texture.name);
		mapList.put(map);

		return true;
	}

	// ###
	// # MESH

	public void buildMeshes(Model model, Mesh parent, OsgjsStruct.Node collada_node)
	{
		// Each node, whatever its type, yields one mesh whose name is the node's Name attribute.
		Mesh mesh = new Mesh();
		mesh.name = collada_node.text;

		// A top-level mesh is inserted at index 0 of the model; deeper ones become children of the
		// parent mesh.
		if(parent == null)
			model.addMesh(0, mesh);
		else
			parent.addChild(mesh);

		if(collada_node instanceof OsgjsStruct.GeometryNode)
		{
			OsgjsStruct.GeometryNode collada_geometry = (OsgjsStruct.GeometryNode)collada_node;

			// State
			int materialIndex = -1;
			// materialIndex stays -1 when the geometry has no state set or no usable material.
			if(collada_geometry.stateSet != null)
			{
				OsgjsStruct.StateSet stateSet = collada_geometry.stateSet;

				// Material
				if(stateSet.material != null)
				{
					// A state set reused through a shared UniqueID already holds a material from
					// an earlier visit, so that material's index is used again.
					materialIndex = model.indexOfMaterial(stateSet.material);
				}
				else
				{
					// Read materials
					if(stateSet.material == null && !stateSet.materials.isEmpty())
					{
						// Only the first material entry is converted, because the loop breaks
						// after it.
						for(OsgjsStruct.MaterialDef pass : stateSet.materials)
						{
							MaterialStandard materialStandard = new MaterialStandard(pass.name);
							SurfaceStandard surface = materialStandard.getSurfaceDefault();
							if(pass.ambient != null) surface.ambient.set(pass.ambient);
							if(pass.diffuse != null) surface.diffuse.set(pass.diffuse);
							if(pass.specular != null) surface.specular.set(pass.specular);
							if(pass.emission != null) surface.emission.set(pass.emission);
							if(pass.shininess != null) surface.setShininess(pass.shininess);

							// Read textures
							if(!stateSet.textures.isEmpty())
							{
								// The user-data values map_kd and map_normal are parsed as indices
								// into the state set's texture list.
								Integer mapDiffuse = ParserUtils.toInt(stateSet.attributes.get("map_kd"));
								Integer mapNormal = ParserUtils.toInt(stateSet.attributes.get("map_normal"));

								OsgjsStruct.TextureDef texDiffuse = findTexture(stateSet.textures, mapDiffuse);
								OsgjsStruct.TextureDef texNormal = findTexture(stateSet.textures, mapNormal);
								if(texDiffuse != null || texNormal != null)
								{
									bindTexture(model.assets, surface.getMapList(), Map.MapType.Diffuse, texDiffuse);
									bindTexture(model.assets, surface.getMapList(), Map.MapType.Normal, texNormal);
								}
								else
								{
									// With no valid indexed textures, the first texture that has a
									// file name is bound as the diffuse map.
									for(OsgjsStruct.TextureDef texture : stateSet.textures)
									{
										if(bindTexture(model.assets, surface.getMapList(), Map.MapType.Diffuse, texture))
											break;
									}
								}
							}

							// Caching the material on the state set lets later geometries sharing
							// it find the same model material.
							stateSet.material = materialStandard;
							model.addMaterial(materialStandard);
							break;
						}
					}

					materialIndex = stateSet.material == null ? -1 : model.indexOfMaterial(stateSet.material);
				}
			}

			// Vertices
			GeometryIndexed.FaceStorage faces_builder = new GeometryIndexed.FaceStorage();
			// Every face of this geometry goes into the storage for its single material index.
			FacesIndexed storageMaterial = faces_builder.getStorage(materialIndex);
			// One-element array handed to every primitive set of this geometry, so anything the
			// decoder writes into it is seen by later sets.
			int[] vboIndex = new int[1];
			for(OsgjsStruct.PrimitiveSet primitive : collada_geometry.primitiveSets)
			{
				if("TRIANGLE_STRIP".equals(primitive.name))
				{
					primitive.indices = (int[])readPrimitiveIndices(collada_geometry, primitive, vboIndex);

					int[] indices = primitive.indices;
					if(indices != null && indices.length >= 3)
					{
						for(int i = 0; i < indices.length - 2; i++)
						{
							int v0 = indices[i];
							int v1 = indices[i + 1];
							int v2 = indices[i + 2];

							// Degenerate triangles, with two equal corners, are skipped; strips
							// use them as joins.
							if(v0 == v1 || v0 == v2 || v2 == v1)
								continue;

							// Odd positions in a strip swap the last two corners to keep a
							// consistent winding: indices 0,1,2,3 yield triangles 0,1,2 and 1,3,2.
							if((i & 1) == 0)
							{
								// Position and texture coordinate share the same index; the four
								// -1 arguments leave the remaining attributes unset.
								storageMaterial.addVertex(v0, v0, -1, -1, -1, -1);
								storageMaterial.addVertex(v1, v1, -1, -1, -1, -1);
								storageMaterial.addVertex(v2, v2, -1, -1, -1, -1);
							}
							else
							{
								storageMaterial.addVertex(v0, v0, -1, -1, -1, -1);
								storageMaterial.addVertex(v2, v2, -1, -1, -1, -1);
								storageMaterial.addVertex(v1, v1, -1, -1, -1, -1);
							}
						}
					}
				}
				else if("TRIANGLES".equals(primitive.name))
				{
					primitive.indices = (int[])readPrimitiveIndices(collada_geometry, primitive, vboIndex);

					int[] indices = primitive.indices;
					// A list whose length is not a multiple of three is dropped entirely rather
					// than truncated.
					if(indices != null && indices.length % 3 == 0)
					{
						for(int i = 0; i < indices.length; i += 3)
						{
							storageMaterial.addVertex(indices[i], indices[i], -1, -1, -1, -1);
							storageMaterial.addVertex(indices[i + 1], indices[i + 1], -1, -1, -1, -1);
							storageMaterial.addVertex(indices[i + 2], indices[i + 2], -1, -1, -1, -1);
						}
					}
				}
			}

			// A geometry that produced no faces gets no vertex data and no geometries on its mesh.
			GeometryIndexed.FaceStorage finalFaceStorage = storageMaterial.getNumFaces() == 0 ? null : faces_builder;
			if(finalFaceStorage != null)
			{
				// Vertex attributes
				VertexData d = new VertexData();

				// Only Vertex and TexCoord0 are used; TexCoord1 arrays are collected but ignored
				// here.
				for(OsgjsStruct.ArrayAttribute vertexAttr : collada_geometry.vertexAttributes)
				{
					switch(vertexAttr.type)
					{
						case OsgjsStruct.ArrayUsage.Vertex:
						{
							float[] array = (float[])readVertexAttribute(collada_geometry, vertexAttr);
							// Positions need three floats per vertex, for example 9 floats for 3
							// vertices; any other length leaves positions unset and the mesh
							// empty.
							if(array != null && array.length != 0 && array.length % 3 == 0)
								d.positions = new Vec3Array(array);
							break;
						}

						case OsgjsStruct.ArrayUsage.TexCoord0:
						{
							float[] array = (float[])readVertexAttribute(collada_geometry, vertexAttr);
							if(array != null && array.length != 0 && array.length % 2 == 0)
								d.texCoords = new Vec2Array(array);
							break;
						}
					}
				}

				if(d.positions != null)
				{
					// The Default lighting setting is resolved to PerVertex before converting
					// faces to geometries.
					LightingMode lightingFinal = settings.lighting == LightingMode.Default ? LightingMode.PerVertex : settings.lighting;
					Array geometries = finalFaceStorage.convertGeometry(lightingFinal, settings.lightingSmoothAngle, d, false);
					mesh.getGeometries().addAll(geometries);
				}
			}
		}
		// Pivot
		else if(collada_node instanceof OsgjsStruct.MatrixTransformNode)
		{
			OsgjsStruct.MatrixTransformNode pivot = (OsgjsStruct.MatrixTransformNode)collada_node;
			float[] matrix;
			// Only a 16-element numeric array becomes a transform; any other value sets a null
			// transform.
			mesh.setTransform(pivot.value instanceof Array && (matrix = (float[])toNumberArray((Array)pivot.value, true)) != null && matrix.length == 16 ? new Transform().setMatrix(new Mat4x4(matrix)) : null);
		}

		// Next
		for(OsgjsStruct.Node childNode : collada_node.children)
			if(!(childNode instanceof OsgjsStruct.StateSet))
				buildMeshes(model, mesh, childNode);
	}

	/**
	 * Inline element lists are converted directly; otherwise the buffer is read and passed to
	 * OsgjsBufferDecoder. The result is null when neither is present.
	 */
	private Object readPrimitiveIndices(OsgjsStruct.GeometryNode geometry, OsgjsStruct.PrimitiveSet node, int[] vboIndex)
	{
		if(node.element.data != null)
		{
			return (int[])toNumberArray((Array)node.element.data, false);
		}
		else if(node.element.value != null)
		{
			// The element's offset field holds the ItemSize attribute and serves as the per-item
			// value count.
			int[] indices = (int[])readBufferData(node.element.value, node.element.offset);
			return OsgjsBufferDecoder.decodeIndices(geometry, indices, vboIndex, node);
		}
		return null;
	}

	private Object readVertexAttribute(OsgjsStruct.GeometryNode geometry, OsgjsStruct.ArrayAttribute node)
	{
		if(node.data != null)
		{
			return (float[])toNumberArray((Array)node.data, true);
		}
		else if(node.value != null)
		{
			Object rawArray = readBufferData(node.value, node.offset);
			return OsgjsBufferDecoder.decodeAttribute(geometry, node, rawArray);
		}
		return null;
	}

	/**
	 * Returns null for an empty source, so callers treat empty and absent arrays alike.
	 */
	private static Object toNumberArray(Array src, boolean numbersFlt)
	{
		if(src.isEmpty())
			return null;
		if(numbersFlt)
		{
			float[] dest = new float[src.size()];
			for(int i = 0; i < dest.length; i++)
				dest[i] = ParserUtils.toFloat(src.get(i));
			return dest;
		}
		else
		{
			int[] dest = new int[src.size()];
			for(int i = 0; i < dest.length; i++)
				dest[i] = ParserUtils.toInt(src.get(i));
			return dest;
		}
	}

	/**
	 * Reads count * itemSize values starting at the descriptor's index: a byte offset for raw
	 * data, or the start position handed to the varint decoder. Returns null for any kind not
	 * handled below.
	 */
	private Object readBufferData(OsgjsStruct.TypedArray node, int itemSize)
	{
		byte[] bytes = loadResource(node);
		// Varint buffers decode signed kinds with zigzag and unsigned kinds plainly; Float32 has
		// no varint case and falls through to null.
		if("varint".equals(node.label))
		{
			switch(node.kind)
			{
				case OsgjsStruct.ArrayType.Int8:
				case OsgjsStruct.ArrayType.Int16:
				case OsgjsStruct.ArrayType.Int32:
					return VarIntDecoder.decodeZigZagInts(bytes, node.index, node.count * itemSize);
				case OsgjsStruct.ArrayType.Uint8:
				case OsgjsStruct.ArrayType.Uint16:
				case OsgjsStruct.ArrayType.Uint32:
					return VarIntDecoder.decodeVarInts(bytes, node.index, node.count * itemSize);
			}
		}
		else
		{
			switch(node.kind)
			{
				// Uint8Array (8)
				case OsgjsStruct.ArrayType.Uint8:
				case OsgjsStruct.ArrayType.Int8:
				{
					// Signed bytes keep their sign while unsigned ones are masked, so byte 0xFF
					// gives -1 for Int8 and 255 for Uint8.
					byte[] buffIntX = Arrays.copyOfRange(bytes, node.index, node.index + (node.count * itemSize));

					int[] buffInt = new int[buffIntX.length];
					for(int i = 0; i < buffIntX.length; i++)
						buffInt[i] = node.kind == OsgjsStruct.ArrayType.Int8 ? (int)buffIntX[i] : (int)(buffIntX[i] & 0xFF);
					return buffInt;
				}

				// Uint16Array (16)
				case OsgjsStruct.ArrayType.Uint16:
				case OsgjsStruct.ArrayType.Int16:
				{
					// Sixteen-bit data spans count * itemSize * 2 bytes and is read little-endian.
					byte[] buffX = Arrays.copyOfRange(bytes, node.index, node.index + (node.count * itemSize * 2));
					ByteBuffer buffer = ByteBuffer.wrap(buffX);
					buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);

					short[] buffShort = new short[buffX.length / 2];
					buffer.asShortBuffer().get(buffShort);

					int[] buffInt = new int[buffShort.length];
					for(int i = 0; i < buffShort.length; i++)
						buffInt[i] = node.kind == OsgjsStruct.ArrayType.Int16 ? (int)buffShort[i] : (int)(buffShort[i] & 0xFFFF);
					return buffInt;
				}

				// Uint32Array (32)
				case OsgjsStruct.ArrayType.Uint32:
				case OsgjsStruct.ArrayType.Int32:
				{
					byte[] buffIntX = Arrays.copyOfRange(bytes, node.index, node.index + (node.count * itemSize * 4));
					ByteBuffer buffer = ByteBuffer.wrap(buffIntX);
					buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);

					// Uint32 values come back as Java ints unchanged, so values above
					// Integer.MAX_VALUE appear negative.
					int[] buffInt = new int[buffIntX.length / 4];
					buffer.asIntBuffer().get(buffInt);
					return buffInt;
				}

				// Float32Array (32)
				case OsgjsStruct.ArrayType.Float32:
				{
					byte[] buffFltX = Arrays.copyOfRange(bytes, node.index, node.index + (node.count * itemSize * 4));
					ByteBuffer buffer = ByteBuffer.wrap(buffFltX);
					buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);

					float[] buffFlt = new float[buffFltX.length / 4];
					buffer.asFloatBuffer().get(buffFlt);
					return buffFlt;
				}
			}
		}
		return null;
	}

	private byte[] loadResource(OsgjsStruct.TypedArray node)
	{
		// Both a missing key and a null placeholder from readBufferInfo lead to reading the file,
		// which is then cached for later arrays.
		byte[] bytes = resourceBytes.get(node.text);
		if(bytes == null)
		{
			// The file name is resolved relative to the location of the stream being parsed.
			Stream streamBin = new Stream(settings.stream.getLocation(), node.text);
			try
			{
				streamBin.open();
				bytes = streamBin.readFully();
			}
			catch(IOException e)
			{
				// A read failure aborts the whole build with an unchecked exception naming the
				// file.
				throw new UnsupportedOperationException("Missing resource" + node.text);
			}
			finally
			{
				streamBin.close();
			}
			resourceBytes.put(node.text, bytes);
		}
		return bytes;
	}

	// ###
	// # UTIL

	private static Color4 toColor(Object o)
	{
		try
		{
			Array ary;
			// Needs at least four numeric entries; a short array or non-array value is caught and
			// gives null.
			return (ary = (Array)o) == null ? null : new Color4(ParserUtils.toFloat(ary.get(0)), ParserUtils.toFloat(ary.get(1)), ParserUtils.toFloat(ary.get(2)), ParserUtils.toFloat(ary.get(3)));
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	// ###
	// # TAGS

	private <T extends OsgjsStruct.Node> T openNode(TagAttributes<OsgjsStruct.Tag, OsgjsStruct.Attribute> tagAttributes, T node)
	{
		// Id and name are read into the new node, but if the id is already known the earlier node
		// replaces it and keeps its own name.
		node.id = ParserUtils.toInt(tagAttributes.getAttribValue(OsgjsStruct.Attribute.UniqueID));
		node.text = tagAttributes.getAttribValueAsString(OsgjsStruct.Attribute.Name);

		if(node.id != null)
		{
			if(nodesById.containsKey(node.id))
			{
				node = (T)nodesById.get(node.id);
			}
			else
			{
				nodesById.put(node.id, node);
			}
		}

		OsgjsStruct.Node nodeTop;
		if(!nodeStack.isEmpty())
		{
			// A reused node is added again as a child of the current top, so the same object can
			// appear in several places in the tree.
			nodeStack.peek().children.add(nodeTop = node);
		}
		else
		{
			rootNode = nodeTop = node;
		}
		nodeStack.push(nodeTop);
		return node;
	}

	private void addPrimitive(TagAttributes<OsgjsStruct.Tag, OsgjsStruct.Attribute> tagAttributes)
	{
		OsgjsStruct.PrimitiveSet primitive = new OsgjsStruct.PrimitiveSet();
		tagAttributes.getAttribValueAsString(OsgjsStruct.Attribute.UniqueID);
		// The Mode attribute becomes the name that buildMeshes compares with TRIANGLE_STRIP and
		// TRIANGLES; any other mode is ignored there.
		primitive.name = tagAttributes.getAttribValueAsString(OsgjsStruct.Attribute.Mode);

		OsgjsStruct.GeometryNode g = (OsgjsStruct.GeometryNode)nodeStack.peek();
		g.primitiveSets.add(primitive);
	}

	private static OsgjsStruct.ArrayAttribute readAttributeArray(TagAttributes<OsgjsStruct.Tag, OsgjsStruct.Attribute> tagAttributes, int type)
	{
		OsgjsStruct.ArrayAttribute node = new OsgjsStruct.ArrayAttribute();
		node.type = type;
		tagAttributes.getAttribValueAsString(OsgjsStruct.Attribute.UniqueID);
		// ItemSize is stored in offset, and readBufferData later uses it as the per-item value
		// count.
		node.offset = ParserUtils.toInt(tagAttributes.getAttribValue(OsgjsStruct.Attribute.ItemSize));
		node.data = tagAttributes.getAttribValue(OsgjsStruct.Attribute.Elements);
		tagAttributes.getAttribValueAsString(OsgjsStruct.Attribute.Type);
		return node;
	}

	/**
	 * Only records where the data lives; the bytes are read lazily by loadResource when
	 * buildMeshes needs them.
	 */
	private void readBufferInfo(TagAttributes<OsgjsStruct.Tag, OsgjsStruct.Attribute> tagAttributes, OsgjsStruct.TypedArray node, int elemKind)
	{
		node.kind = elemKind;
		node.text = tagAttributes.getAttribValueAsString(OsgjsStruct.Attribute.File);
		node.count = ParserUtils.toInt(tagAttributes.getAttribValue(OsgjsStruct.Attribute.Size));
		node.index = ParserUtils.toInt(tagAttributes.getAttribValue(OsgjsStruct.Attribute.Offset));
		node.label = tagAttributes.getAttribValueAsString(OsgjsStruct.Attribute.Encoding);

		// Load later
		if(node.text != null)
			resourceBytes.put(node.text, null);
	}
}
