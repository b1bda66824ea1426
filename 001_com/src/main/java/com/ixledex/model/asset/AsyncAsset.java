package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Check;
import com.ixledex.threading.Task;

import java.io.IOException;

/**
 * Holds an asset produced by a loader task. When the task reaches Ready, its result is stored
 * through set().
 */
public abstract class AsyncAsset<T> implements Task.StateChangeListener<T> {
	final String assetId;
	private Task<T> loaderTask;
	private volatile T loadedAsset;
	private OnLoad<T> loadListeners;

	/**
	 * Used for an asset that is already loaded and has no loader task.
	 */
	public AsyncAsset(T loadedGroup, String groupId) {
		this.assetId = groupId;
		loaderTask = null;
		loadedAsset = loadedGroup;
	}

	public AsyncAsset(String groupId, Task<T> loaderTask) {
		this.assetId = groupId;
		setLoaderTask(loaderTask);
	}

	protected AsyncAsset(String groupID) {
		this(groupID, (Task<T>) null);
	}

	public final String getID() {
		return assetId;
	}

	final void setLoaderTask(Task<T> loaderTask) {
		// The loader task can be assigned only once. A null task is allowed and registers no
		// listener.
		Check.checkState(this.loaderTask == null);
		if (loaderTask != null)
			loaderTask.addStateChangeListener(this);
		this.loaderTask = loaderTask;
	}

	/**
	 * Gets if the asset was loaded successfully.
	 */
	public final boolean isLoaded() {
		return getIfLoaded() != null;
	}

	/**
	 * Gets if the loader task is running. If no task is set, returns false.
	 */
	public final boolean isLoading() {
		return loaderTask != null && loaderTask.isComputing();
	}

	public final boolean isFailed() {
		return loaderTask != null && loaderTask.getState() == Task.TaskState.Failed;
	}

	/**
	 * If the asset was already loaded, returns it, else returns null.<br>
	 * <br>
	 * Note: The asset will be available after {@link #isLoaded()} be true.
	 */
	public final T getIfLoaded() {
		return loadedAsset;
	}

	/**
	 * Returns the asset if loaded. Otherwise, if the loader task is waiting, it is reset
	 * and queued to load asynchronously, and null is returned.
	 */
	public final T get() {
		// Checks if model is not loaded and task was reseted.
		if (loadedAsset == null && loaderTask.getState() == Task.TaskState.Waiting) {
			// Double-checked so that concurrent callers reset and queue a waiting task only once.
			// loadedAsset is volatile for the unlocked check.
			synchronized (this) {
				// Check again if model is not loaded and task was reseted.
				if (loadedAsset == null && loaderTask.getState() == Task.TaskState.Waiting) {
					// Resets and starts the loading asynchronously.
					loaderTask.reset();
					IxleDex.get().requestWorker().queue(loaderTask);
				}
			}
		}
		return loadedAsset;
	}

	@Deprecated
	public final T getSync() throws IOException {
		// If the task is computing, this busy-waits for it to end. If the asset is still unset,
		// the task then runs on the calling thread.
		getIfLoaded();
		if (loadedAsset == null) {
			// Checks if currently is loading asynchronously.
			if (loaderTask.isComputing())
				while (loaderTask.isComputing()) {
					ParserUtils.yield();
				}
			/**
			 * Not loaded yet, then let's load it now. Note: It will be loaded only if the
			 * asynchronous load did not set the asset.
			 */
			if (loadedAsset == null)
				loaderTask.run();
		}
		return loadedAsset;
	}

	@Override
	public final void onStateChange(Task<T> task, Task.TaskState state) {
		// Events from any task other than the current loader are ignored.
		if (task != loaderTask)
			return;
		if (state == Task.TaskState.Ready)
			set(loaderTask.get());
	}

	// Protected getters and setters
	// ======================================

	public final synchronized T set(T group) {
		// Check if is the same to not create unnecessary notify.
		if (loadedAsset == group)
			return null;
		// Returns the previous asset. Setting null requires a loader task and resets it unless
		// killed, so the next get() can queue a reload.
		T old = loadedAsset;
		if (group == null) {
			loadedAsset = group;
			Check.checkState(loaderTask != null);
			if (!loaderTask.isKilled())
				loaderTask.reset();
		} else {
			// The subclass is notified before the registered listeners. The asset is published
			// only after them (get() waits on this lock meanwhile), so what get() returns, e.g. to
			// instances duplicating it, holds the listeners' changes; listeners added meanwhile
			// are fired at the end.
			notifyLoad(group);
			if (loadListeners != null)
				loadListeners.fireLoad(group);
			loadedAsset = group;
			if (loadListeners != null)
				loadListeners.fireLoad(group);
		}
		return old;
	}

	public final void onLoad(OnLoadListener<T> listener) {
		synchronized (this) {
			if (loadListeners == null)
				loadListeners = new OnLoad<>();
		}
		loadListeners.addOnLoadListener(listener);
		// A new listener is fired right away with the current value, which may still be null.
		loadListeners.fireLoad(getIfLoaded());
	}

	protected abstract void notifyLoad(T model);

	// Getters and setters
	// ===========================================

	public Task<T> getLoaderTask() {
		return loaderTask;
	}
}
