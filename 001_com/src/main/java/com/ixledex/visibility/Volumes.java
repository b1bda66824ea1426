/*
 * Static helpers that merge, compare and convert bounding volumes of different shapes, plus an
 * IBoundable that reports the merged volume of a list of boundables. Oriented volumes are first
 * replaced by their axis-aligned form through toAxisAligned, so comparisons, merges and
 * conversions work on unrotated shapes. Pairs of different shapes are compared as boxes.
 */
package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.util.Array;

public class Volumes implements IBoundable {

	/**
	 * When an Array is passed it is kept by reference, so later changes to it show up in
	 * getVolume.
	 */
	private final Array<IBoundable> boundables;
	
	public Volumes(Array<IBoundable> boundables) {
		this.boundables = boundables;
	}
	
	public Volumes(IBoundable[] boundables) {
		this.boundables = Array.of(boundables);
	}
	
	@Override
	public IVolume<?> getVolume(int type) {
		return Volumes.getVolume(type, boundables);
	}
	
	public static IVolume<?> getVolume(int type, Array<? extends IBoundable> boundables) {
		// With several members, the type is passed through withDefaultType with BOX and stripped
		// of its oriented flag, so every member is asked for the same adjusted type.
		if (boundables.size() > 1) { // Box as default
			type = VolumeOptions.withoutOrientedFlag(VolumeOptions.withDefaultType(type, VolumeType.BOX));
		}
		IVolume<?> volume = null;
		// Folds starting from null: an empty list yields null, and a single member's volume is
		// returned as that same object.
		for (int b = 0; b < boundables.size(); b ++) {
			volume = Volumes.concatenate(volume, boundables.get(b).getVolume(type));
		}
		return volume;
	}
	
	public static IntersectTest intersectTest(IVolume volumeA, IVolume volumeB) {
		volumeA = Volumes.toAxisAligned(volumeA);
		volumeB = Volumes.toAxisAligned(volumeB);
		IntersectTest test;
		// Same shapes use that shape's own test; mixed shapes are each converted into a fresh box
		// first.
		if (volumeA.getClass() == volumeB.getClass()) {
			test = volumeA.intersectTest(volumeB);
		} else {
            final Box A = Volumes.convertToBox(Box.empty(), volumeA);
            final Box B = Volumes.convertToBox(Box.empty(), volumeB);
			test = A.intersectTest(B);
		}
		return test;
	}
	
	public static IVolume concatenate(IVolume volumeA, IVolume volumeB, Mat4x4 transformA) {
		return Volumes.concatenate(volumeA, OrientedVolume.of(volumeB, transformA));
	}
	
	public static final IVolume<?> concatenate(IVolume volumeA, IVolume volumeB) {
		// Null on either side returns the other as it is, and two nulls give null.
		if (volumeA == null) {
			return volumeB;
		} else if (volumeB == null) {
			return volumeA;
		} else {
			final IVolume A = Volumes.toAxisAligned(volumeA);
			final IVolume B = Volumes.toAxisAligned(volumeB);
			return A.concatenate(B);
		}
	}
	
	public static IVolume toAxisAligned(IVolume boundingVolume) {
		if (boundingVolume != null && boundingVolume.getClass() == OrientedVolume.class) {
				return ((OrientedVolume) boundingVolume).getAxisAlignedVolume();
		} else {
			return boundingVolume;
		}
	}
	
	/**
	 * Returns parentTransform itself when the local transform is null or identity, leaving result
	 * untouched, so callers must use the return value; otherwise result holds parent times local.
	 */
	public static Mat4x4 multiply(Mat4x4 result, Mat4x4 parentTransform, ITransformable transformableAny) {
		Mat4x4 matrix = parentTransform;
		final Transform transform = MemoryStack.useTransform();
		final Transform local = transformableAny.getTransform(transform);
		if (local != null && !local.isIdentity()) {
			matrix = Mat4x4.multiply(result, parentTransform, local.getMatrix(result));
		}
		MemoryStack.freeTransform(transform);
		return matrix;
	}
	
