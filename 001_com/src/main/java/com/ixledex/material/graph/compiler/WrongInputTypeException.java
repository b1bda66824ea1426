package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when the value connected to an input of a node has a type the node cannot use.
 */
public class WrongInputTypeException extends CompilerException
{
    private static final long serialVersionUID = 1L;

    public final GraphNode node;
    public final int input;

    public WrongInputTypeException(GraphNode node, int input)
    {
        super("Wrong type for input " + input + " of " + node.getClass().getSimpleName());
        this.node = node;
        this.input = input;
    }
}
