/*
 * Collects vertex and index data for one mesh in direct buffers and draws it through a shader or
 * the fixed function pipeline. Callers reserve vertex and index counts per polygon type, call
 * alloc, write vertices and indices with the put methods, then call rewind, which narrows every
 * view to what was written and makes the batch drawable. Drawing uploads to a vertex buffer object
 * when supported, otherwise it passes client-side arrays and issues one indexed draw per polygon
 * type that has indices. Volatile batches take their buffers from BufferPool between a push in
 * alloc and a pop in free, while persistent batches keep and reuse theirs. Shaders and the shared
 * volatile upload state are created lazily and cached per context in GLc slots.
 */
package com.ixledex.renderer;

import app.engine.BatchVertexBuffer;
import app.engine.RenderState2;
import app.engine.ShaderBinder;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Check;
import com.ixledex.light.Lights;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderParam;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Vertex attributes are stored planar, not interleaved: all positions, then all texture
 * coordinates, then all normals, then all colors, each in its own slice of vertexBuffer.
 */
public final class Batch implements IDestroyable
{
	/**
	 * Scratch arrays of six slots, the most any single put call writes at once (a quad split into
	 * two triangles); putPatch writes in chunks of this size.
	 */
	private final int[] indicesInt = new int[6];
	private final short[] indicesShort = new short[6];

	/**
	 * Persistent batches keep their buffers across free and may own a VAO and upload state;
	 * volatile ones borrow pooled buffers.
	 */
	private final boolean persistent;
	private boolean dynamicHint;
	/**
	 * Set by alloc; decides whether index views are short or int views and whether draws pass the
	 * unsigned short or unsigned int index type.
	 */
	public boolean useShortIndices;

	/**
	 * Counts reserved vertices until alloc; rewind replaces it with the number of vertices
	 * actually written.
	 */
	private int numVertices;
	private int numPatchVertices;
	private int positionComponents;
	public int texCoordComponents;
	private int normalComponents;
	private int colorComponents;

	public int texCoordOffset;
	public int normalOffset;
	public int colorOffset; // <- actually byte offset

	private int vertexBufferSize;
	private int indexBufferSize;

	private boolean colorsEnabled;
	private boolean texCoordsEnabled;
	private boolean normalsEnabled;

	/**
	 * Indices reserved per polygon type through reserve, indexed by ordinal.
	 */
	private final int[] typeCounts = new int[PolygonType.getNumTypes()];
	/**
	 * Indices written per type, filled by rewind and used as draw counts; zero for types that were
	 * not written.
	 */
	public final int[] drawCounts = new int[PolygonType.getNumTypes()];
	/**
	 * Start of each type's slice in the index buffer, counted in index elements rather than bytes.
	 */
	public final int[] typeOffsets = new int[PolygonType.getNumTypes()];

	public ByteBuffer vertexBuffer;
	private FloatBuffer positionBuffer;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer normalBuffer;
	private ByteBuffer colorBuffer;

	public ByteBuffer indexBuffer;
	private final ShortBuffer[] shortIndexViews = new ShortBuffer[PolygonType
			.getNumTypes()];
	private final IntBuffer[] intIndexViews = new IntBuffer[PolygonType
			.getNumTypes()];

	private HwVao vao;
	private BatchVertexBuffer vaoState;

	private IBatchAttributes userAttributes;

	/**
	 * True before alloc and again after rewind or free; isAllocated returns the negation, so it is
	 * true only while data is being written.
	 */
	private boolean unallocated;
	/**
	 * False only between the pool push in allocBuffers and the pop in free, which keeps the push
	 * and pop paired.
	 */
	private boolean poolIdle;
	/**
	 * Set by rewind so the next draw re-uploads persistent vertex buffer state even if its format
	 * is unchanged.
	 */
	private boolean rewound;

	/**
	 * Set by rewind when no indices were written; draw methods then return without drawing.
	 */
	private boolean empty;

	public static final Batch newPersistent()
	{
		return new Batch(true);
	}

	public static final Batch newVolatile()
	{
		return new Batch(false);
	}

	private Batch(boolean persistent)
	{
		super();
		this.persistent = persistent;
		// Volatile batches start with the dynamic hint, which keeps them on the shared VAO and the
		// shared upload state.
		this.dynamicHint = !persistent;
		this.unallocated = true;
		this.poolIdle = true;
	}

	/**
	 * Set a hint whether this model was being used dynamically or static. In
	 * case of dynamic use, no VAOs will be created as they are most likely to
	 * save performance if the model is static.
	 * 
	 * @param dynamicHint <code>true</code> if the model will most likely be modified
	 *           after initialization/loading
	 */
	public final void setDynamicHint(boolean dynamicHint)
	{
		this.dynamicHint = dynamicHint;
	}

	/**
	 * Custom attributes are bound together with the vertex arrays of this
	 * batch.
	 * 
	 * @param userAttributes the attributes bound when rendering this batch
	 */
	public final void setUserAttributes(IBatchAttributes userAttributes)
	{
		this.userAttributes = userAttributes;
	}

	/**
	 * Get the user attributes used for this batch
	 * 
	 * @return the batch attributes used with this model
	 */
	public final IBatchAttributes getUserAttributes()
	{
		return userAttributes;
	}

	/**
	 * Lets the attributes set through setUserAttributes add their own vertex attributes while the
	 * VAO is bound; does nothing when none are set.
	 */
	public final void applyUserAttributes(IGL igl, HwVao vao)
	{
		final IBatchAttributes ua;

		if ((ua = userAttributes) != null)
		{
			ua.bindAttributes(igl, vao);
		}
	}

