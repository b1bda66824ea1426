/*
 * Wraps a Model that is read on a worker task, and counts how many users hold it. Each loading
 * constructor builds a Task that sets the manager's class loader as parser context, reads the
 * model through IxleDex, names it after the id and hands the task to the base class. When the task
 * becomes Ready the base class stores the model, and notifyLoad forwards it to the manager first.
 * destroy kills the task, clears the stored model and frees its GL resources.
 */
package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.threading.Task;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An asynchronously loaded model with a reference count of its usages.
 */
public final class AsyncModel extends AsyncAsset<Model> implements IDestroyable {

	private final AtomicInteger refCounter = new AtomicInteger();
	private final AssetManager assetManager;

	public AsyncModel(AssetManager assetManager, ModelReaderSettings s) {
		super(s.getId());
		this.assetManager = assetManager;
		Task<Model> loaderTask = new Task<Model>(t -> {
			ParserUtils.setContext(assetManager.context);
			Model model;
			try {
				model = IxleDex.get().read(assetManager, s);
				model.name = assetId;
			}

			finally {
				// Done in finally so the context is cleared even when the read throws.
				ParserUtils.setContext(null);
			}
			return model;
		});
		loaderTask.setPriority(AssetManager.MODEL_PRIORITY);
		setLoaderTask(loaderTask);
	}

	public AsyncModel(AssetManager assetManager, String groupId) {
		super(groupId);
		this.assetManager = assetManager;
		Task<Model> loaderTask = new Task<Model>(t -> {
			ParserUtils.setContext(assetManager.context);
			Model model;
			try {
				// The settings are found by identity in the model library only when the task runs,
				// so assetManager.models must be set and hold this instance by then.
				ModelReaderSettings s = assetManager.models.getKey(this);
				model = IxleDex.get().read(assetManager, s);
				model.name = groupId;
			} finally {
				ParserUtils.setContext(null);
			}
			return model;
		});
		loaderTask.setPriority(AssetManager.MODEL_PRIORITY);
		setLoaderTask(loaderTask);
	}

	/**
	 * Built already loaded, with no task and no manager, so no load is reported for it.
	 */
	public AsyncModel(Model model) {
		super(model, model.name);
		assetManager = null;
	}

	public AsyncModel(AssetManager assetManager, String groupId, Task<Model> loaderTask) {
		super(groupId, loaderTask);
		this.assetManager = assetManager;
	}

	@Override
	public final void destroy(IGLApi api) {
		if (getLoaderTask() != null)
			getLoaderTask().kill();
		// set(null) returns the model held before, or null if none was loaded, so only a loaded
		// model is destroyed.
		Model model = set(null);
		if (model != null)
			model.destroy(api);
	}

	@Override
	public final String toString() {
		return "async-model:" + assetId;
	}

	// =============================

	@Override
	protected final void notifyLoad(Model model) {
		if (assetManager != null)
			assetManager.onLoad(model);
	}

	// =============================

	/**
	 * Gets the amout of usages for this model.
	 */
	public final int getRefCount() {
		return refCounter.get();
	}

	/**
	 * Increase internal use count of this model.
	 */
	public final void use() {
		refCounter.incrementAndGet();
	}

	/**
	 * Decrease internal use count of this model.
	 */
	public final void release() {
		// The count is not clamped; a release without a matching use leaves it negative and only
		// logs it.
		int t = refCounter.decrementAndGet();
		if (t < 0)
			Log.println(getID() + " with negative refCount: " + t);
	}
}
