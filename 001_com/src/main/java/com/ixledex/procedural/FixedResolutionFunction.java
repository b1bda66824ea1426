package com.ixledex.procedural;

/**
 * A function held as a grid of samples: {@link #fa}[layer][z][y][x]. The grid is filled by
 * {@link #fillBuffer()} on the first read. Coordinates given to {@link #get2D} and {@link #get}
 * are normalised: 0..1 spans the grid, and the octave argument selects the layer.
 */
public abstract class FixedResolutionFunction implements IExplicitFunction {

	public final int width;
	public final int height;
	public final int depth;
	public final int layers;
	/** Whether coordinates outside the grid wrap around (tile); otherwise they clamp to the edge. */
	public final boolean wrap;
	/** Whether {@link #na} holds derivatives for each sample. */
	public final boolean normals;

	/** Samples, [layer][z][y][x]. */
	public final float[][][][] fa;
	/** Derivatives of each sample, [layer][z][y][x][axis], or null. */
	public final float[][][][][] na;

	/** Range of the sample values, set by {@link #fillBuffer()}. */
	public float min = Float.MAX_VALUE;
	public float max = -Float.MAX_VALUE;

	/** Whether the buffer has been filled. */
	protected volatile boolean filled;
	/** Whether {@link #fillBuffer()} is running, guarded by this object's lock. */
	private boolean filling;


	public FixedResolutionFunction( final int width, final int height, final int depth, final int layers, final boolean wrap, final boolean normals ) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.layers = layers;
		this.wrap = wrap;
		this.normals = normals;
		this.fa = new float[layers][depth][height][width];
		this.na = normals ? new float[layers][depth][height][width][] : null;
	}


	/** Computes every sample of {@link #fa} (and {@link #na} when normals are kept), and min and max. */
	public abstract void fillBuffer();


	/** Fills the buffer if that has not been done yet. */
	public final void ensureFilled() {
		if ( !filled ) {
			synchronized ( this ) {
				if ( !filled && !filling ) {
					filling = true;
					fillBuffer();
					filled = true;
				}
			}
		}
	}


	/** Returns a buffered copy of the current samples. */
	public FixedResolutionFunction copy() {
		ensureFilled();
		final FixedResolutionFunction c = new FixedResolutionFunction( width, height, depth, layers, wrap, normals ) {
			@Override
			public void fillBuffer() {
			}
		};
		c.filled = true;
		copyTo( c );
		return c;
	}


	/** Copies the samples, derivatives and range into dest, which must have the same size. */
	public void copyTo( final FixedResolutionFunction dest ) {
		ensureFilled();
		for ( int l = 0; l < layers; l++ )
			for ( int z = 0; z < depth; z++ )
				for ( int y = 0; y < height; y++ ) {
					System.arraycopy( fa[l][z][y], 0, dest.fa[l][z][y], 0, width );
					if ( na != null && dest.na != null )
						for ( int x = 0; x < width; x++ )
							dest.na[l][z][y][x] = na[l][z][y][x] == null ? null : na[l][z][y][x].clone();
				}
		dest.min = min;
		dest.max = max;
	}


	@Override
	public final int getWidth() {
		return width;
	}


	@Override
	public final int getHeight() {
		return height;
	}


	@Override
	public final int getLayers() {
		return layers;
	}


	@Override
	public float getExplicit2D( final int x, final int y, final int layer ) {
		ensureFilled();
		return fa[layer][0][index( y, height )][index( x, width )];
	}


	private int index( final int i, final int size ) {
		if ( wrap )
			return ( ( i % size ) + size ) % size;
		return i < 0 ? 0 : i >= size ? size - 1 : i;
	}


	/** Bilinear read of slice z; u and v are in pixels. */
	private float sample( final float[][] slice, final float u, final float v ) {
		final int x0 = (int) Math.floor( u ), y0 = (int) Math.floor( v );
		final float tx = u - x0, ty = v - y0;
		final int xa = index( x0, width ), xb = index( x0 + 1, width );
		final int ya = index( y0, height ), yb = index( y0 + 1, height );
		final float top = slice[ya][xa] + ( slice[ya][xb] - slice[ya][xa] ) * tx;
		final float bottom = slice[yb][xa] + ( slice[yb][xb] - slice[yb][xa] ) * tx;
		return top + ( bottom - top ) * ty;
	}


	@Override
	public float get2D( final float x, final float y, final int layer ) {
		ensureFilled();
		return sample( fa[layer][0], x * width, y * height );
	}


	@Override
	public float get( final float x, final float y, final float z, final int layer ) {
		ensureFilled();
		final float w = z * depth;
		final int z0 = (int) Math.floor( w );
		final float t = w - z0;
		final float a = sample( fa[layer][index3( z0 )], x * width, y * height );
		if ( t == 0 || depth == 1 )
			return a;
		return a + ( sample( fa[layer][index3( z0 + 1 )], x * width, y * height ) - a ) * t;
	}


	private int index3( final int z ) {
		if ( wrap )
			return ( ( z % depth ) + depth ) % depth;
		return z < 0 ? 0 : z >= depth ? depth - 1 : z;
	}


	@Override
	public float getDerivative2D( final float x, final float y, final int layer, final float[] out ) {
		ensureFilled();
		if ( na != null ) {
			final float[] d = na[layer][0][index( (int) Math.floor( y * height ), height )][index( (int) Math.floor( x * width ), width )];
			if ( d != null ) {
				out[0] = d[0];
				out[1] = d[1];
				return get2D( x, y, layer );
			}
		}
		// central differences over one pixel, in normalised units
		final float dx = 1f / width, dy = 1f / height;
		out[0] = ( get2D( x + dx, y, layer ) - get2D( x - dx, y, layer ) ) / ( 2 * dx );
		out[1] = ( get2D( x, y + dy, layer ) - get2D( x, y - dy, layer ) ) / ( 2 * dy );
		return get2D( x, y, layer );
	}
}
