package com.ixledex.material.graph.compiler;

/**
 * Where a value can be computed: in neither shader, in the vertex shader, in the fragment shader
 * or in both. The constants are ordered from the earliest stage to the latest.
 */
public enum ShaderScope
{
    None,
    Vertex,
    Fragment,
    Both;

    /** Returns the scopes common to this and other (Both ∩ Vertex = Vertex, Vertex ∩ Fragment = None). */
    public final ShaderScope intersection(ShaderScope other)
    {
        return values()[mask() & other.mask()];
    }

    /** Returns the later of the two scopes in the pipeline. */
    public final ShaderScope higherScope(ShaderScope other)
    {
        return other.ordinal() > ordinal() ? other : this;
    }

    private int mask()
    {
        // None = 0, Vertex = 1, Fragment = 2, Both = 3
        return ordinal();
    }
}
