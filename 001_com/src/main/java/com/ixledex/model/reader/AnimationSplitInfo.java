package com.ixledex.model.reader;

/** Cuts one animation out of the key frames of a read model. */
public final class AnimationSplitInfo {
	public final String name;
	/** First and last key frame. */
	public final int start, end;
	/** Key frame where a loop iteration restarts. */
	public final int loop;
	/** Key frames per second. */
	public final int fps;

	public AnimationSplitInfo(String name, int start, int end, int loop, int fps) {
		this.name = name;
		this.start = start;
		this.end = end;
		this.loop = loop;
		this.fps = fps;
	}
}
