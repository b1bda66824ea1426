package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when a node is asked for code in a shader stage where it cannot be computed.
 */
public class WrongShaderScopeException extends CompilerException
{
    private static final long serialVersionUID = 1L;

    public final GraphNode node;

    public WrongShaderScopeException(GraphNode node)
    {
        super("Wrong shader scope for " + node.getClass().getSimpleName());
        this.node = node;
    }
}