	/**
	 * Adds to the totals rather than replacing them, so several meshes can be reserved into one
	 * batch. For example, reserve(4, 6, TRIANGLES) twice gives 8 vertices and 12 triangle indices.
	 */
	public final void reserve(int vertices, int indices, PolygonType type)
	{
		numVertices += vertices;
		typeCounts[type.ordinal()] += indices;
	}

	public final boolean isAllocated()
	{
		return !unallocated;
	}

	/**
	 * After rewind, isAllocated is false, so the expression passed here holds in the rewound,
	 * drawable state.
	 */
	private void checkAllocated()
	{
		Check.checkState(!isAllocated());
	}

	/**
	 * A texture coordinate flag maps to two components per vertex.
	 */
	public final void alloc(boolean hasTexCoords, boolean hasNormals,
	                        boolean hasColors)
	{
		alloc(hasTexCoords ? 2 : 0, hasNormals, hasColors);
	}

	public final void alloc(int texCoords, boolean hasNormals,
	                        boolean hasColors)
	{
		int totalIndices = 0;

		for (final int indices : typeCounts)
		{
			totalIndices += indices;
		}

		// A volatile batch must be freed before it is allocated again, and at least one vertex and
		// one index must have been reserved.
		if (!poolIdle || totalIndices == 0 || numVertices == 0)
		{
			throw new IllegalStateException();
		}

		positionComponents = 3;
		this.texCoordComponents = texCoords;
		this.normalComponents = hasNormals ? 3 : 0;
		this.colorComponents = hasColors ? 4 : 0;

		texCoordsEnabled = this.texCoordComponents != 0;
		normalsEnabled = normalComponents != 0;
		colorsEnabled = this.colorComponents != 0;

		// Float attributes take four bytes per component; colors take one byte per component.
		// Example: 100 vertices with 2 texture coordinates, normals and colors give 1200, 800,
		// 1200 and 400 bytes, so the offsets are 1200, 2000 and 3200, and the vertex buffer is
		// 3600 bytes.
		final int positionBytes = (positionComponents << 2) * numVertices;
		final int texCoordBytes = (this.texCoordComponents << 2) * numVertices;
		final int normalBytes = (normalComponents << 2) * numVertices;
		final int colorBytes = this.colorComponents * numVertices;

		texCoordOffset = positionBytes;
		normalOffset = texCoordOffset + texCoordBytes;
		colorOffset = normalOffset + normalBytes;

		// Short indices are chosen when the total index count over all types is at most 65534 and
		// every vertex number fits in 16 bits. Every put method narrows each vertex number to a
		// short when this is set.
		useShortIndices = totalIndices <= 0x0000FFFE && numVertices <= 0x0000FFFF;

		final int vertexSize = positionBytes + texCoordBytes + normalBytes
		        + colorBytes;
		// Example: 12 indices take 24 bytes as shorts or 48 bytes as ints.
		final int indexSize = (useShortIndices ? 2 : 4) * totalIndices;

		allocBuffers(vertexSize, indexSize);
	}

	/**
	 * The byte sizes are recomputed here from the component counts set by alloc, so it relies on
	 * alloc having set them and the offsets first.
	 */
	private void allocBuffers(int vertexByteCount, int indexByteCount)
	{
		vertexBufferSize = vertexByteCount;
		indexBufferSize = indexByteCount;

		final int positionBytes = (positionComponents << 2) * numVertices;
		final int texCoordBytes = (texCoordComponents << 2) * numVertices;
		final int normalBytes = (normalComponents << 2) * numVertices;
		final int colorBytes = colorComponents * numVertices;

		// The pool push is matched by the pop in free, guarded by poolIdle.
		if (!persistent)
		{
			BufferPool.push();
			poolIdle = false;
		}

		if (persistent)
		{
			// A persistent buffer is reallocated only when the new size exceeds its capacity;
			// otherwise it is reused and viewed over the first vertexBufferSize bytes.
			if (vertexBuffer == null || vertexBufferSize > vertexBuffer.capacity())
			{
				vertexBuffer = BufferAllocator.newByteBuffer(vertexBufferSize);
			}
			else
			{
				BufferPool.viewBufferElements(vertexBuffer, 0, vertexBufferSize);
			}
		}
		else
		{
			vertexBuffer = BufferPool.useByteBuffer(vertexBufferSize);
		}

		// Each attribute gets its own typed slice at its byte offset; attributes with zero
		// components have no slice, and the put methods skip them through the has-checks.
		positionBuffer = Renderer.sliceBuffer(vertexBuffer, 0, positionBytes)
		        .asFloatBuffer();
		texCoordBuffer = texCoordBytes == 0 ? null : Renderer
		        .sliceBuffer(vertexBuffer, texCoordOffset, texCoordBytes)
		        .asFloatBuffer();
		normalBuffer = normalBytes == 0 ? null : Renderer.sliceBuffer(
		        vertexBuffer, normalOffset, normalBytes).asFloatBuffer();
		colorBuffer = colorBytes == 0 ? null : Renderer.sliceBuffer(
		        vertexBuffer, colorOffset, colorBytes);

		if (persistent)
		{
			if (indexBuffer == null || indexBufferSize > indexBuffer.capacity())
			{
				indexBuffer = BufferAllocator.newByteBuffer(indexBufferSize);
			}
			else
			{
				indexBuffer.limit(indexBufferSize);
			}
		}
		else
		{
			indexBuffer = BufferPool.useByteBuffer(indexBufferSize);
		}

		int indexOffset = 0;

		for (final PolygonType type : PolygonType.VALUES)
		{
			final int i = type.ordinal();
			final int a = typeCounts[i];

			// Types with nothing reserved get no view, and their typeOffsets entry keeps its
			// previous value.
			if (a <= 0)
			{
				shortIndexViews[i] = null;
				intIndexViews[i] = null;
				continue;
			}

			typeOffsets[i] = indexOffset;

			if (useShortIndices)
			{
				shortIndexViews[i] = BufferPool.viewBufferElements(
				        indexBuffer.asShortBuffer(), indexOffset, a);
				intIndexViews[i] = null;
			}
			else
			{
				shortIndexViews[i] = null;
				intIndexViews[i] = BufferPool.viewBufferElements(indexBuffer
				        .asIntBuffer(), indexOffset, a);
			}

			indexOffset += a;
		}

		unallocated = false;
	}

