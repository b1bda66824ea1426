/*
 * Parses an MDL7 model from a byte stream in one sequential pass and turns it into the meshes and
 * materials of a Model. The constructor reads the header, checks the magic, then reads every joint
 * and then every mesh. Each inner class reads its own record from the shared stream in its
 * constructor and first checks the record size or format code that the header announced, so the
 * order in which objects are constructed is the order of the bytes in the file. buildModel runs
 * afterwards on the parsed data only, adding materials, vertices and faces to the Model without
 * reading the stream.
 */
package app.engine;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;

/**
 * Reader for MDL7 model files.
 */
final public class Mdl7Reader {

	/**
	 * Shared by every inner class, and each constructor advances it, so it must sit at the start
	 * of the file when the reader is created.
	 */
	final IByteInputStream stream;
	final Header header;
	final public Joint2 [] joints;
	final public Mesh2 [] meshes;
	public int position = 0;

	/**
	 * @param stream
	 * @throws IOException
	 */
	public Mdl7Reader(IByteInputStream stream) throws IOException {
		// The stream must be assigned before the Header is built, because Header reads through
		// this field.
		this.stream = stream;
		this.header = new Header();
		if(!this.header.magic.equals("MDL7")) {
			throw new IOException("Not a MDL7");
		}
		// Joints come directly after the header and before the meshes; checkedSize turns a
		// negative count from the file into an IOException instead of a failed array allocation.
		this.joints = new Joint2 [ checkedSize(this.header.jointCount) ];
		for(int i = 0; i < joints.length;i++) {
			this.joints[i] = new Joint2();
		}
		this.meshes = new Mesh2 [ checkedSize(this.header.meshCount) ];
		for(int i = 0; i < meshes.length;i++) {
			this.meshes[i] = new Mesh2();
		}
	}

	/**
	 * Turns a count from the file into an array length, throwing IOException for a negative value
	 * or one above Integer.MAX_VALUE; callers multiply as long so that, for example, 3L *
	 * 800000000 is rejected instead of wrapping to a negative int.
	 */
	private static int checkedSize(long size) throws IOException {
		if(size < 0 || size > Integer.MAX_VALUE) {
			throw new IOException("Invalid size " + size);
		}
		return (int)size;
	}

	public final class BoneMatrices {
		public final Mat4x4 [] matrices;
		public final int [] boneIndices;

		/**
		 * @param count
		 * @throws IOException
		 */
		BoneMatrices(int count) throws IOException {
			// Each record is 68 bytes: the matrix floats, a bone index short and a padding short;
			// any other size is a layout this loop cannot read.
			if(header.matrixChunkSize != 68) {
				throw new IOException(header.matrixChunkSize + " != 68 #652");
			}
			this.matrices = new Mat4x4 [ checkedSize(count) ];
			// count is already known to be non-negative because checkedSize ran on the line above.
			this.boneIndices = new int [ count ];
			for(int c = 0;c < this.matrices.length;c++) {
				this.matrices[c] = new Mat4x4();
				stream.readFloats(this.matrices[c].m, 0, this.matrices[c].m.length);
				boneIndices[c] = stream.readShort();
				// padding
				stream.readShort();
			}
		}
	}

	final class Vertices {
		private float [] positions;
		private int [] indices;

		/**
		 * @param count
		 * @throws IOException
		 */
		Vertices(int count) throws IOException {
			// The format code equals the record size in bytes: 0x10 is 16 bytes (three floats, a
			// short index, a padding short) and 0x1a is 26 bytes (three floats, a short index and
			// three more floats that are skipped).
			switch(header.vertexFormat) {
				case 0x1a:
				case 0x10:
					this.positions = new float [ checkedSize(3L * count) ];
					this.indices = new int [ count ];
					boolean format = (header.vertexFormat == 0x10);
					for(int c = 0;c < count;c++) {
						this.positions[3 * c + 0] = stream.readFloat();
						this.positions[3 * c + 1] = stream.readFloat();
						this.positions[3 * c + 2] = stream.readFloat();
						indices[c] = stream.readShort();
						if(format) {
							stream.readShort();
						} else {
							stream.readFloat();
							stream.readFloat();
							stream.readFloat();
						}
					}
					break;
				default:
					throw new IOException(header.vertexFormat + " #626");
			}
		}
	}

