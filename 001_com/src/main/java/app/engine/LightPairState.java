/*
 * Bundles two light models, created fresh per instance, with a matrix, two vector-plus-three-float
 * pairs and an enable flag, all public for callers to read and update directly.
 */
package app.engine;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.LightModel;

public final class LightPairState {
	public final LightModel primaryLight;
	public final LightModel secondaryLight;
	public final Mat4x4 matrix = new Mat4x4();
	public final Vec3 firstVector = new Vec3();
	public final float[] firstValues = new float[3];
	public final Vec3 secondVector = new Vec3();
	public final float[] secondValues = new float[3];
	public boolean enabled;
	public Boolean enabledOverride;

	public LightPairState() {
		this.primaryLight = new LightModel();
		this.secondaryLight = new LightModel();
	}
}