	public static IVolume<?> createVolume(VolumeType type, float size) {
		// size is the full extent and e is half of it: size 2 gives a box from -1 to 1 and a
		// sphere of radius 1, and the cylinder starts at y = -1 with height 2.
		final float e = size / 2f;
		switch (type) {
			case DEFAULT:
			case BOX:
				return new Box(new Vec3(-e, -e, -e), new Vec3(e, e, e));
			case SPHERE:
				return new Sphere(Vec3.ZERO, e);
			case CYLINDER:
				return new Cylinder(new Vec3(0f, -e, 0f), e, size);
			case CAPSULE:
				return new Capsule(new Vec3(0f, -e, 0f), e, 0f);
			default:
				throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Returns null for other shapes and for null input; an oriented volume yields its axis-aligned
	 * form, not the oriented object itself.
	 */
	public static Box asBox(IVolume<?> boundingVolume) {
		boundingVolume = Volumes.toAxisAligned(boundingVolume);
		if (boundingVolume instanceof Box) {
			return (Box) boundingVolume;
		} else {
			return null;
		}
	}

	public static Sphere asSphere(IVolume<?> boundingVolume) {
		boundingVolume = Volumes.toAxisAligned(boundingVolume);
		if (boundingVolume instanceof Sphere) {
			return (Sphere) boundingVolume;
		} else {
			return null;
		}
	}

	public static Cylinder asCylinder(IVolume<?> boundingVolume) {
		boundingVolume = Volumes.toAxisAligned(boundingVolume);
		if (boundingVolume instanceof Cylinder) {
			return (Cylinder) boundingVolume;
		} else {
			return null;
		}
	}

	public static Capsule asCapsule(IVolume<?> boundingVolume) {
		boundingVolume = Volumes.toAxisAligned(boundingVolume);
		if (boundingVolume instanceof Capsule) {
			return (Capsule) boundingVolume;
		} else {
			return null;
		}
	}
	
	public static Box convertToBox(Box out, IVolume<?> boundingVolume) {
		// out is overwritten and returned; null input or an unknown shape throws
		// UnsupportedOperationException.
		boundingVolume = Volumes.toAxisAligned(boundingVolume);
		if (boundingVolume instanceof Box) {
			out.set((Box) boundingVolume);
		} else {
			final Vec3 center = MemoryStack.useVec3();
			final Vec3 size = MemoryStack.useVec3();
			// Spheres become cubes whose side equals the diameter; cylinders and capsules keep
			// their height on y, and a capsule adds one diameter to it, so radius 1 and height 4
			// give size (2, 6, 2).
			if (boundingVolume instanceof Sphere) {
	            final Sphere boundingSphere = (Sphere) boundingVolume;
	            final float diameter = boundingSphere.getRadius() * 2f;
	            out.setCenterAndSize(boundingSphere.getCenter(center), size.set(diameter, diameter, diameter));
	        } else if (boundingVolume instanceof Cylinder) {
	            final Cylinder cyl = (Cylinder) boundingVolume;
	            final float diameter = cyl.getRadius() * 2f;
	            out.setCenterAndSize(cyl.getCenter(center), size.set(diameter, cyl.getHeight(), diameter));
	        } else if (boundingVolume instanceof Capsule) {
	        	final Capsule cap = (Capsule) boundingVolume;
	            final float diameter = cap.getRadius() * 2f;
	            out.setCenterAndSize(cap.getCenter(center), size.set(diameter, cap.getHeight() + diameter, diameter));
	        } else {
				throw new UnsupportedOperationException();
	        }
			MemoryStack.freeVec3(center);
			MemoryStack.freeVec3(size);
		}
		return out;
	}
	
	/**
	 * Dispatches on the axis-aligned shape; null input or any other shape throws
	 * UnsupportedOperationException.
	 */
	public static Vec3 getCenter(Vec3 out, IVolume<?> boundingVolume) {
		boundingVolume = Volumes.toAxisAligned(boundingVolume);
		if (boundingVolume instanceof Box) {
			out = ((Box) boundingVolume).getCenter(out);
		} else if (boundingVolume instanceof Sphere) {
			out = ((Sphere) boundingVolume).getCenter(out);
		} else if (boundingVolume instanceof Cylinder) {
			out = ((Cylinder) boundingVolume).getCenter(out);
		} else if (boundingVolume instanceof Capsule) {
			out = ((Capsule) boundingVolume).getCenter(out);
		} else {
			throw new UnsupportedOperationException();
		}
		return out;
	}
	
}