	public final class Bone {
		public final String name;
		public final int vertexCount;
		final public int matrixCount;
		public final BoneMatrices transforms;
		final Vertices vertices;

		Bone() throws IOException {
			// A bone header is 24 bytes, a 16-character name and two ints, and it is followed by
			// vertexCount vertex records and then matrixCount matrix records.
			if(header.boneChunkSize != 24) {
				throw new IOException(header.boneChunkSize + " != 24 #581");
			}
			this.name = stream.readString(16).trim();
			this.vertexCount = stream.readInt();
			this.matrixCount = stream.readInt();
			// vertex data is read only to advance the stream
			this.vertices = new Vertices(this.vertexCount);
			this.transforms = new BoneMatrices(this.matrixCount);
		}
	}

	public final class Normals {
		public final float [] values;
		public final int [] indices;

		/**
		 * @param count
		 * @throws IOException
		 */
		Normals(int count) throws IOException {
			// Same layouts as Vertices: 0x10 is a 16-byte record and 0x1a a 26-byte record whose
			// last three floats are skipped.
			switch(header.normalFormat) {
				case 0x1a:
				case 0x10:
					this.values = new float [ checkedSize(3L * count) ];
					this.indices = new int [ count ];
					boolean format = (header.normalFormat == 0x10);
					for(int c = 0;c < count;c++) {
						this.values[3 * c + 0] = stream.readFloat();
						this.values[3 * c + 1] = stream.readFloat();
						this.values[3 * c + 2] = stream.readFloat();
						indices[c] = stream.readShort();
						if(format) {
							stream.readShort();
						} else {
							stream.readFloat();
							stream.readFloat();
							stream.readFloat();
						}
					}
					break;
				default:
					throw new IOException(header.normalFormat + " #552");
			}
		}
	}

	public final class Faces2 {
		public final GeometryIndexed.FaceDescription description;

		/**
		 * @param faceCount
		 * @throws IOException
		 */
		Faces2(Mesh2 chunk, int faceCount) throws IOException {
			// The format code is the face record size: 0xc is 12 bytes of six shorts, 0x10 adds a
			// 4-byte material index, and 0x1a adds 10 more bytes that are skipped.
			switch(header.faceFormat) {
				case 0x10:
				case 0x1a:
				case 0xc:
					description = new GeometryIndexed.FaceDescription(checkedSize(faceCount));
					boolean format = (header.faceFormat == 0xc);
					// Bytes left after the 16 read for the longer formats: 0 for 0x10 and 10 for
					// 0x1a; for 0xc it is -4, but that branch never uses it.
					int offset = (header.faceFormat - 0x10);
					// Records without a material field get material 0 when the mesh has materials
					// and -1 otherwise; buildModel leaves negative keys unshifted.
					int material = (chunk.materialCount > 0 ? 0 : -1);
					for(int c = 0;c < faceCount;c++) {
						short v0, v1, v2;
						short uv0, uv1, uv2;
						if(format) {
							v0 = stream.readShort();
							v1 = stream.readShort();
							v2 = stream.readShort();
							uv0 = stream.readShort();
							uv1 = stream.readShort();
							uv2 = stream.readShort();
						} else {
							v0 = stream.readShort();
							v1 = stream.readShort();
							v2 = stream.readShort();
							uv0 = stream.readShort();
							uv1 = stream.readShort();
							uv2 = stream.readShort();
							material = stream.readInt();
							stream.skip(offset);
						}
						// Corners 1 and 2 are swapped, which reverses the winding of every
						// triangle; the texture coordinate indices are swapped the same way so
						// each corner keeps its own UV.
						this.description.setFace(c,
								v0,
								v2,
								v1,
								0L,
								material);
						this.description.setFaceTexCoords(c,
								uv0,
								uv2,
								uv1);
					}
					break;
				default:
					throw new IOException(header.faceFormat + " #511");
			}
		}
	}

	public final class TexCoords {
		public final float [] uvs;

