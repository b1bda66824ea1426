package com.ixledex.model.asset;

import com.ixledex.util.ReaderSettings;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The motions of an asset manager, keyed by their reader settings and found by the settings id.
 */
public final class MotionLibrary extends AssetLibrary<ReaderSettings, AsyncMotion> {
	public MotionLibrary(boolean multiThread) {
		super(multiThread);
	}

	/**
	 * Returns the motion of the settings id. A motion created here is added and handed to
	 * onCreate first.
	 */
	public final synchronized AsyncMotion getOrCreate(AssetManager assets, ReaderSettings settings, Consumer<AsyncMotion> onCreate) {
		String id = settings.getId();
		for (Map.Entry<ReaderSettings, AsyncMotion> entry : this)
			if (id.equals(entry.getKey().getId()))
				return entry.getValue();
		AsyncMotion motion = new AsyncMotion(assets, settings);
		add(settings, motion);
		onCreate.accept(motion);
		return motion;
	}

	/** Removes the motions; they hold no graphics resources. */
	public final void destroy() {
		clear();
	}

	/** Motions hold no graphics resources, nothing is lost with the context. */
	public final void onContextLost() {
	}
}
