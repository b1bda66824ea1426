package com.ixledex.model.util;

import com.ixledex.renderer.RenderOptions;

/** Preset combinations of the {@link RenderOptions} render mode bits. */
public enum RenderMode {
	Solid(RenderOptions.Solid),
	Wire(RenderOptions.Wired),
	Point(RenderOptions.Point),
	SolidOutlined(RenderOptions.Solid | RenderOptions.BVWired),
	Transparent(RenderOptions.Transparent),
	TransparentOutlined(RenderOptions.Transparent | RenderOptions.BVWired),
	SurfaceTransparent(RenderOptions.SurfaceTransparent);

	/** The bit mask passed to {@link RenderOptions#setRenderMode(int)}. */
	public final int mode;

	private RenderMode(int mode) {
		this.mode = mode;
	}
}