		/**
		 * @param count
		 * @throws IOException
		 */
		TexCoords(int count) throws IOException {
			// Each entry is 8 bytes: two floats, u then v.
			if(header.texCoordChunkSize != 8) {
				throw new IOException(header.texCoordChunkSize + " != 8 #455");
			}
			this.uvs = new float [ checkedSize((long)count << 1) ];
			for(int c = 0;c < count;c++) {
				this.uvs[2 * c] = stream.readFloat();
				// V is flipped, so 0.25 in the file becomes 0.75, in step with the vertical row
				// flip applied to textures in Material2.
				this.uvs[2 * c + 1] = 1.f - stream.readFloat();
			}
		}
	}

	public final class Colors {
		public final Color4 ambient;
		public final Color4 diffuse;
		public final Color4 specular;
		public final Color4 emissive;
		public final float shininess;

		Colors()throws IOException {
			// 68 bytes are four colours of 16 bytes (four floats each) plus one shininess float;
			// Java evaluates constructor arguments left to right, so the reads fill the components
			// in file order.
			if(header.colorChunkSize != 68) {
				throw new IOException(header.colorChunkSize + " != 68 #430");
			}
			if(header.colorElementSize != 16) {
				throw new IOException(header.colorElementSize + " != 16");
			}
			this.ambient = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			this.diffuse = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			this.specular = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			this.emissive = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			this.shininess = stream.readFloat();
		}
	}

	public final class Material2 {
		public final String name;
		public String path;
		private int flags;
		private int width;
		private int height;
		public final Colors colors;
		public final TextureByte texture;

