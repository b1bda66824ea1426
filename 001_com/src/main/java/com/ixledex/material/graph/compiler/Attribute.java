/*
 * Declares a vertex attribute, whose storage qualifier depends on the GLSL version.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A vertex attribute.
 */
public class Attribute extends ShaderDeclaration
{
    public Attribute(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
    {
        super(type, precision, length, name, defineConditional);
    }

    @Override
    protected String qualifier(int glslVersion, ShaderScope scope)
    {
        // From GLSL 1.30 attributes use the in qualifier, and older versions keep attribute.
        return glslVersion >= 130 ? "in" : "attribute";
    }
}
