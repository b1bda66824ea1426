/*
 * Keeps one vertex VBO and one index VBO and fills them in upload, then draw points a HwVao at the
 * uploaded region and issues the draw calls. Each upload appends its data after the previous one,
 * at a 4-byte aligned mark, until the space left is too small; then the buffer is re-specified and
 * writing restarts at offset 0. upload records the offsets and attribute flags that draw reads, so
 * draw must follow the upload of the same batch. The buffers are created on the first upload, and
 * after destroy the next upload creates them again.
 */
package app.engine;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Batch.PolygonType;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.HwVao;

import java.nio.ByteBuffer;

/**
 * Streams a batch's vertex and index data into VBOs and draws them
 */
public final class BatchVertexBuffer implements IDestroyable
{
	private static final int GL_UNSIGNED_BYTE = 5121;
	private static final int GL_UNSIGNED_SHORT = 5123;
	private static final int GL_UNSIGNED_INT = 5125;
	private static final int GL_FLOAT = 5126;
	private static final int GL_VERTEX_ARRAY = 32884;
	private static final int GL_NORMAL_ARRAY = 32885;
	private static final int GL_COLOR_ARRAY = 32886;
	private static final int GL_TEXTURE_COORD_ARRAY = 32888;
	private static final int GL_ARRAY_BUFFER = 34962;
	private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
	private static final int GL_STREAM_DRAW = 35040;

	/**
	 * Capacities are in bytes, and no GL object exists until the first upload generates the
	 * buffers.
	 */
	public BatchVertexBuffer()
	{
		// defaults capacity
		vertexCapacity = 2048;
		indexCapacity = 2048;
	}
	
	/**
	 * A name of 0 means the buffer is not yet generated or was deleted, and upload checks for that
	 * before creating it.
	 */
	private int vertexBuffer;
	private int vertexCapacity;
	private int vertexOffset;
	/**
	 * End of the data written so far, rounded up to a multiple of 4; the next upload starts here.
	 */
	private int vertexUsed;
	
	private int indexBuffer;
	private int indexCapacity;
	private int indexOffset;
	private int indexUsed;
	
	private int normalOffset = 0;
	private int texCoordOffset = 0;
	private int colorOffset = 0;
	
	private boolean normalEnabled;
	private boolean texCoordEnabled;
	private boolean colorEnabledFlag;
	
	/**
	 * Gets if we are able to use VBOs
	 */
	public static final boolean isVboSupported(IGL gl)
	{
		return gl.isSupported(GLApiExt.vbo);
	}

	/**  Ensure we have allocated the buffers */	
	private final boolean ensureBuffers(IGL gl)
	{
		// Without VBO support this throws instead of falling back.
		if (!isVboSupported(gl))
		{
			throw new IllegalStateException();
		}
		
		if (vertexBuffer == 0)
		{
			vertexBuffer = gl.glGenBuffer();
			allocVertexBuffer(gl, vertexCapacity);
		}
		
		if (indexBuffer == 0)
		{
			indexBuffer = gl.glGenBuffer();
			allocIndexBuffer(gl, indexCapacity);	
		}
		
		return !(vertexBuffer == 0 || indexBuffer == 0);
	}
	
	/**
	 * Zeroing the names after deletion makes a second destroy harmless and lets the next upload
	 * generate the buffers again. The capacity fields keep their last values, so the new buffers
	 * get that size.
	 */
	@Override
	public final void destroy(IGLApi api)
	{
		IGL gl = api.getGL();
		
		if (vertexBuffer != 0)
		{
			gl.glDeleteBuffer(vertexBuffer);
			vertexBuffer = 0;
		}
		
		if (indexBuffer != 0)
		{
			gl.glDeleteBuffer(indexBuffer);
			indexBuffer = 0;
		}
	}
	
	
	private final void allocVertexBuffer(IGL gl, int capacity)
	{
		vertexCapacity = capacity;
		vertexOffset = 0;
		vertexUsed = 0;
	
		bufferData(gl, vertexBuffer, GL_ARRAY_BUFFER, capacity);
	}
	
	private final void allocIndexBuffer(IGL gl, int capacity)
	{	
		indexCapacity = capacity;
		indexOffset	= 0;
		indexUsed = 0;
	
		bufferData(gl, indexBuffer, GL_ELEMENT_ARRAY_BUFFER, capacity);
	}
	
	/**
	 * Passing null to glBufferData gives the buffer capacity bytes of storage with undefined
	 * contents. The binding is cleared afterwards so later code does not find it bound.
	 */
	private static final void bufferData(IGL gl, 
	                                     int buffer, 
	                                     int type,
	                                     int capacity)
	{
		// special case, we don't have to do anything
		if (capacity <= 0)
		{
			return;
		}
		
		gl.glBindBuffer(type, buffer);
		gl.glBufferData(type, capacity, null, GL_STREAM_DRAW);
		gl.glBindBuffer(type, 0);
	}
	
	
	/** Resizes the capacity to a "round" one */
	private static final int roundUpCapacity(int desiredCapacity)
	{
		// Always adds one whole 1024-byte block: 3000 gives (2 + 1) << 10 = 3072, and an exact
		// 2048 also gives 3072.
		return ((desiredCapacity / 1024) + 1) << 10;
	}	
	
