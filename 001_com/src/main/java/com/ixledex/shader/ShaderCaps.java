package com.ixledex.shader;

/**
 * Optional shader abilities: Skin reads skinning matrices, Target morph targets, OpacityMap an
 * opacity texture.
 */
public enum ShaderCaps {
	Skin,
	Target,
	OpacityMap
}