	public final void putVertex(float[] position, float[] texCoords,
	                            float[] normals, byte[] colors)
	{
		putVertex(1, position, texCoords, normals, colors);
	}

	/**
	 * Copies vertices times the component count from the start of each array, for example 3
	 * vertices means 9 position floats; array lengths and the remaining space in each slice must
	 * cover that count.
	 */
	public final void putVertex(int vertices, float[] position,
	                            float[] texCoords, float[] normals, byte[] colors)
	{
		positionBuffer.put(position, 0, vertices * positionComponents);

		if (hasTexCoords())
		{
			texCoordBuffer.put(texCoords, 0, vertices * texCoordComponents);
		}

		if (hasNormals())
		{
			normalBuffer.put(normals, 0, vertices * normalComponents);
		}

		if (hasColors())
		{
			colorBuffer.put(colors, 0, vertices * colorComponents);
		}
	}

	/**
	 * Needs the type to have been reserved with a positive count, since unreserved types have no
	 * view.
	 */
	private int remainingElements(PolygonType type)
	{
		return useShortIndices ? shortIndexViews[type.ordinal()].remaining()
		        : intIndexViews[type.ordinal()].remaining();
	}

	/**
	 * With short indices the vertex number is narrowed to a short, so numbers above 65535 wrap.
	 */
	public final void putPoint(int vertex)
	{
		if (useShortIndices)
		{
			indicesShort[0] = (short) vertex;
			shortIndexViews[PolygonType.POINTS_INDEX].put(indicesShort[0]);
		}
		else
		{
			indicesInt[0] = vertex;
			intIndexViews[PolygonType.POINTS_INDEX].put(indicesInt[0]);
		}
	}

	/**
	 * Fills the rest of the points slice with consecutive vertex numbers starting at 0.
	 */
	public final void putPoints()
	{
		final int last = remainingElements(PolygonType.POINTS);

		for (int v = 0; v < last; v++)
		{
			putPoint(v);
		}
	}

	public final void putLine(int vertex1, int vertex2)
	{
		if (useShortIndices)
		{
			indicesShort[0] = (short) vertex1;
			indicesShort[1] = (short) vertex2;
			shortIndexViews[PolygonType.LINES_INDEX].put(indicesShort, 0, 2);
		}
		else
		{
			indicesInt[0] = vertex1;
			indicesInt[1] = vertex2;
			intIndexViews[PolygonType.LINES_INDEX].put(indicesInt, 0, 2);
		}
	}

	/**
	 * Pairs consecutive vertices: 8 remaining indices give lines (0,1), (2,3), (4,5), (6,7).
	 */
	public final void putLines()
	{
		final int last = remainingElements(PolygonType.LINES) / 2;

		for (int i = 0; i < last; i++)
		{
			final int i2 = i << 1;
			putLine(i2, i2 + 1);
		}
	}

	/**
	 * Connects each vertex to the next and the last back to the first: 8 remaining indices give 4
	 * lines (0,1), (1,2), (2,3), (3,0).
	 */
	public final void putLineLoop()
	{
		final int last = remainingElements(PolygonType.LINES) / 2;

		for (int i = 0; i < last; i++)
		{
			final int i2 = (i + 1) % last;
			putLine(i, i2);
		}
	}

	/**
	 * Chains vertices: 8 remaining indices give 4 lines (0,1), (1,2), (2,3), (3,4).
	 */
	public final void putLineStrip()
	{
		final int last = remainingElements(PolygonType.LINES) / 2;

		for (int i = 0; i < last; i++)
		{
			final int i2 = i + 1;
			putLine(i, i2);
		}
	}

	public final void putTriangle(int vertex1, int vertex2, int vertex3)
	{
		if (useShortIndices)
		{
			indicesShort[0] = (short) vertex1;
			indicesShort[1] = (short) vertex2;
			indicesShort[2] = (short) vertex3;
			shortIndexViews[PolygonType.TRIANGLES_INDEX].put(indicesShort, 0, 3);
		}
		else
		{
			indicesInt[0] = vertex1;
			indicesInt[1] = vertex2;
			indicesInt[2] = vertex3;
			intIndexViews[PolygonType.TRIANGLES_INDEX].put(indicesInt, 0, 3);
		}
	}

	/**
	 * Groups consecutive vertices: 9 remaining indices give (0,1,2), (3,4,5), (6,7,8).
	 */
	public final void putTriangles()
	{
		final int last = remainingElements(PolygonType.TRIANGLES) / 3;

		for (int i = 0; i < last; i++)
		{
			final int i3 = i * 3;
			putTriangle(i3, i3 + 1, i3 + 2);
		}
	}

	/**
	 * Every triangle shares vertex 0: 9 remaining indices give (0,1,2), (0,2,3), (0,3,4).
	 */
	public final void putTriangleFan()
	{
		final int last = remainingElements(PolygonType.TRIANGLES) / 3;

		for (int i = 0; i < last; i++)
		{
			final int i1 = i + 1;
			final int i2 = i + 2;
			putTriangle(0, i1, i2);
		}
	}

	/**
	 * Each triangle shifts by one vertex: 9 remaining indices give (0,1,2), (1,2,3), (2,3,4).
	 */
	public final void putTriangleStrip()
	{
		final int last = remainingElements(PolygonType.TRIANGLES) / 3;

		for (int i = 0; i < last; i++)
		{
			final int i1 = i + 1;
			final int i2 = i + 2;
			putTriangle(i, i1, i2);
		}
	}

