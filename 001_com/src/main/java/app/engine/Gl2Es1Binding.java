package app.engine;

import com.ixledex.opengl.GLc;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES1;

/**
 * IGL over a JOGL GL ES 1.x context: fixed pipeline, no shaders.
 */
public final class Gl2Es1Binding extends JoglGl {

	/** set by JogampApi before every frame */
	public GL2ES1 gl;

	public Gl2Es1Binding(final GLc context) {
		super(context, true, false);
	}

	@Override
	final GL gl() {
		return gl;
	}
}
