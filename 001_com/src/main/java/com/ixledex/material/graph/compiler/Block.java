package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

/**
 * A unit of shader code: its vertex part, its fragment part, and an alternative that replaces it
 * when every block and variable the alternative needs is present.
 * Compared by identity.
 */
public class Block
{
    public CodeBlock vertex;
    public CodeBlock fragment;
    public Block alternative;

    /** Uniforms declared by this block itself (not built-ins). */
    public final Array<Uniform> userUniforms = new Array<>();
    /** Attributes declared by this block itself (not built-ins). */
    public final Array<Attribute> userAttributes = new Array<>();

    public Block()
    {
    }

    /**
     * Returns a new block with the same dependencies, uniforms and attributes, and the given code.
     * A null code leaves that stage as it is here (copied, or absent).
     */
    public final Block withCode(String vertexCode, String fragmentCode)
    {
        Block b = new Block();
        if (vertex != null)
            b.vertex = vertex.withCode(vertexCode);
        else if (vertexCode != null)
            b.vertex = new CodeBlock(vertexCode);
        if (fragment != null)
            b.fragment = fragment.withCode(fragmentCode);
        else if (fragmentCode != null)
            b.fragment = new CodeBlock(fragmentCode);
        b.userUniforms.addAll(userUniforms);
        b.userAttributes.addAll(userAttributes);
        return b;
    }

    /** Adds the names declared by the code of one stage. */
    public final void getDeclarations(Compiler compiler, Array<String> out, boolean vertexShader)
    {
        CodeBlock cb = vertexShader ? vertex : fragment;
        if (cb != null)
            out.addAll(cb.declarations);
    }

    /** Adds the names declared globally by the vertex code (its varyings), which fragment code may read. */
    public final void getGlobalDeclarations(Compiler compiler, Array<String> out)
    {
        if (vertex != null)
            out.addAll(vertex.varyings);
    }
}
