/*
 * Loads an animated Collada model, writes its second animation as a standalone motion file and the
 * model as a compressed model file, then reads the model back with the motion file attached. The
 * pose helper turns a skeleton pose into a string, so comparing strings checks every bone matrix
 * of the read-back animations against the source.
 */
package com.ixledex.tutorial.animation;

import static org.junit.Assert.*;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.model.writer.bonzai.JmfWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The build step of AnimationBuilderTutorial: a Mixamo model is written as .jmf and its motion as .jaf, then read back together. */
public class AnimationBuilderTest {
	/**
	 * The model is updated once after the animation is set and again after the time is set, so the
	 * matrices read reflect both.
	 */
	private static String pose(Model model, Animation animation, float time) {
		model.getAnimationContext().setAnimation(animation);
		model.update(0);
		model.getAnimationContext().setAnimationTime(time);
		model.update(0);
		String s = "";
		for (Mat4x4 matrix : model.skeletonAbsoluteMatrices)
			s += Arrays.toString(matrix.m);
		return s;
	}

	@Test
	public void jmfAndJafReadBackTogether() throws Exception {
		File dir = Files.createTempDirectory("anim").toFile();
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream("/mixamo/FREE__jazz_dancing_1_low.dae");
		settings.animated = true;
		Model model = Utils.simpleAssets().loadModelSync(settings);
		model.name = "mia";
		model.getAnimation(1).name = "jazz-dancing";
		Motion motion = Utils.extractMotion(model, model.getAnimation(1));
		WriterSettings jaf = new WriterSettings();
		jaf.stream = new Stream(new File(dir, "jazz-dancing.jaf").getAbsolutePath());
		jaf.lzmaCompression = true;
		new JafWriter().write(motion, jaf);
		ModelWriterSettings jmf = new ModelWriterSettings();
		jmf.stream = new Stream(new File(dir, "mia.jmf").getAbsolutePath());
		jmf.compressed = true;
		jmf.lzmaCompression = true;
		new JmfWriter().write(model, jmf);

		ModelReaderSettings back = new ModelReaderSettings();
		back.stream = new Stream(new File(dir, "mia.jmf").getAbsolutePath());
		// The motion file is given as an additional animation stream, so the read model gets it on
		// top of the animations stored in the model file.
		back.animationAdditional = new Stream[] {new Stream(dir.getAbsolutePath(), "jazz-dancing.jaf")};
		Model read = IxleDex.get().read(Utils.simpleAssets(), back);
		// One animation more than the source; the added one is taken to be the last.
		assertEquals(model.getNumAnimations() + 1, read.getNumAnimations());
		Animation added = read.getAnimation(read.getNumAnimations() - 1);
		assertEquals("jazz-dancing", added.name);
		assertEquals(motion.animation.end, added.end, 0f);
		String expected = pose(model, model.getAnimation(1), 0.6f);
		assertEquals(expected, pose(read, read.getAnimation(1), 0.6f));
		// At time 0.6, the source animation, the copy kept inside the model file and the appended
		// motion must give identical poses.
		assertEquals(expected, pose(read, added, 0.6f));
	}
}
