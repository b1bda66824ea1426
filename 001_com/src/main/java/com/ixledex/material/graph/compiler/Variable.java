package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A local variable of a shader's main function.
 */
public class Variable
{
    public final String name;
    public final ShaderType type;
    public final ShaderPrecision precision;

    public Variable(String name, ShaderType type, ShaderPrecision precision)
    {
        this.name = name;
        this.type = type;
        this.precision = precision;
    }

    /** Returns the declaration without the semicolon, e.g. "MEDIUMP vec3 v0". */
    public final String declaration()
    {
        return (precision == null || precision == ShaderPrecision.NOP ? "" : precision + " ") + type + " " + name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
