package com.ixledex.material.graph.compiler;

/**
 * Thrown when a material graph cannot be compiled to a shader.
 */
public class CompilerException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public CompilerException(String message)
    {
        super(message);
    }
}
