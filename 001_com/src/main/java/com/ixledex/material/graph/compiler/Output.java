package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * An output of a shader stage. Names starting with "gl_" are GLSL built-ins and are not declared.
 */
public class Output extends ShaderDeclaration
{
    public Output(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
    {
        super(type, precision, length, name, defineConditional);
    }

    @Override
    protected String qualifier(int glslVersion, ShaderScope scope)
    {
        return "out";
    }
}
