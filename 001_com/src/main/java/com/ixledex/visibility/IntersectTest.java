package com.ixledex.visibility;

/**
 * Result of testing one volume against another volume, a plane or a frustum.
 */
public enum IntersectTest {
	Inside,
	Outside,
	Intersect
}
