package com.ixledex.model.asset;

import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;

import java.util.Iterator;
import java.util.Map;

/**
 * The models of an asset manager, keyed by their reader settings and found by the settings id.
 */
public final class ModelLibrary extends AssetLibrary<ModelReaderSettings, AsyncModel> {
	public ModelLibrary(boolean multiThread) {
		super(multiThread);
	}

	/** @return the model whose settings have this id, or null */
	public final AsyncModel get(String id) {
		for (Map.Entry<ModelReaderSettings, AsyncModel> entry : this)
			if (id.equals(entry.getKey().getId()))
				return entry.getValue();
		return null;
	}

	/**
	 * Returns the model of the settings id, created and added on the first use, and increases
	 * its use count. The caller releases it.
	 */
	public final synchronized AsyncModel use(AssetManager assets, ModelReaderSettings settings) {
		AsyncModel model = get(settings.getId());
		if (model == null) {
			model = new AsyncModel(assets, settings);
			add(settings, model);
		}
		model.use();
		return model;
	}

	public final void destroyAll(IGLApi api) {
		for (AsyncModel model : assets())
			model.destroy(api);
		clear();
	}

	/** Destroys and removes the models no longer used. */
	public final void destroyUnreferenced(IGLApi api) {
		for (Iterator<Map.Entry<ModelReaderSettings, AsyncModel>> it = iterator(); it.hasNext();) {
			AsyncModel model = it.next().getValue();
			if (model.getRefCount() <= 0) {
				it.remove();
				model.destroy(api);
			}
		}
	}

	public final void onContextLost() {
		for (AsyncModel asset : assets()) {
			Model model = asset.getIfLoaded();
			if (model != null)
				model.onContextLost();
		}
	}
}
