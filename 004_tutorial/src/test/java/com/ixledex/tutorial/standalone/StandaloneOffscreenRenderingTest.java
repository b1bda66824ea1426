package com.ixledex.tutorial.standalone;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Test;

public class StandaloneOffscreenRenderingTest {
	/** The program ends with System.exit, so it runs in its own JVM; it names its frames "E:\tmp\frame-N.png". */
	@Test
	public void frameShowsModel() throws Exception {
		File dir = Files.createTempDirectory("offscreen").toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.awt.image=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				StandaloneOffscreenRendering.class.getName()).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue(ended);
		for (int n : new int[] { 0, 5 }) { // the first and the last of its 6 frames
			BufferedImage frame = ImageIO.read(new File(dir, "E:\\tmp\\frame-" + n + ".png"));
			int drawn = 0;
			for (int y = 0; y < frame.getHeight(); y++)
				for (int x = 0; x < frame.getWidth(); x++)
					if (frame.getRGB(x, y) != 0) drawn++; // cleared to (0,0,0,0)
			assertTrue("frame " + n, drawn > 0);
		}
	}
}
