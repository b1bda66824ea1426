package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when a required input of a node is not connected.
 */
public class MissingInputException extends CompilerException
{
    private static final long serialVersionUID = 1L;

    public final GraphNode node;
    public final int input;

    public MissingInputException(GraphNode node, int input)
    {
        super("Input " + input + " of " + node.getClass().getSimpleName() + " is not connected");
        this.node = node;
        this.input = input;
    }
}
