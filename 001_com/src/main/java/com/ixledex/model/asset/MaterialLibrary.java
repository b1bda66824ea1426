package com.ixledex.model.asset;

import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The materials of an asset manager by key, and their generated shaders by name.
 */
public final class MaterialLibrary extends AssetLibrary<String, Material> {
	private final Map<String, MaterialShader> shaders;

	public MaterialLibrary(boolean multiThread) {
		super(multiThread);
		shaders = multiThread ? new ConcurrentHashMap<String, MaterialShader>() : new HashMap<String, MaterialShader>();
	}

	public final void add(Material material) {
		add(material.getKey(), material);
	}

	/**
	 * Returns the shader of that name, created and filled by the loader when missing, and
	 * increases its use count.
	 */
	public final synchronized MaterialShader useShader(AssetManager assets, String name, Consumer<MaterialShader> loader) {
		MaterialShader shader = shaders.get(name);
		if (shader == null) {
			shader = new MaterialShader(assets, name);
			loader.accept(shader);
			shaders.put(name, shader);
		}
		shader.use();
		return shader;
	}

	/** Forgets the shaders no longer used. */
	public final synchronized void destroy() {
		for (Iterator<MaterialShader> it = shaders.values().iterator(); it.hasNext();)
			if (it.next().getRefCount() <= 0)
				it.remove();
	}

	/** Forgets all the shaders and materials. */
	public final synchronized void destroyAll() {
		shaders.clear();
		clear();
	}

	/** The compiled shaders are lost with the context; they are generated again on use. */
	public final synchronized void onContextLost() {
		shaders.clear();
	}
}
