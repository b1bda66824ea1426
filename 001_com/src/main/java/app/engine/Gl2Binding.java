package app.engine;

import com.ixledex.opengl.GLc;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

/**
 * IGL over a JOGL desktop GL2 (compatibility) context, fixed pipeline included.
 */
public final class Gl2Binding extends JoglGl {

	/** set by JogampApi before every frame */
	public GL2 gl;

	public Gl2Binding(final GLc context) {
		super(context, true, false);
	}

	@Override
	final GL gl() {
		return gl;
	}
}
