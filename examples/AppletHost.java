// Example host for com.ixledex.app.GLApplet: it does a browser's part only, gives the applet its
// parameters through an AppletStub, puts it in a frame and calls init and start. The scene is
// com.ixledex.tutorial.android.ModelDemo on JOGAMP (NativeCanvas_jogamp). Run from the repo root:
// java --add-exports java.desktop/sun.awt.image=ALL-UNNAMED -cp "001_com/target/classes:004_tutorial/target/classes:004_tutorial/target/lib/*" examples/AppletHost.java
import com.ixledex.app.GLApplet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Map;
import javax.swing.JFrame;

public class AppletHost {
	public static void main(String[] args) {
		Map<String, String> params = Map.of("renderer", "JOGAMP", "glScene", "com.ixledex.tutorial.android.ModelDemo",
				"multipleContext", "false", "capabilities", "-fsaa=4 -vsync=on");
		GLApplet applet = new GLApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		JFrame frame = new JFrame("GLApplet - ModelDemo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(640, 480);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
