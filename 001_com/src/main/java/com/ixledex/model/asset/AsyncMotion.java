/*
 * Wraps a Motion that JafReader reads on a worker task at the animation priority, one below the
 * model priority, and reports each load to the manager through notifyLoad.
 */
package com.ixledex.model.asset;

import com.ixledex.model.Motion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.threading.Task;
import com.ixledex.util.ReaderSettings;

public final class AsyncMotion extends AsyncAsset<Motion> {
	private final AssetManager assetManager;

	public AsyncMotion(AssetManager assetManager, ReaderSettings s) {
		super(s.getId());
		this.assetManager = assetManager;
		Task<Motion> loaderTask = new Task<Motion>(th -> {
			Motion anim = new JafReader().read(s);
			return anim;
		});
		loaderTask.setPriority(AssetManager.ANIM_PRIORITY);
		setLoaderTask(loaderTask);
	}

	public AsyncMotion(AssetManager assetManager, String groupId) {
		super(groupId);
		this.assetManager = assetManager;
		Task<Motion> loaderTask = new Task<Motion>(t -> {
			// Looks up its settings by identity in assetManager.motions when the task runs, so the
			// motion must already be stored there.
			ReaderSettings s = assetManager.motions.getKey(this);
			return new JafReader().read(s);
		});
		loaderTask.setPriority(AssetManager.ANIM_PRIORITY);
		setLoaderTask(loaderTask);
	}

	public AsyncMotion(Motion motion, String groupId) {
		super(motion, groupId);
		// No manager is kept, so notifyLoad reports nothing for this instance.
		assetManager = null;
	}

	public AsyncMotion(AssetManager assetManager, String groupId, Task<Motion> loaderTask) {
		super(groupId, loaderTask);
		this.assetManager = assetManager;
	}

	@Override
	public final String toString() {
		return "async-model:" + assetId;
	}

	// =============================

	@Override
	protected final void notifyLoad(Motion motion) {
		if (assetManager != null)
			assetManager.onLoad(motion);
	}
}
