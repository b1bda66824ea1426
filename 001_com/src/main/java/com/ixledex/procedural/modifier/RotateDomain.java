package com.ixledex.procedural.modifier;

import app.engine.TransformedFunction;

import com.ixledex.math.Mat4x4;
import com.ixledex.procedural.IFunction;

/**
 * Applies a matrix transformation to the coordinates before they get applied onto the base function.
 */
public final class RotateDomain extends TransformedFunction {
	
	public final Mat4x4 matrix;
	
	
	public RotateDomain( IFunction function, Mat4x4 matrix ) {
		// No transform functions are passed; get uses only the matrix.
		super( function, null, null, null  );
		this.matrix = matrix;
	}
	
	
	@Override
	public final float get( float x, float y, float z, int octave ) {
		// Only entries 0-2, 4-6 and 8-10 are read. The other entries are ignored, so the matrix
		// can rotate, scale or shear, but never translate.
		return function.get(  // returns the value of the base function at modified coordinates (x,y,z)
			x * matrix.m[0] + y * matrix.m[4] + z * matrix.m[8], 
			x * matrix.m[1] + y * matrix.m[5] + z * matrix.m[9], 
			x * matrix.m[2] + y * matrix.m[6] + z * matrix.m[10], 
			octave
		);
	}
	

}
