/*
 * Gives each thread its own DecodeScratch, created on that thread's first getInstance call, whose
 * Vec2 and Size fields can be reused as temporaries instead of being allocated each time.
 */
package app.engine;

import com.ixledex.math.Size;
import com.ixledex.math.Vec2;

public final class DecodeScratch {
	
	/**
	 * These static arrays and the static size indices below belong to the class, not to the
	 * per-thread instance, so every thread shares the same ones.
	 */
	public static int[] intBufferE, intBufferF;
	
	public static float[] floatBufferA, floatBufferB;
	
	public static int[] indexBufferA, indexBufferB, indexBufferC, indexBufferD;
			
	//-----------------------------------------------------------------------------------------

	private static final ThreadLocal<DecodeScratch> localInstance = ThreadLocal.withInitial(DecodeScratch::new);
	
	public final Vec2 tmpVec1 = new Vec2();
	
	public final Vec2 tmpVec2 = new Vec2();
	
	public final Size tmpSize1 = new Size();
	
	public final Size tmpSize2 = new Size();
	
	public final Size tmpSize3 = new Size();
	
	public final Size tmpSize4 = new Size();
	
	public static int sizeIndexA = -1, sizeIndexB = -1;
	
	public static DecodeScratch getInstance() {
		return localInstance.get();
	}
	
	private DecodeScratch() {
	}
}