		/**
		 * @throws IOException
		 */
		public Material2() throws IOException {
			// 28 bytes: a flags byte, three padding bytes, width, height and a 16-character name;
			// variable-length pixel data follows.
			if(header.materialChunkSize != 28) {
				throw new IOException(header.materialChunkSize + " != 28 #382");
			}
			this.flags = stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			this.width = checkedSize(stream.readInt());
			this.height = checkedSize(stream.readInt());
			this.name = stream.readString(16).trim();
			// Bits 0 to 2 of flags select the pixel format, 0x8 means three mipmap levels follow
			// the base image, and 0x10 means a Colors block follows the pixel data.
			boolean mipped = ((this.flags & 0x8) != 0);
			boolean extra = ((this.flags & 0x10) != 0);
			// Bytes per pixel of the base image; formats 1, 6 and 7 leave it 0, so no pixel bytes
			// are read for them below.
			int channels;
			switch(this.flags & 0x7) {
				case 0:
					channels = 1;
					break;
				case 1:
					channels = 0;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 2;
					break;
				case 4:
					channels = 3;
					break;
				case 5:
					channels = 4;
					break;
				case 6: {
					byte [] ignored;
					{
						// Format 6 stores width bytes as a single row, read here only to move past
						// them.
						ignored = new byte [ this.width ];
						stream.readBytes(ignored, 0, ignored.length);
					}
					if(this.height != 1) {
						throw new IOException();
					}
					channels = 0;
				}
					break;
				case 7:
					// Format 7 stores a texture path of width characters in place of pixels.
					this.path = stream.readString(this.width).trim();
					if(this.height != 1) {
						throw new IOException("unsupported #240");
					}
					channels = 0;
					break;
				default:
					throw new IOException("Invalid format #246");
			}
			long sizeExpected = 0;
			if(mipped) {
				// sizes of the three mipmap levels below the base image
				int nx = this.width;
				int ny = this.height;
				// Pass 0 only halves; passes 1 to 3 add a level. For 8x4 that adds 4x2=8, 2x1=2
				// and 1x1=1, so 11 pixels times channels are counted beyond the base image.
				for(int c = 0;c < 4;c++) {
					if(c > 0) {
						sizeExpected += ((long)nx * ny);
					}
					nx = MathFunc.max(nx >> 1, 1);
					ny = MathFunc.max(ny >> 1, 1);
				}
			}
			sizeExpected *= channels;
			// The base image is added last, so sizeExpected exceeds the base size only when
			// mipmaps are present.
			sizeExpected += ((long)this.width * this.height * channels);
			byte [] rgba;
			{
				rgba = new byte [ checkedSize((long)this.width * this.height * channels) ];
				stream.readBytes(rgba, 0, rgba.length);
			}
			byte [] texture;
			// The mipmap bytes go into a local buffer that nothing else reads, which leaves the
			// stream at the next record; the texture field is set only by the switch below.
			if(sizeExpected > rgba.length) {
				texture = new byte [ checkedSize(sizeExpected - rgba.length) ];
				stream.readBytes(texture, 0, texture.length);
			} else {
				texture = null;
			}
			// The first switch already threw for any other value, so default here handles only
			// format 7, whose image comes from path in buildModel.
			switch(this.flags & 0x7) {
				case 0:
					Log.println("MDL7 texture ignored, contact support");
					this.texture = null;
					break;
				case 1:
					this.texture = null;
					break;
				case 2: {
					byte [] rgb = new byte [ checkedSize((long)this.width * this.height * 3) ];
					int i = 0;
					for(int y = 0;y < this.height;y++) {
						for(int x = 0;x < this.width;x++) {
							// Pixels are 16-bit little-endian 5:6:5 values, and each field is
							// moved to the top of its byte, so 0xFFFF becomes 0xF8, 0xFC, 0xF8.
							int rgba5650 = (0
								| (rgba[i++] & 0xff)
								| ((rgba[i++] & 0xff) << 8)
								) & 0xffff;
							// Source row y is written to row height - 1 - y, flipping the image
							// vertically.
							int j = ((this.height - y - 1) * this.width + x) * 3;
							rgb[j + 0] = (byte)((rgba5650 & 0xf800) >> 8);
							rgb[j + 1] = (byte)((rgba5650 & 0x07e0) >> 3);
							rgb[j + 2] = (byte)((rgba5650 & 0x001f) << 3);
						}
					}
					this.texture = new TextureByte(3,
							this.width,
							this.height,
							1,
							rgb);
				}
					break;
				case 3: {
					byte [] rgba4444 = new byte [ checkedSize(((long)this.width * this.height) << 2) ];
					int i = 0;
					for(int y = 0;y < this.height;y++) {
						for(int x = 0;x < this.width;x++) {
							// Each pixel is a 16-bit little-endian value of four 4-bit fields
							// placed in the upper nibble of each byte; 0x8421 becomes 0x40, 0x20,
							// 0x10, 0x80, with the top nibble going to the fourth byte.
							int rgba444 = (0
								| (rgba[i++] & 0xff)
								| ((rgba[i++] & 0xff) << 8)
								) & 0xffff;
							int j = ((this.height - y - 1) * this.width + x) << 2;
							rgba4444[j + 0] = (byte)((rgba444 & 0x0f00) >> (8 - 4));
							rgba4444[j + 1] = (byte)(rgba444 & 0x00f0);
							rgba4444[j + 2] = (byte)((rgba444 & 0x000f) << (8 - 4));
							rgba4444[j + 3] = (byte)((rgba444 & 0xf000) >> (12 - 4));
						}
					}
					this.texture = new TextureByte(4,
							this.width,
							this.height,
							1,
							rgba4444);
				}
					break;
				case 4: {
					// flip vertically and swap red/blue
					for(int y = 0;y < ((this.height + 1) >> 1);y++) {
						for(int x = 0;x < this.width;x++) {
							int i = (y * this.width + x) * 3;
							int j = ((this.height - 1 - y) * this.width + x) * 3;
							byte t0, t1, t2;
							// The temporaries are written back last, so on the middle row of an
							// odd height, where i equals j, the first and third bytes still end up
							// swapped; height 3 visits rows 0 and 1, and row 1 is that middle row.
							t0 = rgba[i + 0];
							t1 = rgba[i + 1];
							t2 = rgba[i + 2];
							rgba[i + 0] = rgba[j + 2];
							rgba[i + 1] = rgba[j + 1];
							rgba[i + 2] = rgba[j + 0];
							rgba[j + 0] = t2;
							rgba[j + 1] = t1;
							rgba[j + 2] = t0;
						}
					}
					this.texture = new TextureByte(3,
							this.width,
							this.height,
							1,
							rgba);
				}
					break;
				case 5: {
					// flip vertically and swap red/blue
					for(int y = 0;y < ((this.height + 1) >> 1);y++) {
						for(int x = 0;x < this.width;x++) {
							int i = (y * this.width + x) << 2;
							int j = ((this.height - 1 - y) * this.width + x) << 2;
							byte t0, t1, t2, t3;
							t0 = rgba[i + 0];
							t1 = rgba[i + 1];
							t2 = rgba[i + 2];
							t3 = rgba[i + 3];
							// Same flip and swap as format 4 with four bytes per pixel; the fourth
							// byte moves with its pixel but keeps its place within it.
							rgba[i + 0] = rgba[j + 2];
							rgba[i + 1] = rgba[j + 1];
							rgba[i + 2] = rgba[j + 0];
							rgba[i + 3] = rgba[j + 3];
							rgba[j + 0] = t2;
							rgba[j + 1] = t1;
							rgba[j + 2] = t0;
							rgba[j + 3] = t3;
						}
					}
					this.texture = new TextureByte(4,
							this.width,
							this.height,
							1,
							rgba);
				}
					break;
				case 6:
					Log.println("MDL7 texture ignored, contact support");
					this.texture = null;
					break;
				default:
					this.texture = null;
					break;
			}
			// Read only after the pixel and mipmap bytes, because the Colors block follows them in
			// the file.
			this.colors = (extra ? new Colors() : null);
		}
	}