	/**
	 * Splits the quad along the v1 to v3 diagonal into triangles (v1,v2,v3) and (v1,v3,v4),
	 * writing six triangle indices.
	 */
	public final void putQuadAsTriangle(int v1, int v2, int v3, int v4)
	{
		if (useShortIndices)
		{
			indicesShort[0] = (short) v1;
			indicesShort[1] = (short) v2;
			indicesShort[2] = (short) v3;
			indicesShort[3] = (short) v1;
			indicesShort[4] = (short) v3;
			indicesShort[5] = (short) v4;
			shortIndexViews[PolygonType.TRIANGLES_INDEX].put(indicesShort, 0, 6);
		}
		else
		{
			indicesInt[0] = v1;
			indicesInt[1] = v2;
			indicesInt[2] = v3;
			indicesInt[3] = v1;
			indicesInt[4] = v3;
			indicesInt[5] = v4;
			intIndexViews[PolygonType.TRIANGLES_INDEX].put(indicesInt, 0, 6);
		}
	}

	/**
	 * Short indices are narrowed and written in chunks of at most six to fit the scratch array; 14
	 * vertices go out as 6, 6 and 2.
	 */
	public final void putPatch(int... vertices)
	{
		if (useShortIndices)
		{
			for (int i = 0; i < vertices.length;)
			{
				final int numLeft = MathFunc.min(vertices.length - i, 6);

				for (int l = 0; l < numLeft; l++)
				{
					indicesShort[l] = (short) vertices[i + l];
				}

				shortIndexViews[PolygonType.PATCHES_INDEX].put(indicesShort, 0,
				        numLeft);
				i += numLeft;
			}
		}
		else
		{
			intIndexViews[PolygonType.PATCHES_INDEX].put(vertices);
		}
	}

	/**
	 * Turns the written data into the drawable state. Without a prior alloc it only marks the
	 * batch empty and returns false.
	 */
	public final boolean rewind()
	{
		if (!isAllocated())
		{
			empty = true;
			return !empty;
		}

		// Each attribute slice is narrowed to the part written so far, and the vertex count
		// becomes the written floats divided by three.
		BufferPool.viewBufferElements(positionBuffer, 0, positionBuffer.position());
		numVertices = positionBuffer.remaining() / positionComponents;

		if (hasTexCoords())
		{
			BufferPool.viewBufferElements(texCoordBuffer, 0, texCoordBuffer.position());
		}

		if (hasNormals())
		{
			BufferPool.viewBufferElements(normalBuffer, 0, normalBuffer.position());
		}

		if (hasColors())
		{
			BufferPool.viewBufferElements(colorBuffer, 0, colorBuffer.position());
		}

		int totalIndices = 0;

		for (final PolygonType type : PolygonType.VALUES)
		{
			final int i = type.ordinal();
			int a = 0;

			if (shortIndexViews[i] != null)
			{
				// Written indices are the view position minus the type's start offset; a type with
				// none written loses its view, and the rest are narrowed to the written range.
				a = shortIndexViews[i].position() - typeOffsets[i];

				if (a == 0)
				{
					shortIndexViews[i] = null;
				}
				else
				{
					BufferPool.viewBufferElements(shortIndexViews[i], typeOffsets[i], a);
				}
			}
			else if (intIndexViews[i] != null)
			{
				a = intIndexViews[i].position() - typeOffsets[i];

				if (a == 0)
				{
					intIndexViews[i] = null;
				}
				else
				{
					BufferPool.viewBufferElements(intIndexViews[i], typeOffsets[i], a);
				}
			}

			drawCounts[i] = a;
			totalIndices += a;
		}

		// Returning to the unallocated state is what makes checkAllocated pass during drawing;
		// rewound forces the next persistent upload.
		unallocated = true;
		rewound = true;
		empty = totalIndices <= 0;

		return !empty;
	}

	/**
	 * Frees the buffers and returns them into the memory pool if possible. All
	 * previously viewed data will be lost. A new view must be created before
	 * this mesh can be rendered again.
	 */
	public final void free()
	{
		// Persistent batches keep their vertex and index buffers and user attributes so a later
		// allocBuffers can reuse a buffer of sufficient capacity.
		if (!persistent)
		{
			vertexBuffer = null;
			indexBuffer = null;
			userAttributes = null;
		}

		positionBuffer = null;
		texCoordBuffer = null;
		normalBuffer = null;
		colorBuffer = null;

		Arrays.fill(shortIndexViews, null);
		Arrays.fill(intIndexViews, null);
		Arrays.fill(typeCounts, 0);
		Arrays.fill(drawCounts, 0);
		// Minus one marks every type as having no slice until allocBuffers assigns offsets.
		Arrays.fill(typeOffsets, -1);

		numVertices = 0;
		numPatchVertices = 0;
		unallocated = true;

		if (!poolIdle)
		{
			poolIdle = true;
			BufferPool.pop();
		}
	}

	public final int getNumVertices()
	{
		return numVertices;
	}

	/**
	 * Positions always have three components, so written floats divided by three give the vertex
	 * count.
	 */
	public final int getNumVerticesWritten()
	{
		return positionBuffer.position() / 3;
	}

	/**
	 * Derived from the index buffer's remaining elements; used only as the vertex figure reported
	 * to BatchProfile.
	 */
	public final int getNumVerticesToRender()
	{
		return indexBuffer.remaining() / 3;
	}

	public final int getNumIndicesToRender()
	{
		int a = 0;

		for (final int index : drawCounts)
		{
			a += index;
		}

		return a;
	}

	public final boolean hasTexCoords()
	{
		return texCoordComponents != 0;
	}

	public final boolean hasNormals()
	{
		return normalComponents != 0;
	}

