/*
 * Extends Shader with tessellation control and evaluation stages. load refuses when the GL lacks
 * the tesselationShader extension and otherwise defers to Shader.load. compileStages compiles the
 * parent's stages, then the control stage, then the evaluation stage. When a later stage fails, it
 * deletes the handles already created and returns null.
 */
package com.ixledex.shader;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

public class TesselationShader extends Shader {
	
	private String
	controlCode,
	evaluationCode;
			
	public TesselationShader(String vertexCode, String fragmentCode, String tessellationCommonCode, String tessellationControlCode, String tessellationEvaluationCode)
	{

		super(vertexCode, fragmentCode, tessellationCommonCode);
		
		this.controlCode = tessellationControlCode;
		this.evaluationCode = tessellationEvaluationCode;
		
	}
	
	@Override
	public boolean load(IGLApi api) {
		if (api.getGL().isSupported(GLApiExt.tesselationShader) == false) return false;		
		return super.load(api);		
	}
	
	@Override
	int[] compileStages(IGL igl) {
		
		// Both tessellation stages are required; if either is missing, nothing is compiled and
		// null is returned.
		if (this.controlCode == null || this.evaluationCode == null) {
			return null;
		} 
		
		int[] shaders = super.compileStages(igl);                                         
		if (shaders == null) return null;		
		
		int controlShader = createAndLoadShader(igl, 36488 /* GL_TESS_CONTROL_SHADER */, this.controlCode);                      
		if (controlShader == 0) {			
			// Deletes the parent's handles, so a failed build leaves no shader objects behind.
			for (int shader : shaders) igl.glDeleteShader(shader);			
			return null;          
		}
		
		int evaluationShader = createAndLoadShader(igl, 36487 /* GL_TESS_EVALUATION_SHADER */, this.evaluationCode);        
		if (evaluationShader == 0) {			
			for (int shader : shaders) igl.glDeleteShader(shader);			
			igl.glDeleteShader(controlShader);			
			return null;		
		}
		
		// The handles are ordered as the parent's first entry, the control stage, the evaluation
		// stage, then the parent's second entry.
		int[] newShaders = new int[] { shaders[0], controlShader, evaluationShader, shaders[1] };
				
		return newShaders;
		
	}
	
	
	public String getTesselationControlCode() { return controlCode; }	
	public String getTesselationEvaluationCode() { return evaluationCode; }
	
	public void setTesselationControlCode(String code) { controlCode = code; }	
	public void setTesselationEvaluationCode(String code) { evaluationCode = code; }
	
	
}
