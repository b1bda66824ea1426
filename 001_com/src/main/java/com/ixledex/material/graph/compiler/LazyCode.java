package com.ixledex.material.graph.compiler;

/**
 * Code whose text is built only when the shader source is written, once every variable is known.
 */
public interface LazyCode
{
    String getCode(Compiler compiler, Block block, ShaderScope scope);
}