	public final boolean hasColors()
	{
		return colorComponents != 0;
	}

	/**
	 * The enable methods refuse attributes the batch was allocated without, while the disable
	 * methods only clear the flag that draw and shader selection read.
	 */
	public final void disableTexCoords()
	{
		texCoordsEnabled = false;
	}

	public final void enableTexCoords()
	{
		if (!hasTexCoords())
		{
			throw new IllegalStateException();
		}

		texCoordsEnabled = true;
	}

	public final void disableNormals()
	{
		normalsEnabled = false;
	}

	public final void enableNormals()
	{
		if (!hasNormals())
		{
			throw new IllegalStateException();
		}

		normalsEnabled = true;
	}

	public final void disableColors()
	{
		colorsEnabled = false;
	}

	public final void enableColors()
	{
		if (!hasColors())
		{
			throw new IllegalStateException();
		}

		colorsEnabled = true;
	}

	/**
	 * Only releases the GL objects owned by a static persistent batch; the shared VAO and the
	 * shared volatile state are left alone.
	 */
	@Override
	public final void destroy(IGLApi igl)
	{
		if (vaoState != null)
		{
			vaoState.destroy(igl);
			vaoState = null;
		}

		if (vao != null)
		{
			vao.destroy(igl);
			vao = null;
		}
	}

	public final int positionBytes()
	{
		return (positionComponents << 2) * numVertices;
	}

	public final int texCoordBytes()
	{
		return (texCoordComponents << 2) * numVertices;
	}

	public final int normalBytes()
	{
		return (normalComponents << 2) * numVertices;
	}

	public final int colorBytes()
	{
		return colorComponents * numVertices;
	}

	/**
	 * Example: 100 vertices with normals only gives 1200 position bytes plus 1200 normal bytes,
	 * 2400 in total.
	 */
	public final int totalBytes(boolean useTexCoords, boolean useNormals, boolean useColors)
	{
		int i = positionBytes();

		if (useTexCoords)
		{
			i += texCoordBytes();
		}

		if (useNormals)
		{
			i += normalBytes();
		}

		if (useColors)
		{
			i += colorBytes();
		}

		return i;
	}

	/**
	 * True when the selected attributes add up to exactly the remaining vertex bytes, so the
	 * buffer can be copied as a whole.
	 */
	public final boolean sizeMatches(boolean useTexCoords, boolean useNormals, boolean useColors)
	{
		return totalBytes(useTexCoords, useNormals, useColors) == vertexBuffer.remaining();
	}

	/**
	 * Directly copies vertex data into the given byte buffer and rewinds it.
	 * 
	 * @param buffer the destination byte buffer
	 */
	public final void copyTo(ByteBuffer buffer, boolean useTexCoords,
	                         boolean useNormals, boolean useColors)
	{
		if (sizeMatches(useTexCoords, useNormals, useColors))
		{
			buffer.put(vertexBuffer);
		}
		else
		{
			// Otherwise only the selected sections are copied one after another, keeping the
			// planar order, and the source position and limit are restored afterwards so later
			// copies see the same view.
			final int position = vertexBuffer.position();
			final int limit = vertexBuffer.limit();

			BufferPool.viewBufferElements(vertexBuffer, 0, positionBytes());
			buffer.put(vertexBuffer);

			if (hasTexCoords() && useTexCoords)
			{
				BufferPool.viewBufferElements(vertexBuffer, texCoordOffset, texCoordBytes());
				buffer.put(vertexBuffer);
			}

			if (hasNormals() && useNormals)
			{
				BufferPool.viewBufferElements(vertexBuffer, normalOffset, normalBytes());
				buffer.put(vertexBuffer);
			}

			if (hasColors() && useColors)
			{
				BufferPool.viewBufferElements(vertexBuffer, colorOffset, colorBytes());
				buffer.put(vertexBuffer);
			}

			vertexBuffer.limit(limit);
			vertexBuffer.position(position);
		}

		buffer.rewind();
	}

	public final void render(IGLApi igl, boolean useTexture, boolean litMode)
	{
		render(igl, useTexture, litMode, false, null);
	}

	/**
	 * An SDF draw needs a texture; without shader support it falls back to the fixed function
	 * path, with useTexture deciding texture coordinate use.
	 */
	public final void render(IGLApi igl, boolean useTexture, boolean litMode,
	                         boolean sdf, Lights<?> lights)
	{
		if (!(useTexture || !sdf))
		{
			throw new IllegalStateException();
		}

		if (empty)
		{
			return;
		}

		checkAllocated();

		final IGL gl;

		if (!(gl = igl.getGL()).isSupported(GLApiExt.shader))
		{
			drawWithShader(gl, null, 1, useTexture, lights);
			return;
		}

		// Shader selection may end with no shader when loading fails, in which case nothing is
		// drawn.
		final Shader shader = selectShader(igl, useTexture, litMode, sdf, lights);

		if (!empty)
		{
			checkAllocated();

			if (shader != null && gl.isSupported(GLApiExt.shader))
			{
				shader.bind(gl);
				// Uniforms and lights are applied between bind and unbind. The shader path takes
				// texture coordinates from attribute locations, so usePlayerState is passed as
				// false.
				ShaderBinder.applyUniforms(gl, null, null, shader, lights, null, null);
				shader.sendUniforms(gl);
				drawWithShader(gl, shader, 1, false, lights);
				shader.unbind(gl);
			}
		}
	}

