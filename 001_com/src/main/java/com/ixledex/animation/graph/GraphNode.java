package com.ixledex.animation.graph;

import com.ixledex.util.Array;

/**
 * A node of an {@link AnimGraph}. A plain node blends its inputs, each one weighted by its
 * track.
 */
public class GraphNode implements Cloneable {
	private String name;
	private Array<GraphNode> inputs = new Array<GraphNode>();

	public GraphNode() {
	}

	public GraphNode(GraphNode... inputs) {
		for (GraphNode input : inputs)
			this.inputs.add(input);
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getNumInputs() {
		return inputs.size();
	}

	public final GraphNode getInput(int index) {
		return inputs.get(index);
	}

	public final void setInput(int index, GraphNode input) {
		inputs.set(index, input);
	}

	/** Adds an empty input. */
	public void addInput() {
		inputs.add(null);
	}

	/** Copies this node, sharing its inputs. */
	@Override
	public GraphNode clone() {
		try {
			GraphNode clone = (GraphNode) super.clone();
			clone.inputs = inputs.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name == null ? getClass().getSimpleName() : name;
	}
}
