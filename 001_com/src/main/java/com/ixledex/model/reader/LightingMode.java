package com.ixledex.model.reader;

/** How the normals of a read model are computed. */
public enum LightingMode {
	/** Keep the normals of the file, computing them per vertex when there are none. */
	Default,
	/** No normals. */
	None,
	/** One normal per face. */
	PerFace,
	/** Normals averaged over all faces sharing a vertex. */
	PerVertex,
	/** Normals averaged over the faces whose angle is below the smooth angle. */
	SmoothAngle,
	/** Normals averaged over the faces of a smoothing group. */
	SmoothGroup,
	/** Normals averaged over the faces of a smoothing group whose angle is below the smooth angle. */
	SmoothGroupAndAngle
}
