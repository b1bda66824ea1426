package app.engine;

import com.ixledex.opengl.GLc;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;

/**
 * IGL over a JOGL shader-only context: GL ES 2+ or a desktop GL 3+ profile. Fixed-pipeline calls
 * are skipped.
 */
public final class Gl2Es2Binding extends JoglGl {

	/** set by JogampApi before every frame */
	public GL2ES2 gl;

	/**
	 * @param desktopGL3 a desktop GL 3+ context, read as a core profile
	 */
	public Gl2Es2Binding(final boolean desktopGL3, final GLc context) {
		super(context, false, desktopGL3);
	}

	@Override
	final GL gl() {
		return gl;
	}
}
