/*
 * Declares a value written by the vertex code and read by the fragment code. Its qualifier depends
 * on both the version and the stage.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A value written by the vertex shader and interpolated for the fragment shader.
 */
public class Varying extends ShaderDeclaration
{
    public Varying(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
    {
        super(type, precision, length, name, defineConditional);
    }

    @Override
    protected String qualifier(int glslVersion, ShaderScope scope)
    {
        // From 1.30 the vertex stage writes it as out and the fragment stage reads it as in.
        if (glslVersion >= 130)
            return scope == ShaderScope.Vertex ? "out" : "in";
        return "varying";
    }

    public boolean equals(Varying v)
    {
        return super.equals(v);
    }
}
