/*
 * A bounded object with a distance and a settable level among several.
 */
package com.ixledex.visibility;

public interface ILod extends IBoundable {
	public float getLodDistance();
	public int getNumLodLevels();
	public int getLodLevel();
	public void setLodLevel(int level);
}
