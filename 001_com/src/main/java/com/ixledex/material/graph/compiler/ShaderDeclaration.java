package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

import java.util.Objects;

/**
 * A global declaration of a shader (uniform, attribute, varying or output).
 */
public abstract class ShaderDeclaration implements Comparable<ShaderDeclaration>
{
    public final String name;
    public final ShaderType type;
    public final ShaderPrecision precision;
    /** Array length, or -1 for a single value. */
    public final int length;
    /** Name of the define that must be set for the declaration to be used, or null. */
    public String defineConditional;

    protected ShaderDeclaration(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
    {
        this.type = type;
        this.precision = precision;
        this.length = length;
        this.name = name;
        this.defineConditional = defineConditional;
    }

    /** Returns the storage qualifier for the given GLSL version and shader stage. */
    protected abstract String qualifier(int glslVersion, ShaderScope scope);

    /** Returns the declaration line, e.g. "uniform HIGHP mat4 modelviewMatrix;". */
    public final String code(int glslVersion, ShaderScope scope)
    {
        StringBuilder b = new StringBuilder(qualifier(glslVersion, scope)).append(' ');
        if (precision != null && precision != ShaderPrecision.NOP)
            b.append(precision).append(' ');
        b.append(type).append(' ').append(name);
        if (length >= 0)
            b.append('[').append(length).append(']');
        return b.append(';').toString();
    }

    /** Orders by define (unconditional first), then by name, so declarations of one define are together. */
    @Override
    public int compareTo(ShaderDeclaration o)
    {
        if (!Objects.equals(defineConditional, o.defineConditional))
        {
            if (defineConditional == null)
                return -1;
            if (o.defineConditional == null)
                return 1;
            return defineConditional.compareTo(o.defineConditional);
        }
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        ShaderDeclaration d = (ShaderDeclaration) o;
        return name.equals(d.name) && type == d.type && precision == d.precision && length == d.length
            && Objects.equals(defineConditional, d.defineConditional);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