	/**
	 * Test if we can safely update this buffer (format matches)
	 */
	public final boolean matchesFormat(boolean enableNormal, boolean enabledTexCoord, boolean enableColor)
	{
		return this.normalEnabled == enableNormal && this.texCoordEnabled == enabledTexCoord && this.colorEnabledFlag == enableColor;
	}
	
	/**
	 * Uploads a batch's data to VBO memory
	 */
	public final void upload(IGL gl, Batch batch,
	                         boolean enableNormal, 
	                         boolean enabledTexCoord, 
	                         boolean enableColor)
	{
		{
			if (!isVboSupported(gl))
			{
				throw new IllegalStateException();
			}
			
			if (vertexBuffer == 0)
			{
				vertexBuffer = gl.glGenBuffer();
				allocVertexBuffer(gl, vertexCapacity);
			}
			
			if (indexBuffer == 0)
			{
				indexBuffer = gl.glGenBuffer();
				allocIndexBuffer(gl, indexCapacity);	
			}
							
			// A zero name means generation failed, so nothing is uploaded and the previous offsets
			// stay as they were.
			if (vertexBuffer == 0 || indexBuffer == 0)
			{
				return;
			}
		}
				
		vertexOffset = vertexUsed;
		indexOffset	= indexUsed;

		this.normalEnabled = enableNormal;
		this.texCoordEnabled = enabledTexCoord;
		this.colorEnabledFlag = enableColor;
				
		normalOffset = 0;
		texCoordOffset = 0;
		colorOffset = 0;

		// is easy/fast?
		boolean matchesFormat;
		int vertexBytes;
		
		// The assignment keeps the result for the write step. When the batch's own layout already
		// holds exactly the requested attributes, its vertex buffer is sent as it is and its
		// offsets are reused.
		if (matchesFormat = batch.sizeMatches(enableNormal, enabledTexCoord, enableColor))
		{
			vertexBytes = batch.totalBytes(enableNormal, enabledTexCoord, enableColor);
			normalOffset = batch.texCoordOffset;
			texCoordOffset = batch.normalOffset;
			colorOffset = batch.colorOffset;
		}
		else
		{
			// Otherwise a packed layout is built: positions first, then each enabled attribute,
			// whose offset is the running byte total taken before its size is added.
			vertexBytes = batch.positionBytes();
			
			if (enableNormal)
			{
				normalOffset = vertexBytes;
				vertexBytes += batch.texCoordBytes();
			}
				
			if (enabledTexCoord)
			{
				texCoordOffset = vertexBytes;
				vertexBytes += batch.normalBytes();
			}
				
			if (enableColor)
			{
				colorOffset	= vertexBytes;
				vertexBytes += batch.colorBytes(); 
			}
		}

		int indexBytes = batch.indexBuffer.remaining();
		{
			//
			// Allocate vertex buffer
			//
		
			if (vertexCapacity - vertexOffset < vertexBytes)
			{
				
				// When there is not enough room after the current mark, a batch larger than the
				// whole buffer grows it to the rounded size; otherwise the buffer is re-specified
				// at the same size and writing restarts at 0. Example: with capacity 2048 and mark
				// 1600, a 600-byte batch finds 448 bytes free, so the store is reset and the data
				// lands at 0, while 5000 bytes would grow it to 5120.
				if (vertexCapacity < vertexBytes)
				{
					allocVertexBuffer(gl, roundUpCapacity(vertexBytes));
				}
				else
				{
					allocVertexBuffer(gl, vertexCapacity);
				}
			}
		}
		
		{
			//
			// Allocate index buffer
			//
	
			if (indexCapacity - indexOffset < indexBytes)
			{
				if (indexCapacity < indexBytes)
				{
					allocIndexBuffer(gl, roundUpCapacity(indexBytes));
				}
				else
				{
					allocIndexBuffer(gl, indexCapacity);
				}
			}
		}
		
		//
		// Bind buffers
		//
		gl.glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
						
		//
		// Write the data
		//
		
		{
			if (matchesFormat )
			{
				gl.glBufferSubData(GL_ARRAY_BUFFER, vertexOffset, batch.vertexBuffer);
			}
			else
			{ 
				// push and pop bracket the use of the pooled scratch buffer, and pop comes only
				// after glBufferSubData has read bb.
				BufferPool.push();
				ByteBuffer bb = BufferPool.useByteBuffer(vertexBytes);
				batch.copyTo(bb, enableNormal, enabledTexCoord, enableColor);
				gl.glBufferSubData(GL_ARRAY_BUFFER, vertexOffset, bb);
				BufferPool.pop();
			}
		}

		// always index buffer
		gl.glBufferSubData(GL_ELEMENT_ARRAY_BUFFER, indexOffset, batch.indexBuffer);
		
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		
		// advance the used marks, aligned to 4 bytes
		vertexUsed = roundUpTo4(vertexOffset + vertexBytes);
		// With indexOffset 0 and 14 index bytes the mark becomes 16, while a 12-byte total stays
		// 12.
		indexUsed = roundUpTo4(indexOffset	 + indexBytes);
	}

