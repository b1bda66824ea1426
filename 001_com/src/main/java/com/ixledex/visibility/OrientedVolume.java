/*
 * Pairs a volume with a matrix so that a shape can be placed or rotated without changing it. The
 * of factories return the input itself when there is no matrix or only an identity one, and they
 * fold an existing OrientedVolume by multiplying matrices, so of never nests wrappers. Most
 * queries go through getAxisAlignedVolume, which copies the inner shape into a per-type cached
 * instance and transforms it, so their results describe that axis-aligned bound. Box shapes
 * instead get frustum and plane-distance tests against the rotated box itself, by moving plane
 * normals into box space.
 */
package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

public class OrientedVolume implements IVolume<OrientedVolume> {

	/**
	 * A null component yields a null transform and then a null matrix, so the volume comes back
	 * unwrapped.
	 */
	public static IVolume of(IVolume volume, ITransformable comp) {
		Transform trans = null;
		if (comp != null) {
			trans = comp.getTransform(new Transform());
		}
		return of(volume, trans);
	}

	public static IVolume of(IVolume volume, Transform trans) {
		Mat4x4 matrix = null;
		if (trans != null) {
			matrix = trans.getMatrix(new Mat4x4());
		}
		return of(volume, matrix);
	}

	/**
	 * Wrapping an OrientedVolume stores matrix × inner matrix, so matrix is applied after the one
	 * already present; otherwise a clone of matrix is kept.
	 */
	public static IVolume of(IVolume volume, Mat4x4 matrix) {
		if (volume == null || matrix == null || matrix.isIdentity()) {
			return volume;
		}
		if (volume.getClass() == OrientedVolume.class) {
			Mat4x4 newMatrix = Mat4x4.multiply(new Mat4x4(), matrix, ((OrientedVolume)volume).matrix);
			return new OrientedVolume(((OrientedVolume)volume).volume, newMatrix);
		}
		return new OrientedVolume(volume, matrix.clone());
	}

	/**
	 * Lazily created scratch results for getAxisAlignedVolume, one per shape type; transient keeps
	 * them out of serialized form.
	 */
	private transient Box cachedBox;
	private transient Sphere cachedSphere;
	private transient Cylinder cachedCylinder;
	private transient Capsule cachedCapsule;

	private IVolume volume;
	private Mat4x4 matrix;

	private OrientedVolume(IVolume volume, Mat4x4 matrix) {
		this.volume = volume;
		this.matrix = matrix;
	}

	/**
	 * Package-private construction leaves volume and matrix null until internalSet fills them; a
	 * null matrix makes the queries use the inner volume directly.
	 */
	OrientedVolume() {

	}

	void internalSet(IVolume volume, Mat4x4 matrix) {
		this.volume = volume;
		this.matrix = matrix;
	}

	@Override
	public final String toString() {
		return new StringBuilder()
				.append("OrientedVolume(").append(matrix).append(", ").append(volume)
				.append(")")
				.toString();
	}

	/**
	 * The copy shares the inner volume object but holds a clone of the matrix.
	 */
	@Override
	public final OrientedVolume clone() {
		return new OrientedVolume(volume, matrix.clone());
	}

	/**
	 * Takes both references from data without copying, so later changes to data's matrix show
	 * through here.
	 */
	@Override
	public final OrientedVolume set(OrientedVolume data) {
		this.volume = data.volume;
		this.matrix = data.matrix;
		return this;
	}

	/**
	 * Measures the transformed axis-aligned bound, not the inner shape.
	 */
	@Override
	public final float getVolume() {
		return getAxisAlignedVolume().getVolume();
	}

	/**
	 * Keeps origin's inner volume and stores matrix × origin.matrix in a fresh matrix, leaving
	 * origin's matrix untouched.
	 */
	@Override
	public final OrientedVolume transform(OrientedVolume origin, Mat4x4 matrix) {
		this.volume = origin.volume;
		this.matrix = Mat4x4.multiply(new Mat4x4(), matrix, origin.matrix);
		return this;
	}

	@Override
	public final IVolume<?> concatenate(OrientedVolume volume) {
		return getAxisAlignedVolume().concatenate(volume.getAxisAlignedVolume());
	}

	@Override
	public final Vec3 limitInVolume(Vec3 retval, Vec3 pos) {
		return getAxisAlignedVolume().limitInVolume(retval, pos);
	}

	/**
	 * The raw call hands b's bound to this bound's typed intersectTest, so both wrappers must hold
	 * the same inner shape class or the call fails with ClassCastException.
	 */
	@Override
	public IntersectTest intersectTest(OrientedVolume b) {
		return getAxisAlignedVolume().intersectTest(b.getAxisAlignedVolume());
	}

	/**
	 * Blending, scaled addition and subtraction are not offered for oriented volumes, and each
	 * always throws.
	 */
	@Override
	public final OrientedVolume interpolate(OrientedVolume a, OrientedVolume b, float v) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final OrientedVolume addScale(OrientedVolume a, OrientedVolume b, float s) {
		throw new UnsupportedOperationException();
	}

	@Override
	public OrientedVolume subtract(OrientedVolume a, OrientedVolume b) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final IntersectTest intersectTest(Frustum f) {
		return getAxisAlignedVolume().intersectTest(f);
	}

	@Override
	public final IntersectTest intersectTest(Plane p) {
		return getAxisAlignedVolume().intersectTest(p);
	}

