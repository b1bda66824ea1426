package com.ixledex.material.graph;

/**
 * The graph of a material: the nodes written to the fragment outputs, and an optional node that
 * moves the vertex position.
 */
public class MaterialGraph {

	private GraphNode[] fragDatas;
	private GraphNode positionModifier;
	private boolean positionModifierInEyeSpace;
	private boolean screenSpace;

	public MaterialGraph() {
	}

	/** Returns the node written to the first fragment output, or null. */
	public final GraphNode getFragColor() {
		return fragDatas != null && fragDatas.length > 0 ? fragDatas[0] : null;
	}

	/** Sets the single node written to the fragment colour. */
	public final void setFragColor(GraphNode fragColor) {
		this.fragDatas = fragColor != null ? new GraphNode[] { fragColor } : null;
	}

	public final GraphNode[] getFragDatas() {
		return fragDatas;
	}

	/** Sets the nodes written to the fragment outputs, one per output. */
	public final void setFragDatas(GraphNode[] fragDatas) {
		this.fragDatas = fragDatas;
	}

	public final GraphNode getPositionModifier() {
		return positionModifier;
	}

	public final void setPositionModifier(GraphNode positionModifier) {
		this.positionModifier = positionModifier;
	}

	/** Whether the position modifier is added in eye space (between modelview and projection). */
	public final boolean isPositionModifierInEyeSpace() {
		return positionModifierInEyeSpace;
	}

	public final void setPositionModifierInEyeSpace(boolean positionModifierInEyeSpace) {
		this.positionModifierInEyeSpace = positionModifierInEyeSpace;
	}

	/** Whether the vertex positions are already in screen space (no matrix is applied). */
	public final boolean isScreenSpace() {
		return screenSpace;
	}

	public final void setScreenSpace(boolean screenSpace) {
		this.screenSpace = screenSpace;
	}
}