	/**
	 * Draws this batch. Without a shader, the fixed function pipeline is used.
	 * 
	 * @param igl The {@link IGL}.
	 * @param shader The Shader
	 * @param instances Full instances count.
	 * @param usePlayerState whether texture coordinates are used on the fixed
	 *           function path
	 * @param lights The lights used if shader is null
	 */
	public final void drawWithShader(IGL igl, Shader shader, int instances,
	                                 boolean usePlayerState, Lights<?> lights)
	{
		if (empty)
		{
			return;
		}

		checkAllocated();

		if (shader != null)
		{
			// Instanced draws are skipped entirely when the context cannot instance.
			if (instances > 1 && !igl.isSupported(GLApiExt.instancing))
			{
				return;
			}

			if (numPatchVertices > 0)
			{
				igl.glPatchParameter(36466, numPatchVertices); // GL_PATCH_VERTICES
			}

			final int aPos = shader.getAttributeLocation(ShaderIn.vertex);
			final int aTc = shader.getAttributeLocation(ShaderIn.uv);
			final int aNorm = shader.getAttributeLocation(ShaderIn.normal);
			final int aCol = shader.getAttributeLocation(ShaderIn.color);

			// An attribute is fed only if it is enabled, was allocated, and the shader exposes a
			// location for it.
			final boolean useTexCoords = texCoordsEnabled && hasTexCoords() && aTc != -1;
			final boolean useNormals = normalsEnabled && hasNormals() & aNorm != -1;
			final boolean useColors = colorsEnabled && hasColors() & aCol != -1;

			final HwVao vao = obtainVao(igl);

			if (BatchVertexBuffer.isVboSupported(igl))
			{
				BatchVertexBuffer state;

				if ((state = persistentState()) != null)
				{
					// Persistent state is re-uploaded only after a rewind or when the set of
					// attributes changes, while shared volatile state is uploaded before every
					// draw.
					if (rewound
					        || !state.matchesFormat(useTexCoords, useNormals,
					                useColors))
					{
						state.upload(igl, this, useTexCoords, useNormals, useColors);
					}

					rewound = false;
				}
				else
				{
					state = volatileState(igl);
					state.upload(igl, this, useTexCoords, useNormals, useColors);
				}

				state.draw(igl, instances, vao, this, true, aPos, aTc, aNorm, aCol);
			}
			else if (igl.isSupported(GLApiExt.va))
			{
				vao.bind(igl);
				vao.enableVertexAttribArray(igl, aPos, 3, false, 0, positionBuffer, 0);

				if (useTexCoords)
				{
					vao.enableVertexAttribArray(igl, aTc, texCoordComponents, false, 0, texCoordBuffer, 0);
				}

				if (useNormals)
				{
					vao.enableVertexAttribArray(igl, aNorm, 3, false, 0, normalBuffer, 0);
				}

				if (useColors)
				{
					vao.enableVertexAttribArray(igl, aCol, 4, true, 0, colorBuffer, 0);
				}

				applyUserAttributes(igl, vao);
				vao.bindEnd(igl);

				// With plain vertex arrays, one indexed draw is issued per polygon type that has
				// written indices, each from its own slice of the index buffer.
				final int numVerticesToRender = getNumVerticesToRender();

				for (final PolygonType type : PolygonType.VALUES)
				{
					final int i = type.ordinal();
					final int count;

					if ((count = drawCounts[i]) <= 0)
					{
						continue;
					}

					// 5123 = GL_UNSIGNED_SHORT, 5125 = GL_UNSIGNED_INT
					if (instances > 1)
					{
						if (useShortIndices)
						{
							igl.glDrawElementsInstanced(type.getGlPolygonType(), count, 5123, shortIndexViews[i], instances);
						}
						else
						{
							igl.glDrawElementsInstanced(type.getGlPolygonType(), count, 5125, intIndexViews[i], instances);
						}
					}
					else if (useShortIndices)
					{
						igl.glDrawElements(type.getGlPolygonType(), count, 5123, shortIndexViews[i]);
					}
					else
					{
						igl.glDrawElements(type.getGlPolygonType(), count, 5125, intIndexViews[i]);
					}

					BatchProfile.get().newBatch(count, numVerticesToRender);
				}

				vao.unbind(igl);
			}
		}
		else
		// fixed function pipeline
		{
			// The fixed function state, including lights, is flushed before the arrays are set up.
			igl.getGLc().flush(igl, lights);

			if (numPatchVertices > 0)
			{
				igl.glPatchParameter(36466, numPatchVertices); // GL_PATCH_VERTICES
			}

			// Here texture coordinates are used only when the caller asks for them through
			// usePlayerState.
			final boolean useTexCoords = texCoordsEnabled && hasTexCoords()
			        && usePlayerState;
			final boolean useNormals = normalsEnabled && hasNormals();
			final boolean useColors = colorsEnabled && hasColors();

			final HwVao vao = obtainVao(igl);

			if (BatchVertexBuffer.isVboSupported(igl))
			{
				BatchVertexBuffer state;

				if ((state = persistentState()) != null)
				{
					if (rewound
					        || !state.matchesFormat(useTexCoords, useNormals,
					                useColors))
					{
						state.upload(igl, this, useTexCoords, useNormals, useColors);
					}

					rewound = false;
				}
				else
				{
					state = volatileState(igl);
					state.upload(igl, this, useTexCoords, useNormals, useColors);
				}

				// Attribute locations of minus one tell the upload state that no shader attributes
				// are involved.
				state.draw(igl, 1, vao, this, false, -1, -1, -1, -1);
			}
			else if (igl.isSupported(GLApiExt.va))
			{
				// 32884..32888 = GL_VERTEX/NORMAL/COLOR/TEXTURE_COORD_ARRAY,
				// 5126 = GL_FLOAT, 5121 = GL_UNSIGNED_BYTE
				vao.bind(igl);
				vao.enableClientState(igl, 32884, 3,
				        5126, 0, positionBuffer);

				if (useTexCoords)
				{
					vao.enableClientState(igl, 32888,
					        texCoordComponents, 5126, 0, texCoordBuffer);
				}

				if (useNormals)
				{
					vao.enableClientState(igl, 32885, 3,
					        5126, 0, normalBuffer);
				}

				if (useColors)
				{
					vao.enableClientState(igl, 32886, 4,
					        5121, 0, colorBuffer);
				}

				applyUserAttributes(igl, vao);
				vao.bindEnd(igl);

				int numVerticesToRender = getNumVerticesToRender();

				for (final PolygonType type : PolygonType.VALUES)
				{
					final int i = type.ordinal();
					final int count;

					if ((count = drawCounts[i]) <= 0)
					{
						continue;
					}

					if (useShortIndices)
					{
						igl.glDrawElements(type.getGlPolygonType(), count, 5123, shortIndexViews[i]);
					}
					else
					{
						igl.glDrawElements(type.getGlPolygonType(), count, 5125, intIndexViews[i]);
					}

					BatchProfile.get().newBatch(count, numVerticesToRender);
					// Vertices are reported to BatchProfile with the first drawn type only; later
					// types report zero.
					numVerticesToRender = 0;
				}

				vao.unbind(igl);
			}
		}
	}

