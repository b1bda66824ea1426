/*
 * Holds fixed-function OpenGL enum values for lights, light model, materials and matrix queries as
 * int constants, so callers can pass them straight to GL calls.
 */
package com.ixledex.opengl;

/**
 * Fixed-pipeline GL tokens used by {@link GLc}.
 */
public final class GLC
{
	/**
	 * The private constructor keeps the class from being instantiated; it only carries static
	 * constants.
	 */
	private GLC() {
	}

	/**
	 * In OpenGL, light i is LIGHT0 + i, so this one constant reaches every light.
	 */
	public static final int LIGHT0 = 0x4000;
	public static final int LIGHT_MODEL_AMBIENT = 0x0B53;
	public static final int AMBIENT = 0x1200;
	public static final int DIFFUSE = 0x1201;
	public static final int SPECULAR = 0x1202;
	public static final int POSITION = 0x1203;
	public static final int SPOT_DIRECTION = 0x1204;
	public static final int SPOT_EXPONENT = 0x1205;
	public static final int SPOT_CUTOFF = 0x1206;
	public static final int CONSTANT_ATTENUATION = 0x1207;
	public static final int LINEAR_ATTENUATION = 0x1208;
	public static final int QUADRATIC_ATTENUATION = 0x1209;
	public static final int EMISSION = 0x1600;
	public static final int SHININESS = 0x1601;
	public static final int FRONT_AND_BACK = 0x0408;
	public static final int MODELVIEW_MATRIX = 0x0BA6;
	public static final int PROJECTION_MATRIX = 0x0BA7;
}
