package com.ixledex.material;

import static org.junit.Assert.*;

import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.shader.Shader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MaterialShaderTest {
	/** The renderer draws a geometry only once its program is loaded, which assets.shaders.load does. */
	@Test
	public void programsGoToTheShaderListToLoad() {
		AssetManager assets = AssetManager.create();
		MaterialShader materialShader = new MaterialShader(assets, "test");
		materialShader.set("#version 120\nvoid main() {}\n", "#version 120\nvoid main() {}\n");
		Shader shader = materialShader.getShader(null, 1, 0);
		assertSame(shader, materialShader.getShader(null, 1, 0));
		assertEquals(1, assets.shaders.size());
		assertTrue(assets.shaders.hasPendingLoading());
		assertNotSame(shader, materialShader.getShader(null, 2, 0));
		assertEquals(2, assets.shaders.size());
	}

	/** A geometry's material key names a material of the model, or else one added to its asset manager. */
	@Test
	public void materialKeyFallsBackToTheAssetManager() {
		AssetManager assets = AssetManager.create();
		Material scroller = new Material("scroller", false);
		assets.materials.add(scroller);
		Model model = new Model(assets);
		assertSame(scroller, model.getMaterial((Object) "scroller"));
		assertNull(model.getMaterial((Object) "none"));
	}

	/** A listener is told of the loaded asset once (ModelInstance fires on every update), never of null. */
	@Test
	public void onLoadFiresOnceAndNotForNull() {
		List<String> seen = new ArrayList<>();
		OnLoad<String> onLoad = new OnLoad<>();
		onLoad.addOnLoadListener(seen::add);
		onLoad.fireLoad(null);
		onLoad.fireLoad("model");
		onLoad.fireLoad("model");
		assertEquals(List.of("model"), seen);
	}
}
