package com.ixledex.shader;

import com.ixledex.material.MaterialShader;
import com.ixledex.opengl.IGLApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The programs built for the materials of an asset manager, each with the material shader it was
 * built from. Programs are loaded on the GL thread by load, and unloaded once their material
 * shader is no longer referenced.
 */
public class ShaderList {

	private final List<Shader> shaders = new ArrayList<>();

	private final List<MaterialShader> owners = new ArrayList<>();

	public synchronized void add(MaterialShader owner, Shader shader) {
		if (!shaders.contains(shader)) {
			shaders.add(shader);
			owners.add(owner);
		}
	}

	public synchronized int size() {
		return shaders.size();
	}

	public synchronized boolean hasPendingLoading() {
		for (Shader shader : shaders) {
			if (!shader.isLoaded()) {
				return true;
			}
		}
		return false;
	}

	public void load(IGLApi api) {
		load(api, Integer.MAX_VALUE);
	}

	/**
	 * Loads at most maxCount pending programs. A program that fails to load is dropped.
	 */
	public synchronized void load(IGLApi api, int maxCount) {
		for (int i = 0; i < shaders.size() && maxCount > 0; i++) {
			final Shader shader = shaders.get(i);
			if (!shader.isLoaded()) {
				maxCount--;
				if (!shader.load(api)) {
					shaders.remove(i);
					owners.remove(i--);
				}
			}
		}
	}

	public synchronized boolean hasUnreferencedShaders() {
		for (MaterialShader owner : owners) {
			if (owner == null || owner.getRefCount() <= 0) {
				return true;
			}
		}
		return false;
	}

	public synchronized void destroyUnreferenced(IGLApi api) {
		for (int i = shaders.size() - 1; i >= 0; i--) {
			final MaterialShader owner = owners.get(i);
			if (owner == null || owner.getRefCount() <= 0) {
				shaders.remove(i).unload(api);
				owners.remove(i);
			}
		}
	}

	public synchronized void destroyAll(IGLApi api) {
		for (Shader shader : shaders) {
			shader.unload(api);
		}
		shaders.clear();
		owners.clear();
	}

	/**
	 * The programs are gone with the context; they load again on the next load call.
	 */
	public synchronized void onContextLost() {
		for (Shader shader : shaders) {
			shader.onContextLost();
		}
	}
}
