/*
 * Enumerates the GLSL uniform types the shader layer can declare, with each type's size in floats,
 * its GLSL keyword and whether it is a sampler or a struct. send uploads a uniform's current value
 * through IGL. Struct values upload themselves. Every other value is cast to the value class for
 * its type and passed to the matching glUniform call, and mat3 and mat4 also accept Mat4x4Array
 * values for uniform arrays.
 */
package com.ixledex.shader;

import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.nio.FloatBuffer;

public enum ShaderType {

	Int,
	Float,
		
	vec2,	
	vec3,	
	vec4,
		
	mat3,	
	mat4,	
	
	sampler2D,
	sampler3D,
	samplerCube,
	
	LightMaterial;
		
	/**
	 * Samplers are not listed, so calling this on sampler2D, sampler3D or samplerCube reaches the
	 * default and throws.
	 */
	public final int sizeInFloats() {
		switch (this) {
		case Float:
		case Int: return 1;
		case vec2: return 2;
		case vec3: return 3;
		case vec4: return 4;
		case mat3: return 9;
		case mat4: return 16;
		case LightMaterial: return 24;
		default: throw new RuntimeException();
		}
	}
	
	public final boolean isTextureUnit() { return this == sampler2D || this == sampler3D || this == samplerCube; }
	
	/**
	 * Only LightMaterial reaches the default, so it is the only type reported as a struct.
	 */
	public final boolean isStruct() {
		switch (this) {
		case Float:
		case Int:
		case sampler2D:
		case sampler3D:
		case samplerCube:
		case mat3:
		case mat4:
		case vec2:
		case vec3:
		case vec4: return false;
		default: return true;
		}
	}
		
	@Override
	public final String toString() {
		switch (this) {
		case Float: return "float";
		case Int: return "int";
		default: return name();
		}
	}
		
	protected final void send(IGL igl, ShaderUniform<?> uniform) {
		
		IValueCopy value = uniform.getValue();
		// Struct values are dispatched before the location check because their members carry their
		// own locations, not the uniform's.
		if (value instanceof ShaderStructValue) { ((ShaderStructValue)value).send(igl); return; }
		
		// A negative location covers both the unqueried -2 and the -1 that glGetUniformLocation
		// returns for a name the program does not have active, so nothing is uploaded.
		final int location = uniform.location; if (location < 0) return;
		GLc gLc = igl.getGLc();
				
		switch (this) {
		case Float: igl.glUniform(location, ((Percent)value).get()); return;
		case Int:
		case sampler2D:
		case sampler3D:
		// Samplers are uploaded as integers, because their Int holds the texture unit index.
		case samplerCube: igl.glUniform(location, ((Int)value).get()); return;
		case vec2: { Vec2 val = (Vec2)value; igl.glUniform(location, val.x, val.y); break; }
		case vec3: { Vec3 val = (Vec3)value; igl.glUniform(location, val.x, val.y, val.z); break; }
		case vec4: { Vec4 val = (Vec4)value; igl.glUniform(location, val.x, val.y, val.z, val.w); break; }
		case mat3:
			// A mat3 is stored as 4x4 data. Matrix i starts at raw offset i*16, and the first
			// three floats of each of its first three 4-float groups are packed. For example,
			// matrix 1 copies raw[16..18], raw[20..22] and raw[24..26] into nine consecutive
			// floats.
			if(value.getClass() == Mat4x4Array.class) {
				Mat4x4Array mat4Array = (Mat4x4Array)value; final int length = mat4Array.length;
				FloatBuffer mat3Array_Buffer = BufferPool.useFloatBuffer(9 * length);				
				for(int i = 0; i < length; i++) {
					final int i16 = i << 4;
					mat3Array_Buffer.put(mat4Array.raw(),      i16,  3);
					mat3Array_Buffer.put(mat4Array.raw(), 4  + i16,  3);
					mat3Array_Buffer.put(mat4Array.raw(), 8  + i16, 3);
				}
				// rewind returns the buffer position to zero after the puts, so the upload reads
				// from the first float.
				mat3Array_Buffer.rewind(); igl.glUniformMatrix3(location, length, false, mat3Array_Buffer);				
			} else {
				igl.glUniformMatrix3(location, 1, false, gLc.wrapMat3((Mat4x4)value));
			}
			break;
		case mat4:
			if(value.getClass() == Mat4x4Array.class) {
				Mat4x4Array mat4Array = (Mat4x4Array)value;
				final int length = mat4Array.length; 
				FloatBuffer mat4Array_Buffer = BufferPool.useFloatBuffer(16 * length);
				mat4Array_Buffer.put(mat4Array.raw()); mat4Array_Buffer.rewind();
				igl.glUniformMatrix4(location, length, false, mat4Array_Buffer);
			} else {
				igl.glUniformMatrix4(location, 1, false, gLc.wrapMat4((Mat4x4)value));
			} break;
			
		default: return;
		}
		
	}
	
	
}
