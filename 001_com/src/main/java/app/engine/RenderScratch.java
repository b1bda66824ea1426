/*
 * Gives each thread its own RenderScratch holding reusable temporaries for vectors, sizes, areas,
 * viewports and text layout, created on the first getInstance call from that thread.
 */
package app.engine;

import com.ixledex.camera.Viewport;
import com.ixledex.font.FontPacket;
import com.ixledex.font.TextSize;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2;

public final class RenderScratch {
		
	/**
	 * The instance is tied to the thread that created it, so its fields are meant to be used only
	 * within that thread and are not shared with others.
	 */
	private final static ThreadLocal<RenderScratch> localInstance = ThreadLocal.withInitial(RenderScratch::new);
	
	public final Vec2 tmpVec1 = new Vec2();
	
	public final Point tmpPoint = new Point();
	
	public final Vec2 tmpVec2 = new Vec2();
	
	public final Size tmpSize1 = new Size();
	
	public final Size tmpSize2 = new Size();
	
	public final Size tmpSize3 = new Size();
	
	public final Size tmpSize4 = new Size();
	
	public final Area tmpArea = new Area();
	
	public final Viewport tmpViewport = new Viewport();

	public final FontPacket tmpFontPacket = new FontPacket();
	
	public final TextSize tmpTextSize = new TextSize();
	
	public static RenderScratch getInstance() {
		return localInstance.get();
	}
	
	private RenderScratch() {
	}
}
