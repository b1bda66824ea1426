package com.ixledex.shader;

import com.ixledex.opengl.IGL;

/**
 * A compute program; run dispatches the work group counts set by setWorkGroup.
 */
public class ComputeShader extends Shader {

	private static final int GL_COMPUTE_SHADER = 0x91B9;

	private String code;

	private int groupsX = 1, groupsY = 1, groupsZ = 1;

	public ComputeShader(String id, String code) {
		super(id, null, null);
		this.code = code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	@Override
	int[] compileStages(IGL gl) {
		final int shader = createAndLoadShader(gl, GL_COMPUTE_SHADER, code);
		return shader == 0 ? null : new int[] { shader };
	}

	public final void setWorkGroup(int x, int y, int z) {
		groupsX = x;
		groupsY = y;
		groupsZ = z;
	}

	/**
	 * The program must be bound.
	 */
	public final void run(IGL gl) {
		gl.glDispatchCompute(groupsX, groupsY, groupsZ);
	}
}