	/**
	 * Mirrors the attribute choices of the fixed function path, and light count matters only when
	 * normals are used. Returns null without shader support.
	 */
	final Shader selectShader(IGLApi igl, boolean usePlayerState, boolean litMode,
	                          boolean sdf, Lights<?> lights)
	{
		Shader shader = null;

		if (igl.getGL().isSupported(GLApiExt.shader))
		{
			final boolean useTexCoords = texCoordsEnabled && hasTexCoords() && usePlayerState;
			final boolean useNormals = normalsEnabled && hasNormals();
			final boolean useColors = colorsEnabled && hasColors();
			final int numLights = useNormals && lights != null ? lights.getNumLights() : 0;

			shader = chooseShader(igl, useTexCoords ? texCoordComponents : 0, useColors, litMode, sdf, numLights);
		}

		return shader;
	}

	/**
	 * The first matching case wins: SDF, textured and lit, textured, vertex colors, lights,
	 * default. Example: 3 texture components without colors or lit mode select the skydome shader;
	 * a single texture component counts as untextured.
	 */
	private static Shader chooseShader(IGLApi igl, int texCoords, boolean hasColors, boolean litMode, boolean sdfFont, int numLights)
	{
		final boolean useTexCoords = texCoords >= 2;
		final boolean useNormals = litMode;

		if (sdfFont)
		{
			return sdfFontShader(igl);
		}
		else if (useTexCoords && useNormals)
		{
			return hasColors ? texturedLitColorShader(igl) : texturedLitShader(igl);
		}
		else if (useTexCoords)
		{
			if (hasColors)
			{
				return instancedShader(igl);
			}
			else
			{
				return texCoords == 3 ? skydomeShader(igl) : textureShader(igl);
			}
		}
		else if (hasColors)
		{
			return vertexColorShader(igl);
		}
		else if (numLights > 0)
		{
			return lightingShader(igl, numLights);
		}
		else
		{
			return defaultShader(igl);
		}
	}

	/**
	 * Caches the loaded shader in GLc slot 15; a failed load caches null, so the next call tries
	 * again.
	 */
	private static final Shader sdfFontShader(IGLApi igl)
	{
		final GLc state;
		Shader shader = (Shader) (state = igl.getGL().getGLc()).getObjectByType(15);

		if (shader == null) // Lazy init
		{
			shader = createGenerator(0).generateSDFont();

			if (!(shader.isLoaded() || shader.load(igl)))
			{
				shader = null;
			}

			if (shader != null)
			{
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}

			state.setObjectByType(15, shader);
		}

		return shader;
	}

	private static final Shader defaultShader(IGLApi igl)
	{
		return buildShader(igl, 4, true, false, 0, false, 0);
	}

	private static final Shader lightingShader(IGLApi igl, int numLights)
	{
		// The clamp bounds the index into the type table, which needs MAX_NUM_LIGHTS + 1
		// entries. The clamped count goes on to buildShader.
		final int numLightsLimited = MathFunc.min(numLights, ShaderUniform.BuiltIn.MAX_NUM_LIGHTS);
		final int type = GLc.TYPE_SHADER_UNIFORMCOLOR_LIGHTING[numLightsLimited];
		return buildShader(igl, type, true, false, 0, false, numLightsLimited);
	}

	private static final Shader vertexColorShader(IGLApi igl)
	{
		return buildShader(igl, 9, false, true, 0, false, 0);
	}

	private static final Shader textureShader(IGLApi igl)
	{
		return buildShader(igl, 10, true, false, 2, false, 0);
	}

	private static final Shader skydomeShader(IGLApi igl)
	{
		return buildShader(igl, 14, true, false, 3, false, 0);
	}

	private static final Shader instancedShader(IGLApi igl)
	{
		return buildShader(igl, 11, false, true, 2, false, 0);
	}

	private static final Shader texturedLitColorShader(IGLApi igl)
	{
		return buildShader(igl, 12, false, true, 2, true, 0);
	}

	private static final Shader texturedLitShader(IGLApi igl)
	{
		return buildShader(igl, 13, true, false, 2, true, 0);
	}

