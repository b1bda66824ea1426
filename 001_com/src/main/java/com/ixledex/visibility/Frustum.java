/*
 * Keeps the six clipping planes of a camera together with copies of the projection and view
 * matrices that produced them. update combines the two matrices and builds each plane as the
 * fourth row plus or minus one of the first three. The planes are normalized so Plane.distance
 * gives signed distances that are non-negative inside. The volume classes in this package read the
 * planes through getPlane for indices below NUM_PLANES.
 */
package com.ixledex.visibility;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

public class Frustum {
	protected static final int NUM_PLANES = 6;

	public static final int RIGHT_PLANE = 0; 
	public static final int LEFT_PLANE = 1;
	public static final int BOTTOM_PLANE = 2; 
	public static final int TOP_PLANE = 3;
	public static final int FAR_PLANE = 4;
	public static final int NEAR_PLANE = 5;

	private final Plane planes[];
	private final Mat4x4 projectionMatrix = new Mat4x4();
	private final Mat4x4 viewMatrix = new Mat4x4();

	public Frustum() {
		planes = new Plane[NUM_PLANES];
		for (int a = 0; a< NUM_PLANES; ++a) {
			planes[a] = new Plane();
		}
	}

	public final void set(Frustum src) {
		this.projectionMatrix.set(src.projectionMatrix);
		this.viewMatrix.set(src.viewMatrix);
		for (int a = 0; a< NUM_PLANES; ++a) {
			this.planes[a].set(src.planes[a]);
		}
	}

	public final void update(View view) {
		update(view.projection.getMatrix(), view.modelview.getMatrix());
	}

	public final void update(Mat4x4 projectionMatrix, Mat4x4 viewMatrix) {
		this.projectionMatrix.set(projectionMatrix);
		this.viewMatrix.set(viewMatrix);
		Mat4x4 m = MemoryStack.useMat();
		Vec3 abcd = MemoryStack.useVec3();
		m.multiplyProjectionModelview(projectionMatrix, viewMatrix);

		// The array is read column-major, with m[c*4 + r] holding row r and column c, so these
		// four values form the fourth row.
		float m_41 = m.m[3];
		float m_42 = m.m[7];
		float m_43 = m.m[11];
		float m_44 = m.m[15];

		float m_11 = m.m[0];
		float m_12 = m.m[4];
		float m_13 = m.m[8];
		float m_14 = m.m[12];

		float m_21 = m.m[1];
		float m_22 = m.m[5];
		float m_23 = m.m[9];
		float m_24 = m.m[13];

		float m_31 = m.m[2];
		float m_32 = m.m[6];
		float m_33 = m.m[10];
		float m_34 = m.m[14];

		// Each plane keeps clip points with w ± x, y or z ≥ 0; for example right is x ≤ w, left is
		// x ≥ -w, and near is z ≥ -w.
		setPlane(RIGHT_PLANE, abcd, m_41 - m_11, m_42 - m_12, m_43 - m_13, m_44 - m_14);
		setPlane(LEFT_PLANE, abcd, m_41 + m_11, m_42 + m_12, m_43 + m_13, m_44 + m_14);
		setPlane(BOTTOM_PLANE, abcd, m_41 + m_21, m_42 + m_22, m_43 + m_23, m_44 + m_24);
		setPlane(TOP_PLANE, abcd, m_41 - m_21, m_42 - m_22, m_43 - m_23, m_44 - m_24);
		setPlane(FAR_PLANE, abcd, m_41 - m_31, m_42 - m_32, m_43 - m_33, m_44 - m_34);
		setPlane(NEAR_PLANE, abcd, m_41 + m_31, m_42 + m_32, m_43 + m_33, m_44 + m_34);

		MemoryStack.freeMat(m);
		MemoryStack.freeVec3(abcd);
	}

	/**
	 * Dividing d by the normal's length scales the whole equation uniformly; a zero-length normal
	 * leaves d as it is rather than dividing by zero.
	 */
	private final void setPlane(int planeId, Vec3 tmp, float a, float b, float c, float d) {
		Plane l_plane = planes[planeId];
		tmp.set(a, b, c);
		float length = tmp.normalize();
		if (length != 0f)
			d /= length;
		l_plane.setNormal(tmp);
		l_plane.setD(d);
	}

	/**
	 * Returns the stored Plane itself, so changes to it alter this frustum until the next update
	 * or set.
	 */
	public final Plane getPlane(int id) {
		return planes[id];
	}

	public final void getProjexction(Mat4x4 out) {
		out.set(projectionMatrix);
	}

	public final void getView(Mat4x4 out) {
		out.set(viewMatrix);
	}
}
