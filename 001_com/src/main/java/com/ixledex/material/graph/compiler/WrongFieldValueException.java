package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when a property of a node holds a value the node cannot compile.
 */
public class WrongFieldValueException extends CompilerException
{
    private static final long serialVersionUID = 1L;

    public final GraphNode node;
    public final String field;

    public WrongFieldValueException(GraphNode node, String field)
    {
        super("Wrong value of " + field + " in " + node.getClass().getSimpleName());
        this.node = node;
        this.field = field;
    }
}
