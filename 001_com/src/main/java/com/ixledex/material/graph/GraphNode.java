package com.ixledex.material.graph;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;

/**
 * A node of a material graph: a value computed from the nodes connected to its inputs, which
 * gives a block of shader code.
 */
public abstract class GraphNode {

	/** Name of the node (or of its result), may be null. */
	private String name;

	/** Input sockets. */
	private GraphInput[] inputs = new GraphInput[0];

	/** Number of input sockets. */
	private int numInputs;

	public GraphNode(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/** Sets the input sockets of the node; any previous connections are dropped. */
	protected final void setInputs(GraphInput[] inputs) {
		this.inputs = inputs;
		this.numInputs = inputs.length;
	}

	public final int getNumInputs() {
		return numInputs;
	}

	public final GraphInput getInput(int index) {
		return inputs[index];
	}

	/** Connects node (or null to disconnect) to the input of the given index. */
	public final void connect(int index, GraphNode node) {
		inputs[index].connection = node;
	}

	/** Returns the scopes where the result of this node can be computed. */
	public abstract ShaderScope getResultScope();

	/** Returns the scopes where this node is best computed. */
	public abstract ShaderScope getBestScope();

	/** Returns the code of this node in the given scope. */
	public abstract Block getBlock(Compiler compiler, ShaderScope scope);

	@Override
	public String toString() {
		return name != null ? getClass().getSimpleName() + "(" + name + ")" : getClass().getSimpleName();
	}

	/**
	 * An input socket. Labels in parentheses name optional inputs.
	 */
	public static class GraphInput {
		public final String label;
		private GraphNode connection;

		public GraphInput(String label) {
			this.label = label;
		}

		public final GraphNode getConnection() {
			return connection;
		}
	}
}
