package com.ixledex.tutorial.standalone;

import static org.junit.Assert.*;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Assume;
import org.junit.Test;

/** The standalone scene in the engine's own NEWT window, through JOGAMP (needs an X display, e.g. Xvfb; one scene per JVM, see the pom). */
public class StandaloneModelLoadingTest {

	/** The scene, counting the frames that show the model in the middle of the window. */
	public static class Probe extends StandaloneModelLoading {
		static volatile Probe last;
		volatile int modelFrames;
		volatile Size size;

		public Probe() {
			last = this;
		}

		@Override
		public void render(IGLApi glApi, SceneView sceneView) {
			super.render(glApi, sceneView);
			size = glApi.getSceneTarget().getComponent().getSize();
			ByteBuffer px = ByteBuffer.allocateDirect(32 * 32 * 4).order(ByteOrder.nativeOrder());
			glApi.getGL().glReadPixels(size.width / 2 - 16, size.height / 2 - 16, 32, 32, IGL.RGBA, 0x1401, px); // GL_UNSIGNED_BYTE
			int drawn = 0;
			for (int i = 0; i < 32 * 32; i++)
				if (Math.abs((px.get(i * 4) & 0xFF) - 64) > 8) drawn++; // cleared to 0.25 grey
			if (drawn > 100) modelFrames++;
		}
	}

	static Probe waitForModel() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while ((Probe.last == null || Probe.last.modelFrames < 3) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertNotNull(Probe.last);
		assertTrue("the model is drawn", Probe.last.modelFrames >= 3);
		return Probe.last;
	}

	@Test
	public void newtWindow() throws Exception {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Probe.last = null;
		ApplicationSettings settings = new ApplicationSettings(GLApiName.JOGAMP, new DisplayCapabilities(), null);
		settings.setScene(Probe.class);
		IApplication app = settings.createApp();
		app.run();
		try {
			assertEquals(new Size(640, 480), waitForModel().size);
		} finally {
			app.destroy();
		}
	}
}
