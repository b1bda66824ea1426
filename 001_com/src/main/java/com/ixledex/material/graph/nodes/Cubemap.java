package com.ixledex.material.graph.nodes;

/**
 * Environment lookup in the cube texture of a map (Reflect or Refract) along a direction.
 */
public class Cubemap extends TextureCube {

	public Cubemap() {
		super();
	}
}
