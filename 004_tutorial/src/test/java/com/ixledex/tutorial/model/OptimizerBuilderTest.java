/*
 * Runs OptimizerBuilder into a fresh temporary folder and checks that it wrote the Spawn model as
 * a model file under the same relative path as its source, and that reading it back gives as many
 * meshes as the original .ase.
 */
package com.ixledex.tutorial.model;

import static org.junit.Assert.*;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OptimizerBuilderTest {
	private static Model read(String path) throws Exception {
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(path);
		return Utils.simpleAssets().loadModelSync(settings);
	}

	@Test
	public void jmfReadsBack() throws Exception {
		File out = Files.createTempDirectory("jmf").toFile();
		new OptimizerBuilder(out).run();
		File jmf = new File(out, "models/ase/Spawn/Spawn.jmf");
		assertTrue(jmf.isFile());
		Model source = read("/models/ase/Spawn/Spawn.ase"), back = read(jmf.getAbsolutePath());
		assertEquals(source.getMeshes().size(), back.getMeshes().size());
	}
}
