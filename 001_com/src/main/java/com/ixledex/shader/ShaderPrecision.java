package com.ixledex.shader;

/**
 * GLSL precision qualifiers, lowest first. The generated code writes the constant names, which a
 * header defines to the qualifiers on GLSL ES and to nothing on desktop. NOP writes nothing.
 */
public enum ShaderPrecision {
	NOP,
	LOWP,
	MEDIUMP,
	HIGHP;

	/**
	 * The higher of both; null counts as absent.
	 */
	public static ShaderPrecision max(ShaderPrecision a, ShaderPrecision b) {
		if (a == null) {
			return b;
		} else if (b == null) {
			return a;
		}
		return a.ordinal() >= b.ordinal() ? a : b;
	}

	@Override
	public String toString() {
		return this == NOP ? "" : name();
	}
}
