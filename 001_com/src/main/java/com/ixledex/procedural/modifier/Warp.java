package com.ixledex.procedural.modifier;

import com.ixledex.math.Vec3;
import com.ixledex.procedural.FunctionAggregator;
import com.ixledex.procedural.IFunction;

/**
 * Dependent function.
 * 
 * Adds offset of base function to arguments.
 * 
 * Warping is essentially a domain modifier.
 * 
 */
public final class Warp extends FunctionAggregator {
	
	public final IFunction function;
	public final Vec3 offsetX;
	public final Vec3 offsetY;
	public final Vec3 offsetZ;
	public final Vec3 scale;
	
	
	/**
	 * @param function base function
	 * @param scale scale of the offset along each axis
	 */
	public Warp( final IFunction function, final Vec3 offsetX, final Vec3 offsetY, final Vec3 offsetZ, final Vec3 scale ) {
		this.function  = function;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
		this.scale = scale;
	}


	@Override
	public final IFunction createAggregate() {
		// The base function warps itself: each axis is shifted by the same function sampled at its
		// own offset point. Equal offset vectors give all three axes the same shift.
		return new TranslateDomain( function, 
			new OffsetFunction( function, offsetX, scale.x ),  // x offset
			new OffsetFunction( function, offsetY, scale.y ),  // y offset
			new OffsetFunction( function, offsetZ, scale.z )   // z offset
		);
	}
	
	
	
	
	/**
	 * Returns function at the point moved by offset, times scale; e.g. offset (5,0,0) with scale
	 * 0.1 gives f(x+5, y, z) * 0.1.
	 */
	static final class OffsetFunction implements IFunction {
		
		private final IFunction function;
		private final Vec3 offset;
		private final float scale;
		
		
		public OffsetFunction( final IFunction function, final Vec3 offset, final float scale ) {
			this.function  = function;
			this.offset = offset;
			this.scale = scale;
		}
		
		
		@Override
		public final float get2D( final float x, final float y, final int octave ) {
			// offset.z is ignored in 2D.
			return function.get2D( x + offset.x, y + offset.y, octave ) * scale;
		}


		@Override
		public final float get( final float x, final float y, final float z, final int octave ) {
			return function.get( x + offset.x, y + offset.y, z + offset.z, octave ) * scale;
		}
	
	
	}
	
	
}