	/**
	 * For a Box, tests the box's own rotated corners. Each plane normal is carried into box space
	 * by the transposed matrix, which acts as the inverse when the matrix is a pure rotation. The
	 * corner farthest along that normal is chosen from its signs and mapped back with matrix.
	 * Other shapes fall back to their axis-aligned bound.
	 */
	@Override
	public final boolean insideFrustum(Frustum f) {
		if (matrix == null) {
			return volume.insideFrustum(f);
		}
		if (volume.getClass() == Box.class) {
			Box box = (Box) volume;
			Vec3 boxNormal;
			float boxNormalX, boxNormalY, boxNormalZ;
			float planeNormalX, planeNormalY, planeNormalZ;
			Vec3 cp = MemoryStack.useVec3();
			box.getCenter(cp);
			float cpx = cp.x;
			float cpy = cp.y;
			float cpz = cp.z;
			// From here cp, also named boxNormal, is reused three times: first for the half size,
			// copied to boxNormalX/Y/Z, then for the normal in box space, then for the chosen
			// corner.
			box.getSize(cp);
			cp.multiply(0.5f);
			boxNormalX = cp.x;
			boxNormalY = cp.y;
			boxNormalZ = cp.z;
			for (int a = 0; a < Frustum.NUM_PLANES; ++a) {
				Plane p = f.getPlane(a);
				matrix.transformTransposed(boxNormal = cp, p.getNormal());
				// planeNormalX/Y/Z hold the half size signed to match the local normal; e.g. half
				// size (1,2,3) and local normal (0.5,-0.2,0.8) give the offset (1,-2,3).
				planeNormalX = (boxNormal.x >= 0.0f) ? boxNormalX : -boxNormalX;
				planeNormalY = (boxNormal.y >= 0.0f) ? boxNormalY : -boxNormalY;
				planeNormalZ = (boxNormal.z >= 0.0f) ? boxNormalZ : -boxNormalZ;
				boxNormal.set(
						cpx + planeNormalX,
						cpy + planeNormalY,
						cpz + planeNormalZ);
				matrix.multiply(boxNormal, boxNormal);
				// If even the farthest corner is on or behind the plane, the whole box is outside;
				// cp is freed before this early return to keep MemoryStack balanced.
				if (p.distance(boxNormal) <= 0.0f) {
					MemoryStack.freeVec3(cp);
					return false;
				}
			}
			MemoryStack.freeVec3(cp);
			return true;
		}
		return getAxisAlignedVolume().insideFrustum(f);
	}

	/**
	 * Uses the same corner choice as insideFrustum. nearside takes the corner opposite the normal
	 * (centre minus offset), giving the smallest signed distance; otherwise the farthest corner is
	 * used.
	 */
	@Override
	public final float distanceToPlane(Plane p, boolean nearside) {
		if (this.matrix == null) {
			return volume.distanceToPlane(p, nearside);
		}
		if (this.volume.getClass() == Box.class) {
			Box box = (Box) this.volume;
			float boxNormalX, boxNormalY, boxNormalZ;
			float planeNormalX, planeNormalY, planeNormalZ;
			Vec3 cp = MemoryStack.useVec3();
			Vec3 boxNormal;
			box.getCenter(cp);
			float cpx = cp.x;
			float cpy = cp.y;
			float cpz = cp.z;
			box.getSize(cp);
			cp.multiply(0.5f);
			boxNormalX = cp.x;
			boxNormalY = cp.y;
			boxNormalZ = cp.z;
			matrix.transformTransposed(boxNormal = cp, p.getNormal());
			planeNormalX = (boxNormal.x >= 0.0f) ? boxNormalX : -boxNormalX;
			planeNormalY = (boxNormal.y >= 0.0f) ? boxNormalY : -boxNormalY;
			planeNormalZ = (boxNormal.z >= 0.0f) ? boxNormalZ : -boxNormalZ;
			float result;
			if (nearside) {
				boxNormal.set(
						cpx - planeNormalX,
						cpy - planeNormalY,
						cpz - planeNormalZ);
				matrix.multiply(boxNormal, boxNormal);
				result = p.distance(boxNormal);
			}else{
				boxNormal.set(
						cpx + planeNormalX,
						cpy + planeNormalY,
						cpz + planeNormalZ);
				matrix.multiply(boxNormal, boxNormal);
				result = p.distance(boxNormal);
			}
			MemoryStack.freeVec3(cp);
			return result;
		}
		return getAxisAlignedVolume().distanceToPlane(p, nearside);
	}

	/**
	 * With no matrix, the inner volume itself is returned, not a copy. Otherwise the exact inner
	 * class picks the cached instance, which is set from the inner shape and transformed in place.
	 * That same object is overwritten by the next call, so callers should not keep it. Any class
	 * other than the four listed, including subclasses, throws IllegalStateException.
	 */
	public IVolume getAxisAlignedVolume() {
		if (this.matrix == null) {
			return this.volume;
		}
		IVolume comp;
		Class volumeClass;
		if ((volumeClass = this.volume.getClass()) == Box.class) {
			if (cachedBox == null) {
				cachedBox = Box.empty();
			}
			comp = cachedBox;
		}else if (volumeClass == Sphere.class) {
			if (cachedSphere == null) {
				cachedSphere = Sphere.empty();
			}
			comp = cachedSphere;
		}else if (volumeClass == Cylinder.class) {
			if (cachedCylinder == null) {
				cachedCylinder = Cylinder.empty();
			}
			comp = cachedCylinder;
		}else if (volumeClass == Capsule.class) {
			if (cachedCapsule == null) {
				cachedCapsule = Capsule.empty();
			}
			comp = cachedCapsule;
		}else {
			throw new IllegalStateException();
		}
		comp.set(this.volume);
		comp.transform(comp, matrix);
		return comp;
	}
}
