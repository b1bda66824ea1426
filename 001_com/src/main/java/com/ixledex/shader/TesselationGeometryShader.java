/*
 * Adds an optional geometry stage to a tessellation shader. compileStages first compiles the
 * tessellation pipeline through the parent, then appends the geometry shader handle to the
 * parent's array. If the geometry code is null, the parent's stages are returned unchanged. If the
 * geometry stage fails to compile, every earlier handle is deleted and null is returned.
 */
package com.ixledex.shader;

import com.ixledex.opengl.IGL;

import java.util.Arrays;

public class TesselationGeometryShader extends TesselationShader {
		
	private String geometryCode;

	public final String getGeometryCode() { return geometryCode; }
	public final void setGeometryCode(String v) { geometryCode = v; }
	
	public TesselationGeometryShader(String vertexCode, String fragmentCode,
			String tessellationCommonCode,
			String tessellationControlCode,
			String tessellationEvaluationCode,
			String geometryCode) {
		
		super(vertexCode, fragmentCode, tessellationCommonCode, tessellationControlCode, tessellationEvaluationCode);
		
		this.geometryCode = geometryCode;
		
	}
	
	@Override
	final int[] compileStages(IGL igl) {
		
		int[] shaders = super.compileStages(igl);
		if (shaders == null || geometryCode == null) return shaders;
		
		int geometryShader = createAndLoadShader(igl, 36313 /* GL_GEOMETRY_SHADER */, geometryCode);		
		if (geometryShader == 0) {			
			for (int shader : shaders) igl.glDeleteShader(shader);			
			return null;			
		}
				
		int[] newShaders = Arrays.copyOf(shaders, shaders.length+1);
		newShaders[newShaders.length-1] = geometryShader;
		
		return newShaders;
		
	}
	
}