	/**
	 * Each type number is a GLc cache slot, so one shader is built per slot and context. Sources
	 * are dropped once loaded, and a failed load stores null so it is rebuilt on the next request.
	 */
	private static final Shader buildShader(IGLApi igl, int type, boolean useNormals, boolean useColors, int texChannels, boolean isInstanced, int numLights)
	{
		final GLc state;
		Shader shader = (Shader) (state = igl.getGL().getGLc()).getObjectByType(type);

		if (shader == null) // Lazy init
		{
			if (texChannels == 3)
			{
				shader = ShaderGenerator.generateSkydome();
			}
			else
			{
				final MaterialStandard material = new MaterialStandard();
				final SurfaceStandard surface = material.getSurfaceDefault();

				// A 1 by 1 placeholder texture in a diffuse map gives the generator a textured
				// surface to generate code for.
				final boolean hasTexture = texChannels >= 2;

				if (hasTexture) // Shader is for textured materials
				{
					// 3553 = GL_TEXTURE_2D
					final Texture temp = new Texture(new TextureID(null, 1, 3553,
					        1, 1, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No));
					final Map map = new Map(Map.MapType.Diffuse);
					map.setTexture(temp);
					surface.getMapList().put(map);
				}

				surface.setReceiveLight(numLights > 0);
				final ShaderParam params = ShaderParam.of(surface, useNormals, useColors, isInstanced);

				final MaterialShader template = createGenerator(numLights).generate(null, params);
				// The light count define goes into both vertex and fragment source, after any #version.
				final String fragLightingDefines = numLights > 0 ? "#define IXLEDEX_NUM_LIGHTS " + numLights + "\n"
				        : "";

				shader = new Shader(template.getName(), withDefines(fragLightingDefines, template.getVertex()), withDefines(fragLightingDefines, template.getFragment()));

				template.release();
			}

			if (!(shader.isLoaded() || shader.load(igl)))
			{
				shader = null;
			}

			if (shader != null)
			{
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}

			state.setObjectByType(type, shader);
		}

		return shader;
	}

	/**
	 * Inserts the defines after the #version line, which GLSL requires to come first.
	 */
	private static String withDefines(String defines, String code)
	{
		final int version = code.indexOf("#version");
		final int eol = version >= 0 ? code.indexOf('\n', version) : -1;
		return eol >= 0 ? code.substring(0, eol + 1) + defines + code.substring(eol + 1) : defines + code;
	}

	/**
	 * The generator's light limit matches the number of lights the shader is built for, and it
	 * uses the engine's default lighting algorithm.
	 */
	private static final ShaderGenerator createGenerator(int maxNumLights)
	{
		final ShaderGeneratorConfig config = new ShaderGeneratorConfig();
		config.maxNumLights = maxNumLights;
		config.lightingAlgo = IxleDex.get().getDefaultLightingAlgo();
		return new ShaderGenerator(config);
	}

	/**
	 * Returns the own vertex array object of a static persistent batch in the
	 * rendering context, otherwise a shared one.
	 * 
	 * @return the vertex array object to use for rendering
	 */
	private HwVao obtainVao(IGL igl)
	{
		// A batch gets its own VAO only when it is persistent, not marked dynamic, and drawn in
		// the rendering context; otherwise it uses the shared VAO from RenderState2.
		HwVao vao = null;

		if (!dynamicHint && persistent && Renderer.get().isRenderingContext(igl))
		{
			if (this.vao == null)
			{
				this.vao = HwVao.alloc(igl);
			}

			vao = this.vao;
		}

		return vao != null ? vao : RenderState2.getOrCreateVao(igl);
	}

	/**
	 * Returns null for volatile or dynamic batches, which then use the shared state. Once created,
	 * the state stays until destroy.
	 */
	private BatchVertexBuffer persistentState()
	{
		if (!dynamicHint && persistent && vaoState == null)
		{
			vaoState = new BatchVertexBuffer();
		}

		return vaoState;
	}

	/**
	 * One upload state per context, kept in GLc slot 3 and shared by all batches that have no
	 * persistent state.
	 */
	private static final BatchVertexBuffer volatileState(IGL igl)
	{
		final GLc state;
		BatchVertexBuffer volatileState = (BatchVertexBuffer) (state = igl.getGLc()).getObjectByType(3);

		if (volatileState == null)
		{
			volatileState = new BatchVertexBuffer();
			state.setObjectByType(3, volatileState);
		}

		return volatileState;
	}

	/**
	 * Sets the number of vertices per patch used when rendering.
	 */
	public final void setNumPatchVertices(int numVertices)
	{
		this.numPatchVertices = numVertices;
	}

	public static interface IBatchAttributes
	{
		/**
		 * Called while the vertex array is bound, before its binding ends, to
		 * enable additional vertex attributes.
		 */
		void bindAttributes(IGL igl, HwVao version);
	}

	/**
	 * Each constant carries the draw mode passed to the GL draw calls; VALUES order also sets the
	 * order of the slices in the index buffer.
	 */
	public static enum PolygonType
	{
		TRIANGLES(4),
		LINES(1),
		POINTS(0),
		PATCHES(14);

		/**
		 * Cached array containing all of the enum constants in the order
		 * they're declared
		 */
		public static final PolygonType[] VALUES = values();

		public static final int TRIANGLES_INDEX = PolygonType.TRIANGLES.ordinal();

		public static final int LINES_INDEX = PolygonType.LINES.ordinal();
		public static final int POINTS_INDEX = PolygonType.POINTS.ordinal();
		public static final int PATCHES_INDEX = PolygonType.PATCHES.ordinal();

		/**
		 * Has to match the number of constants, since the per-type arrays in Batch are sized from
		 * it.
		 */
		public static int getNumTypes()
		{
			return 4;
		}

		private final int glType;

		private PolygonType(int glType)
		{
			this.glType = glType;
		}

		/**
		 * Returns the gl-constant of this polygon type
		 * 
		 * @return the gl-polygon type
		 */
		public final int getGlPolygonType()
		{
			return glType;
		}
	}

	public static enum CreateType
	{
		PERSISTENT, VOLATILE, DEFAULT;

		/**
		 * DEFAULT takes whatever batch the renderer supplies instead of creating one.
		 */
		public final Batch create()
		{
			return this == PERSISTENT ? Batch.newPersistent()
			        : this == VOLATILE ? Batch.newVolatile() : Renderer.get()
			                .getBatch();
		}
	}
}
