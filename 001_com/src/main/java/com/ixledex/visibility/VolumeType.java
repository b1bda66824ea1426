package com.ixledex.visibility;

/**
 * volumeOptions is the option value that asks for this type alone (see VolumeOptions): the shape
 * index in bits 0-1 (box 0, sphere 1, cylinder 2, capsule 3) plus one flag bit per type in bits
 * 4-7, so several types can also be or-ed into a mask. DEFAULT is 0, no type.
 */
public enum VolumeType {
	DEFAULT(0),
	BOX(0x10),
	SPHERE(0x21),
	CYLINDER(0x42),
	CAPSULE(0x83);

	public final int volumeOptions;

	private VolumeType(int volumeOptions) {
		this.volumeOptions = volumeOptions;
	}
}
