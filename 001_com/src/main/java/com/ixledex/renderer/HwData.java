/*
 * Owns the GPU-side objects for one piece of geometry: a lazily made VAO, plus vertex, animation,
 * skin and morph storage. Two change counters start at -1 and return to -1 when everything is
 * destroyed.
 */
package com.ixledex.renderer;

import app.engine.FloatStorage;
import app.engine.IndexBuffer;
import app.engine.MeshBuffer;
import app.engine.VertexBuffer;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;

public final class HwData implements IDestroyable {
	public long lastVtxUpdate = -1;
	public long lastAnimUpdate = -1;

	// ---------------------------------------------------
	// hardware data

	HwVao vao;
	public VertexBuffer vertexData;
	public IndexBuffer animData;
	public MeshBuffer skinData;
	public FloatStorage morphData;

	// ---------------------------------------------------

	public final void updateVtx() {
		// Keeps the counter non-negative: wrapping past Long.MAX_VALUE restarts it at 0 instead of
		// leaving it negative like the initial -1.
		lastVtxUpdate++;
		if (lastVtxUpdate < 0) lastVtxUpdate = 0;
	}

	public final void updateAnim() {
		lastAnimUpdate++;
		if (lastAnimUpdate < 0) lastAnimUpdate = 0;
	}

	@Override
	public final void destroy(IGLApi gl) {
		if (vao != null) {
			vao.destroy(gl);
			vao = null;
		}

		if (vertexData != null) {
			vertexData.destroy(gl);
			vertexData = null;
		}

		if (animData != null) {
			animData.destroy(gl);
			animData = null;
		}

		destroyExtra(gl);
		lastVtxUpdate = -1;
		lastAnimUpdate = -1;
	}

	/**
	 * Frees only the skin and morph data, leaving the VAO and the vertex and animation buffers
	 * alive; morph storage is reset rather than destroyed.
	 */
	public final void destroyExtra(IGLApi gl) {
		if (skinData != null) skinData.destroy(gl);
		skinData = null;

		if (morphData != null) morphData.reset();
		morphData = null;
	}

	/**
	 * Allocation is retried on each call while alloc returns null, and a VAO made for a different
	 * IGL yields null.
	 */
	public final HwVao getVao(IGL igl) {
		if (vao == null) vao = HwVao.alloc(igl);
		return vao != null && vao.gl == igl ? vao : null;
	}
}