	private static final int roundUpTo4(int size)
	{
		return  ((size/4) + ((size % 4 == 0) ? 0 : 1)) << 2;
	}
	
	/**
	 * Draws a batch's VBO that have been updated
	 * Changes HwVao bindings + geometry buffer bindings + does rendering
	 */
	public final void draw(IGL gl, int instanceCount,
		                   HwVao vao,  Batch batch, boolean usingShader, 
	                       int positionLoc, 
	                       int normalLoc, 
	                       int texCoordLoc, 
	                       int colorLoc)
	{
		{
			// The VAO records the buffer bindings and attribute pointers set between bind and
			// bindEnd. All pointers use stride 0 and byte offsets that start at vertexOffset, so
			// they address the most recent upload.
			vao.bind(gl);
			
			vao.bindBuffer(gl, GL_ARRAY_BUFFER, vertexBuffer);
			vao.bindBuffer(gl, GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			
			// positions (always)
			if (usingShader)
			{
				// Positions are three floats per vertex, and colors are four unsigned bytes
				// normalised to the 0..1 range.
				vao.enableVertexAttribArray(gl, positionLoc,	3, GL_FLOAT, false, 0, vertexOffset,	0);
				
				if (normalEnabled)		vao.enableVertexAttribArray(gl, normalLoc, batch.texCoordComponents, GL_FLOAT, false, 0, vertexOffset + normalOffset, 0);	
				if (texCoordEnabled)	vao.enableVertexAttribArray(gl, texCoordLoc, 3, GL_FLOAT, false,  0, vertexOffset + texCoordOffset, 0);	
				if (colorEnabledFlag)	vao.enableVertexAttribArray(gl, colorLoc, 4, GL_UNSIGNED_BYTE, true, 0, vertexOffset + colorOffset, 0);
	
			}	
			else
			{
				vao.enableClientState(gl, GL_VERTEX_ARRAY,		3, GL_FLOAT, 0, vertexOffset);
				
				if (normalEnabled)		vao.enableClientState(gl, GL_TEXTURE_COORD_ARRAY, batch.texCoordComponents, GL_FLOAT,  0, vertexOffset + normalOffset);
				if (texCoordEnabled)	vao.enableClientState(gl, GL_NORMAL_ARRAY, 3, GL_FLOAT,  0, vertexOffset + texCoordOffset);
				if (colorEnabledFlag)	vao.enableClientState(gl, GL_COLOR_ARRAY,   4, GL_UNSIGNED_BYTE, 0, vertexOffset + colorOffset);
	
			}
			
			vao.bindEnd(gl);
			
			// apply
			batch.applyUserAttributes(gl, vao);
	
			// draw buffer(s)
			
			int vertexCount = batch.getNumVerticesToRender();
			int indexSize = batch.useShortIndices ? GL_UNSIGNED_SHORT : GL_UNSIGNED_INT;
			
			{
				int primitiveFactor = batch.useShortIndices ? 2 : 4;
				
				
				// Both arrays are indexed by PolygonType ordinal: drawCounts holds how many
				// indices to draw for that type, and typeOffsets holds where they start, counted
				// in index elements.
				int[] counts = batch.drawCounts; 
				int[] offsets = batch.typeOffsets;
				
				
				for(PolygonType type : PolygonType.VALUES)
				{
					int index = type.ordinal();
					
					int count = counts[index];
					if (count > 0)
					{
						// The element offset becomes a byte offset within this upload: with short
						// indices an offset of 30 gives 60 bytes, which is added to indexOffset.
						int offset = offsets[index] * primitiveFactor;
						
						if (instanceCount > 1)
						{
							gl.glDrawElementsInstanced(type.getGlPolygonType(), count, indexSize, indexOffset + offset, instanceCount);
						}
						else
						{
							gl.glDrawElements(type.getGlPolygonType(), count, indexSize,  indexOffset + offset);
						}	
						
						BatchProfile.get().newBatch(count, vertexCount);
						
						// vertices are only counted for the first batch
						vertexCount = 0;
					}
				}
			}
					
			vao.unbind(gl);   
		} 
	}
	
}
