/*
 * Fixed table of 64 bounding-volume slots addressed by ids that bvId packs from a shape kind and
 * role flags. The reset methods null out chosen groups of slots so those volumes can be rebuilt.
 */
package com.ixledex.visibility;

import com.ixledex.model.util.Utils;

import java.util.Arrays;

public final class VolumeCache {

	/**
	 * 64 covers every bvId result: bits 0-1 hold the shape, bits 2-3 the role, bit 4 local and bit
	 * 5 granular, so the largest id is 63.
	 */
	private final Object[] volumes;
	
	public VolumeCache() {
		volumes = new Object[64];
	}
	
	public IVolume get(int id) {
		return (IVolume) volumes[id];
	}
	
	public IVolume set(int id, IVolume volume) {
		volumes[id] = volume;
		return volume;
	}
	
	public void clear() {
		Arrays.fill(volumes, null);
	}
	
	public long sizeOf() {
		long result = Utils.sizeOfArray(volumes);
		for (Object volume : volumes) {
			result += Utils.sizeOfBoundingVolume((IVolume) volume);
		}
		return result;
	}
	
	/**
	 * For type values 0 to 3 and both granularity settings, clears the local plain, visible and
	 * group slots, plus the persistent slot when withTypes is set.
	 */
	public void resetAABV(boolean withTypes) {
		for (int type = 0; type < 4; type ++) {
			for (int ga = 0; ga < 2; ga++) {
				final boolean granular = ga != 0;
				set(bvId(type, true, granular, false, false, false), null);
				set(bvId(type, true, granular, true, false, false), null);
				set(bvId(type, true, granular, false, true, false), null);
				if (withTypes)
					set(bvId(type, true, granular, false, false, true), null);
			}
		}
	}
	
	public void resetVisibleBV() {
		for (int type = 0; type < 4; type ++) {
			for (int ga = 0; ga < 2; ga++) {
				final boolean granular = ga != 0;
				set(bvId(type, true, granular, true, false, false), null);
				set(bvId(type, true, granular, false, true, false), null);
				set(bvId(type, false, granular, true, false, false), null);
				set(bvId(type, false, granular, false, true, false), null);
			}
		}
	}
	
	/**
	 * Clears the plain, visible and group slots on both the local and non-local sides; persistent
	 * slots are kept.
	 */
	public void resetNonMeshOnlyBV() {
		for (int type = 0; type < 4; type ++) {
			for (int ga = 0; ga < 2; ga++) {
				final boolean granular = ga != 0;
				set(bvId(type, true, granular, false, false, false), null);
				set(bvId(type, true, granular, true, false, false), null);
				set(bvId(type, true, granular, false, true, false), null);
				
				set(bvId(type, false, granular, false, false, false), null);
				set(bvId(type, false, granular, true, false, false), null);
				
				set(bvId(type, false, granular, false, true, false), null);
			}
		}
	}
	
	public static int bvId(int typeFlag, boolean local, boolean granular, boolean visible, boolean group, boolean persistent) {
		int e; 
		if (VolumeOptions.isOfType(typeFlag, VolumeType.SPHERE)) {
			e = 1;
		} else if (VolumeOptions.isOfType(typeFlag, VolumeType.CYLINDER)) {
			e = 2;
		} else if (VolumeOptions.isOfType(typeFlag, VolumeType.CAPSULE)) {
			e = 3;
		} else { // Box
			e = 0;
		}
		// Only one role is stored, with priority visible, then group, then persistent, which sets
		// both bits (0x0C).
		if (visible) {
			e |= 0x04;
		} else if (group) {
			e |= 0x08;
		} else if (persistent) {
			e |= 0x0C;
		}
		if (local) {
			e |= 0x10;
		}
		if (granular) {
			e |= 0x20;
		}
		// Example: a sphere id that is local, granular and group is 1 | 0x08 | 0x10 | 0x20 = 57.
		return e;
	}
	
}
