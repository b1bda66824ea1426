/*
 * Holds one named shader uniform: its ShaderType, an optional array length, a value object of the
 * matching class, and its location in a linked program. The constructor allocates the value for
 * the type and calls reset, which marks the location as needing a query. updateLocation then asks
 * the program for that location, and send hands the uniform to ShaderType.send for upload. New
 * values are copied into the owned value object rather than replacing it. The changed flag is
 * raised whenever the value or the location changes. BuiltIn lists the uniforms the engine
 * predeclares, with their precision and default values.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.material.Map;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.util.Objects;

public final class ShaderUniform<T extends IValueCopy<T>> implements Cloneable, Comparable<ShaderUniform<?>> {
	
	/**
	 * Maps a value object to the uniform type that can carry it. Mat4x4 maps to mat4, so mat3 is
	 * never returned, and any class not listed, including LightMaterial, yields null.
	 */
	public static final ShaderType detectType(IValueCopy<?> value) {
		if (value instanceof Int) return ShaderType.Int;
		if (value instanceof Percent) return ShaderType.Float;
		if (value instanceof Vec2) return ShaderType.vec2;
		if (value instanceof Vec3) return ShaderType.vec3;
		if (value instanceof Vec4) return ShaderType.vec4;
		if (value instanceof Mat4x4 || value instanceof Mat4x4Array) return ShaderType.mat4;
		return null;
	}
	
	private String name;
	private final ShaderType type;
	private final int arrayLength;
	/**
	 * Owned by this uniform; updateValue copies into it, so the object created by the constructor
	 * stays in place.
	 */
	T value;
	
	/**
	 * location is -2 before the first query and -1 when the program has no active uniform of this
	 * name; changed is raised by every value update, reset and location query.
	 */
	int location; boolean changed;
	/**
	 * True while the location has to be queried again; reset sets it and updateLocation clears it.
	 */
	private boolean dirty;
	
	/**
	 * Predeclared uniforms with their type, precision and optional default value; arrayLength is
	 * -1 for entries that are not arrays.
	 */
	public enum BuiltIn {
		
		modelviewMatrix(ShaderType.mat4, Compiler.V_P),
		projMatrix(ShaderType.mat4, Compiler.V_P),
		modelviewProjMatrix(ShaderType.mat4, Compiler.V_P),
		normalMatrix(ShaderType.mat3, Compiler.N_P),
		modelMatrix(ShaderType.mat4, Compiler.V_P),
		
		lightingTwoSided(ShaderType.Int, ShaderPrecision.LOWP),
		t(ShaderType.Float, ShaderPrecision.MEDIUMP),
		time(ShaderType.Float, ShaderPrecision.MEDIUMP),
		projPlanes(ShaderType.vec3, ShaderPrecision.HIGHP),
		skinMatrices(ShaderType.mat4, Compiler.V_P, IxleDex.MAX_NUM_HW_MATRICES),
		
		tbnOrientation(ShaderType.Int, ShaderPrecision.LOWP),
		targetWeight0(ShaderType.Float, Compiler.W_P),
		targetWeight1(ShaderType.Float, Compiler.W_P),
		targetWeight2(ShaderType.Float, Compiler.W_P),
		targetWeight3(ShaderType.Float, Compiler.W_P),
		
		materialAmbiant(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0)),
		materialDiffuse(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0)),
		materialSpecular(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0)),
		materialEmission(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0)),
		materialAlpha(ShaderType.Float, Compiler.C_P, new Percent(1)),
		globalAmbient(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0)),	
		
		uniformColor(ShaderType.vec3, Compiler.C_P, new Vec3(1,1,1)),
		
		lightMaterial0(ShaderType.LightMaterial),
		lightMaterial1(ShaderType.LightMaterial),
		lightMaterial2(ShaderType.LightMaterial),
		lightMaterial3(ShaderType.LightMaterial),
		
		clipPlane0(ShaderType.vec4, Compiler.N_P),
		clipPlane1(ShaderType.vec4, Compiler.N_P),
		clipPlane2(ShaderType.vec4, Compiler.N_P),
		clipPlane3(ShaderType.vec4, Compiler.N_P),
		clipPlane4(ShaderType.vec4, Compiler.N_P),
		
		
		clipPlane5(ShaderType.vec4, Compiler.N_P),
		
		/**
		 * Each sampler's default is the ordinal of its Map.MapType, so it samples the texture unit
		 * of that map type; the 2D and cube variants of Reflect and of Refract share one unit.
		 */
		diffuseMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Diffuse.ordinal())),
		diffuse2Map(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Diffuse2.ordinal())),
		normalMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Normal.ordinal())),
		heightMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Height.ordinal())),
		opacityMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Opacity.ordinal())),
		reflectMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Reflect.ordinal())),
		reflectCubemap(ShaderType.samplerCube, ShaderPrecision.NOP, new Int(Map.MapType.Reflect.ordinal())),
		refractMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Refract.ordinal())),
		refractCubemap(ShaderType.samplerCube, ShaderPrecision.NOP, new Int(Map.MapType.Refract.ordinal())),
		specularMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Specular.ordinal())),
		emissionMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Emission.ordinal())),
		lightmapMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Lightmap.ordinal()));
		
		private BuiltIn(ShaderType type, ShaderPrecision prec) { this(type, prec, null, -1); }
		private BuiltIn(ShaderType type, ShaderPrecision prec, int arrayLength) { this(type, prec, null, arrayLength); }
		private BuiltIn(ShaderType type, ShaderPrecision prec, IValueCopy<?> defaultValue) { this(type, prec, defaultValue, -1); }
		private BuiltIn(ShaderType type, ShaderPrecision prec, IValueCopy<?> defaultValue, int arrayLength) {
			this.type = type;
			this.precision = prec;
			this.defaultValue = defaultValue;
			this.arrayLength = arrayLength;
		}
		
		/**
		 * Struct-typed entries carry no precision and no default value.
		 */
		BuiltIn(ShaderType type) { this(type, null, (IValueCopy<?>)null, -1); }
		
		public final ShaderType type;
		public final ShaderPrecision precision;
		public final int arrayLength;
		final IValueCopy<?> defaultValue;
		
		public static final int MAX_NUM_LIGHTS = 4;
		private static final BuiltIn[] lightMaterials = { lightMaterial0, lightMaterial1, lightMaterial2, lightMaterial3 };
		/**
		 * Throws ArrayIndexOutOfBoundsException for an index outside 0 to MAX_NUM_LIGHTS - 1.
		 */
		public static final BuiltIn lightMaterial(int index) { return lightMaterials[index]; }
		
		public static final int MAX_NUM_CLIP_PLANES = 6;
		private static final BuiltIn[] clipPlanes = { clipPlane0, clipPlane1, clipPlane2, clipPlane3, clipPlane4, clipPlane5 };
		/**
		 * Valid indices run from 0 to MAX_NUM_CLIP_PLANES - 1; any other index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static final BuiltIn clipPlane(int index) { return clipPlanes[index]; }
		
	}
	
	@Override public final String toString() { return getName(); }
	/**
	 * Orders uniforms by name alone, so two uniforms with the same name compare as equal whatever
	 * their types.
	 */
	@Override public final int compareTo(ShaderUniform<?> o) { return getName().compareTo(o.getName()); }
	
	public ShaderUniform(String name, ShaderType type) { this(name, type, -1); }
	
	final void send(IGL i) { type.send(i, this); }
	
	@SuppressWarnings("unchecked")
	public ShaderUniform(String name, ShaderType type, int length) {
		this.name = name; this.type = type; arrayLength = length;	
		
		switch(type) {
		case Int: value = (T)new Int(); break;
		case Float: value = (T)new Percent(); break;
		case vec2: value = (T)new Vec2(); break;
		case vec3: value = (T)new Vec3(); break;
		case vec4: value = (T)new Vec4(); break;
		case mat3:
		case mat4:
			if(length > 0) { value = (T)new Mat4x4Array(length); }
			
			else {	value = (T)new Mat4x4(); }
			break;
		case LightMaterial: value = (T)new LightMaterial(); break;
		case sampler2D:
		case sampler3D:
		case samplerCube: value = (T)new Int(); break;
		default: throw new IllegalArgumentException();
		}
		
		// Marks the location as unqueried, so the first updateLocation fetches it.
		reset();
	}
	
	/**
	 * A new name needs a new location lookup, hence the reset.
	 */
	public final void setName(String name) { this.name = name; reset(); }
	
	/**
	 * Skips both the copy and the changed flag when the new value equals the current one.
	 */
	public final void setValue(T value) { if (!Objects.equals(this.value, value)) updateValue(value); }
	/**
	 * If the caller passes the owned object itself after editing it in place, the copy is skipped
	 * but changed is still raised, so the edit gets uploaded.
	 */
	public final void updateValue(T value) { if (this.value != value) this.value.set(value); changed = true; }
	
	public final String getName() { return name; }
	public final ShaderType getType() { return type; }
	public final int getArrayLength() { return arrayLength; }
	public final T getValue() { return value; }
	
	// -2 marks a location that has not been queried yet
	final void reset() { dirty = true; changed = true; location = -2; if(value instanceof ShaderStructValue) ((ShaderStructValue)value).reset(); }
	
	final void updateLocation(IGL gl, int program) {
		// Queries only after a reset, so repeated calls for the same program cost a single lookup.
		if (!dirty) return;
		location = gl.glGetUniformLocation(program, name);
		// changed is raised because a freshly located uniform has not yet received its value at
		// that location.
		dirty = false; changed = true;
		if(value instanceof ShaderStructValue) ((ShaderStructValue)value).syncLocation(gl, this, program);
	}
		
}
