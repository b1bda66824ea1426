/*
 * Runs the model-loading scene inside a window supplied by the caller instead of one the engine
 * creates, and checks that the scene renders at the requested 640x480 size.
 */
package com.ixledex.tutorial.standalone;

import static com.ixledex.tutorial.standalone.StandaloneModelLoadingTest.waitForModel;
import static org.junit.Assert.*;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.math.Size;
import com.ixledex.opengl.GLApiName;
import com.ixledex.tutorial.standalone.StandaloneModelLoadingTest.Probe;

import org.junit.Assume;
import org.junit.Test;

/** The standalone scene in a caller's Swing frame, through JOGAMP (needs an X display, e.g. Xvfb). */
public class StandaloneUserWindowTest {

	@Test
	public void swingFrame() throws Exception {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		// Probe.last is static, so it is cleared first; otherwise waitForModel could see a probe
		// left by an earlier scene in the same JVM.
		Probe.last = null;
		ApplicationSettings settings = new ApplicationSettings(GLApiName.JOGAMP, null, null);
		settings.setScene(Probe.class);
		settings.setSceneSize(new Size(640, 480));
		IApplication app = settings.initApp(new StandaloneUserWindow());
		app.run();
		try {
			assertEquals(new Size(640, 480), waitForModel().size);
		} finally {
			app.destroy();
		}
	}
}
