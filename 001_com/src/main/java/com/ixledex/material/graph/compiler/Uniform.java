/*
 * Declares a uniform, with the same qualifier in every GLSL version and stage. A built-in can
 * supply its type, precision and array length.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform.BuiltIn;

/**
 * A uniform of a shader.
 */
public class Uniform extends ShaderDeclaration
{
    public Uniform(BuiltIn builtIn)
    {
        // A built-in is guarded by no define, so the conditional is null.
        this(builtIn.type, builtIn.precision, builtIn.arrayLength, builtIn.name(), null);
    }

    public Uniform(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
    {
        super(type, precision, length, name, defineConditional);
    }

    @Override
    protected String qualifier(int glslVersion, ShaderScope scope)
    {
        return "uniform";
    }
}