	public final class Mesh2 {
		public final String name;

		public final int materialCount;
		private int uvCount;
		private int faceCount;
		private int normalCount;
		private int boneCount;

		final public Material2 [] materials;
		final public TexCoords texCoords;
		public final Faces2 faces;
		public final Normals normals;
		public final Bone [] bones;

		public Mesh2() throws IOException {
			// Four bytes and an int are skipped before the 16-character name and the five counts.
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readInt();
			this.name = stream.readString(16).trim();
			materialCount = stream.readInt();
			uvCount = stream.readInt();
			faceCount = stream.readInt();
			normalCount = stream.readInt();
			boneCount = stream.readInt();
			// The sections follow in this order: materials, texture coordinates, faces, normals,
			// bones.
			this.materials = new Material2 [ checkedSize(this.materialCount) ];
			for(int i = 0; i < materials.length;i++) {
				this.materials[i] = new Material2();
			}
			this.texCoords = new TexCoords(this.uvCount);
			// Faces2 receives this mesh while it is still being built and reads materialCount,
			// which is assigned above.
			this.faces = new Faces2(this, this.faceCount);
			this.normals = new Normals(this.normalCount);
			this.bones = new Bone [ checkedSize(this.boneCount) ];
			for(int i = 0; i < bones.length; i++) {
				this.bones[i] = new Bone();
			}
		}
	}

