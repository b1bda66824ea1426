package com.ixledex.tutorial;

import static org.junit.Assert.*;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Size;
import com.ixledex.model.Model;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.tutorial.model.ModelLoadingTutorial;
import com.ixledex.tutorial.model.ModelReferenceCountTutorial;
import com.ixledex.ui.widget.Label;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** The tutorials program in a real LWJGL3 window (needs an X display, e.g. Xvfb): list page, tutorial 1, a skinned tutorial, back. */
public class TutorialSelectorTest {

	/** The selector, running test code on the render thread right after each frame. */
	public static class Probe extends TutorialSelector {
		static volatile Probe last;
		volatile FutureTask<?> task;
		volatile Throwable failure;

		public Probe(ISceneTarget sceneTarget) {
			super(sceneTarget);
			last = this;
		}

		@Override
		public void render(IGLApi glApi, SceneView sceneView) {
			try {
				super.render(glApi, sceneView);
			} catch (Throwable t) {
				failure = t;
			}
			final FutureTask<?> t = task;
			if (t != null) {
				task = null;
				t.run();
			}
		}

		<T> T call(Callable<T> c) throws Exception {
			FutureTask<T> t = new FutureTask<>(c);
			task = t;
			return t.get(60, TimeUnit.SECONDS);
		}

		/** Pixels of the frame just drawn that differ from the clear colour (0.25 grey). */
		static int drawn(int x, int y, int w, int h) {
			ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
			GL11.glReadPixels(x, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
			int n = 0;
			for (int i = 0; i < w * h; i++)
				if (Math.abs((px.get(i * 4) & 0xFF) - 64) > 8 || Math.abs((px.get(i * 4 + 2) & 0xFF) - 64) > 8) n++;
			return n;
		}
	}

	/** A left click at (x, y) from the window's top-left, handed to the window's mouse listeners as its input does. */
	private static void click(Probe p, int x, int y) throws Exception {
		p.call(() -> {
			IComponent c = p.getSceneTarget().getComponent();
			for (MouseMotionListener l : c.getMouseMotionListeners())
				l.mouseMoved(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, MouseEvent.NO_BUTTON));
			for (MouseListener l : c.getMouseListeners()) {
				l.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 0, MouseEvent.BUTTON1));
				l.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 0, MouseEvent.BUTTON1));
			}
			return null;
		});
	}

	private static void waitFrames(Probe p, int frames) throws Exception {
		for (int i = 0; i < frames; i++)
			p.call(() -> null);
	}

	@Test
	public void listThenTutorials() throws Exception {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		ApplicationSettings settings = new ApplicationSettings(GLApiName.LWJGL3, new DisplayCapabilities(), null);
		settings.setScene(Probe.class);
		settings.setSceneSize(new Size(1024, 720));
		IApplication app = settings.createApp();
		app.run();
		try {
			long end = System.currentTimeMillis() + 60000;
			while ((Probe.last == null || Probe.last.getFont() == null) && System.currentTimeMillis() < end)
				Thread.sleep(100);
			Probe p = Probe.last;
			assertNotNull("the theme font loads", p.getFont());
			waitFrames(p, 10);

			// the list: the info line, 16 labels " 1) ..." to "16) ...", the error line; the labels size to their text
			int labels = p.call(() -> {
				int n = 0;
				for (int i = 0; i < p.tutorialsList.getNumWidgets(); i++) {
					Label label = (Label) p.tutorialsList.getWidget(i);
					if (String.valueOf(label.getText()).matches(" *\\d+\\) .+")) {
						n++;
						assertTrue(label.getText(), label.getWidthOnScreen() > 50 && label.getHeightOnScreen() > 10);
					}
				}
				return n;
			});
			assertEquals(16, labels);
			assertEquals("1) Model - Loading", ((Label) p.tutorialsList.getWidget(1)).getText().trim());
			assertTrue("list text is drawn", p.call(() -> Probe.drawn(0, 400, 500, 320)) > 1000);

			// tutorial 1: the XWing, 8 materials, drawn in the middle of the window
			p.call(() -> { p.loadTutorial(ModelLoadingTutorial.class); return null; });
			waitFrames(p, 20);
			assertEquals("", p.error.getText());
			assertTrue(p.curTutorial instanceof ModelLoadingTutorial);
			Field f = ModelLoadingTutorial.class.getDeclaredField("model");
			f.setAccessible(true);
			assertEquals(8, ((Model) f.get(p.curTutorial)).getNumMaterials());
			assertTrue("the model is drawn", p.call(() -> Probe.drawn(312, 260, 400, 200)) > 5000);

			// ESC's path back to the list; a click made inside the tutorial (over line 4 of the list) starts nothing
			click(p, 80, 80);
			p.call(() -> { p.exitTutorial(); return null; });
			waitFrames(p, 5);
			assertNull(p.curTutorial);

			// a click on line 11 starts that tutorial: skinned models (placed one by one as they load) keep rendering
			click(p, 60, 182);
			waitFrames(p, 200);
			assertTrue(p.curTutorial instanceof ModelReferenceCountTutorial);
			assertEquals("", p.error.getText());
			assertNull(String.valueOf(p.failure), p.failure);
			assertTrue("the models are drawn", p.call(() -> Probe.drawn(0, 100, 1024, 500)) > 5000);
		} finally {
			app.destroy();
		}
	}
}
