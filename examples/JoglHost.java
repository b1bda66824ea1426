// Example host for com.ixledex.tutorial.standalone.NoFrameworkModelLoading, a JOGL GLEventListener
// with no main: it does the host's part only, a NEWT GLWindow (GL2, as the listener's JogampApi
// expects) with the listener added and an Animator that repaints it. Run from the repo root:
// java -cp "001_com/target/classes:004_tutorial/target/classes:004_tutorial/target/lib/*" examples/JoglHost.java
import com.ixledex.tutorial.standalone.NoFrameworkModelLoading;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.util.Animator;

public class JoglHost {
	public static void main(String[] args) {
		GLWindow window = GLWindow.create(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
		window.addGLEventListener(new NoFrameworkModelLoading());
		window.setTitle("NoFrameworkModelLoading");
		window.setSize(640, 480);
		window.setVisible(true);
		new Animator(window).start();
	}
}