	/**
	 * Adds one mesh per MDL7 mesh: the vertices of its bones in bone order, its faces and texture
	 * coordinates, and its materials (texture file or colours).
	 */
	public final void buildModel(Model model, ModelReaderSettings settings) {
		// Default lighting is resolved to per-vertex lighting before it reaches GeometryIndexed.
		LightingMode lighting = settings.lighting == LightingMode.Default ? LightingMode.PerVertex : settings.lighting;
		for(Mesh2 mesh2 : this.meshes) {
			// Face material indices are local to the mesh, so the model's material count before
			// this mesh's materials are added becomes their shift; with 3 existing materials, face
			// material 1 maps to 4.
			int materialOffset = model.getNumMaterials();
			for(Material2 material2 : mesh2.materials) {
				MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(material2.name));
				if(material2.colors != null) {
					// Only red, green and blue are copied; the alpha read in Colors is not used.
					material.getSurfaceDefault().ambient.set(material2.colors.ambient.r, material2.colors.ambient.g, material2.colors.ambient.b);
					material.getSurfaceDefault().diffuse.set(material2.colors.diffuse.r, material2.colors.diffuse.g, material2.colors.diffuse.b);
					material.getSurfaceDefault().specular.set(material2.colors.specular.r, material2.colors.specular.g, material2.colors.specular.b);
					material.getSurfaceDefault().emission.set(material2.colors.emissive.r, material2.colors.emissive.g, material2.colors.emissive.b);
					material.getSurfaceDefault().setShininess(material2.colors.shininess);
				}
				if(material2.path != null && !material2.path.isEmpty()) {
					Map map = new Map(Map.MapType.Diffuse);
					// Backslashes become forward slashes before the path is wrapped in a Stream,
					// and its getName result goes through settings.textureName.
					map.setTexture(model.assets, settings.textureName(new Stream(material2.path.replace('\\', '/')).getName()));
					material.getSurfaceDefault().getMapList().put(map);
				}
				model.addMaterial(material);
			}
			// The mesh's vertex array is the bones' vertices end to end in bone order; a bone with
			// 2 vertices followed by one with 3 fills positions 0-1 and then 2-4.
			int vertexCount = 0;
			for(Bone bone : mesh2.bones) {
				vertexCount += bone.vertexCount;
			}
			VertexData vertexData = new VertexData();
			vertexData.positions = new Vec3Array(vertexCount);
			int next = 0;
			for(Bone bone : mesh2.bones) {
				for(int c = 0; c < bone.vertexCount; c++, next++) {
					vertexData.positions.set(next, bone.vertices.positions[3 * c], bone.vertices.positions[3 * c + 1], bone.vertices.positions[3 * c + 2]);
				}
			}
			// Texture coordinates are attached only when the mesh has any.
			if(mesh2.texCoords.uvs.length > 0) {
				vertexData.texCoords = new Vec2Array(mesh2.texCoords.uvs);
			}
			GeometryIndexed geometry = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
			geometry.setFaces(mesh2.faces.description);
			Mesh mesh = new Mesh();
			mesh.name = mesh2.name;
			for(GeometryData data : geometry.buildGeometry(vertexData, false)) {
				Object key = data.getMaterialKey();
				// Only non-negative integer keys are shifted, so -1 (no material) stays -1.
				if(key instanceof Integer && (Integer)key >= 0) {
					data.setMaterialKey((Integer)key + materialOffset);
				}
				mesh.addGeometry(data);
			}
			model.getMeshes().add(mesh);
		}
	}

	public final class Joint2 {
		public final String name;
		public final int index;
		public final float valueX;
		public final float valueY;
		public final float valueZ;

		public Joint2() throws IOException {
			// 0x24 is 36 bytes: a short index, a padding short, three floats and a 0x14 (20)
			// character name.
			if(header.jointChunkSize != 0x24) {
				throw new IOException(header.jointChunkSize + " != " + 0x24 + " #109");
			}
			this.index = stream.readShort();
			stream.readShort();
			this.valueX = stream.readFloat();
			this.valueY = stream.readFloat();
			this.valueZ = stream.readFloat();
			this.name = stream.readString(0x14).trim();
		}
	}

	final class Header {
		public final String magic;
		public final int jointChunkSize;
		public final int materialChunkSize;
		public final int colorElementSize;
		public final int colorChunkSize;
		public final int texCoordChunkSize;
		public final int faceFormat;
		public final int normalFormat;
		public final int vertexFormat;
		public final int matrixChunkSize;
		public final int boneChunkSize;

		public final int jointCount;
		public final int meshCount;

		public Header() throws IOException {
			// Four-character magic, then a skipped int, the joint and mesh counts, three more
			// skipped ints, and ten shorts giving the record sizes and format codes that the inner
			// classes check.
			this.magic = stream.readString(4);
			stream.readInt();
			this.jointCount = stream.readInt();
			this.meshCount = stream.readInt();
			stream.readInt();
			stream.readInt();
			stream.readInt();
			this.jointChunkSize = stream.readShort();
			this.materialChunkSize = stream.readShort();
			this.colorElementSize = stream.readShort();
			this.colorChunkSize = stream.readShort();
			this.texCoordChunkSize = stream.readShort();
			this.faceFormat = stream.readShort();
			this.normalFormat = stream.readShort();
			this.vertexFormat = stream.readShort();
			this.matrixChunkSize = stream.readShort();
			this.boneChunkSize = stream.readShort();
		}
	}
}
