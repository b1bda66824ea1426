package com.ixledex.visibility;

/**
 * Helpers for the int options passed to IBoundable.getVolume. Bits 0-7 hold the VolumeType, bit 8
 * asks for the volume in the object's own space (oriented, no world matrix applied), bit 9 for the
 * visible parts only, bit 10 for the object alone without its children.
 */
public final class VolumeOptions {

	private static final int TYPE_MASK = 0xFF;
	private static final int ORIENTED = 0x100;
	private static final int VISIBLE = 0x200;
	private static final int OBJECT_ONLY = 0x400;

	private VolumeOptions() {
	}

	/**
	 * The type flag bits decide; without them the shape index of bits 0-1 is read, and 0 is
	 * DEFAULT.
	 */
	public static VolumeType getType(int options) {
		final int type = options & TYPE_MASK;
		if (type == 0) {
			return VolumeType.DEFAULT;
		}
		if ((type & 0xF0) != 0) {
			for (VolumeType candidate : VolumeType.values()) {
				if ((type & candidate.volumeOptions & 0xF0) != 0) {
					return candidate;
				}
			}
		}
		switch (type & 0x3) {
			case 1:
				return VolumeType.SPHERE;
			case 2:
				return VolumeType.CYLINDER;
			case 3:
				return VolumeType.CAPSULE;
			default:
				return VolumeType.BOX;
		}
	}

	/**
	 * With type flag bits set they are tested as a mask, otherwise the shape index is compared.
	 */
	public static boolean isOfType(int options, VolumeType type) {
		if (type == VolumeType.DEFAULT) {
			return (options & TYPE_MASK) == 0;
		}
		if ((options & 0xF0) != 0) {
			return (options & type.volumeOptions & 0xF0) != 0;
		}
		return (options & 0x3) == (type.volumeOptions & 0x3);
	}

	public static int withType(int options, VolumeType type) {
		return (options & ~TYPE_MASK) | type.volumeOptions;
	}

	public static int withDefaultType(int options, VolumeType type) {
		return (options & TYPE_MASK) == 0 ? withType(options, type) : options;
	}

	public static boolean hasOrientedFlag(int options) {
		return (options & ORIENTED) != 0;
	}

	public static int withOrientedFlag(int options) {
		return options | ORIENTED;
	}

	public static int withoutOrientedFlag(int options) {
		return options & ~ORIENTED;
	}

	public static int axisAligned(VolumeType type) {
		return type.volumeOptions;
	}

	public static int axisAlignedVisible(VolumeType type) {
		return type.volumeOptions | VISIBLE;
	}

	public static int oriented(VolumeType type) {
		return type.volumeOptions | ORIENTED;
	}

	public static int orientedVisible(VolumeType type) {
		return type.volumeOptions | ORIENTED | VISIBLE;
	}

	public static int orientedVisibleObjectOnly(VolumeType type) {
		return type.volumeOptions | ORIENTED | VISIBLE | OBJECT_ONLY;
	}
}
