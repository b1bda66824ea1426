/*
 * Draws the UI's solid rectangles, sprites and text through GL by queuing pooled quad objects and
 * emitting them in as few draw calls as possible. A frame runs start(), then any render, scissor
 * and opacity calls, then end(); the GL handles that start() sets are needed by flush() and are
 * cleared by end(). Rectangles and sprites are clipped against the scissor stack and their alpha
 * is multiplied by the stacked opacity. enqueue() then queues them and flushes whenever the
 * texture or blend mode changes. flush() counts the queued items, writes them into one shared
 * Batch through the scratch arrays in Buffers, returns them to their pools, and then draws the
 * queued text packets with the current font.
 */
package com.ixledex.ui;

import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.memory.ObjectPool;
import com.ixledex.memory.StackPool;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

/**
 * Created only through the protected constructor with its owning UI, which supplies the theme's
 * "white-default" sprite at start() and the asset manager used to request textures that are not
 * loaded.
 */
public class SpriteRenderer {

	// region rendering
	
	final private UI ui;
	/**
	 * Set by start() and set back to null by end(); isRendering() tests this field, and any call
	 * that reaches flush() uses gl and glc, so it needs a prior start().
	 */
	private IGLApi glApi;
	private IGL gl;
	private GLc glc;
	
	// the ui area passed to start()
	final private Area uiArea = new Area();
	/**
	 * Holds only the width and height of uiArea, because start() calls setSize rather than set.
	 * isOutsideScissor tests quads against it when no scissor is active, and renderText clips to
	 * it when neither a clip area nor a scissor exists.
	 */
	final private Area screenArea = new Area(); // of uiArea
	
	// region colors, opacity, values
	
	final private float currentColor[] = new float[] {1,1,1,1};
	/**
	 * Tint passed by renderSprite, so a sprite's colour comes only from its opacity argument and
	 * the opacity stack; it is only read.
	 */
	final private static float[] WHITE = new float[] {1,1,1,1};

	/**
	 * Decides whether flush() and end() toggle GL_TEXTURE_2D and the fixed-function alpha test.
	 */
	private boolean fixedPipeline; // is GLApiExt.fixedPipeline supported?
	/**
	 * True only between start() and end(); getGLApi() resets colour and texturing only while it is
	 * set.
	 */
	private boolean rendering;
	/**
	 * renderRect draws through this sprite so that solid rectangles can join a batch that already
	 * uses its texture; end() sets it to null.
	 */
	private Sprite whiteSprite;
	
	// region opacity
	
	final private StackPool<Percent> opacityStack;

	// region scissor
	
	final private Scissor scissor;

	// region compositor
	
	final private ObjectPool<SolidQuad> solidQuadPool;
	/**
	 * The three quad pools are drained by the obtain*Quad methods and refilled by flush() after
	 * each item is written, so an item must not be used after it has been flushed.
	 */
	final private ObjectPool<TexturedQuad> texturedQuadPool;
	final private ObjectPool<NineSliceQuad> nineSliceQuadPool;
	
	/**
	 * Texture shared by every item in batchItems, or null for untextured solid quads. enqueue
	 * compares it by reference and flush() binds it. It is not cleared by a flush, but an empty
	 * queue always makes enqueue overwrite it.
	 */
	private TextureID currentTexture;
	/**
	 * Set true whenever depth testing has been switched back on (getGLApi, end). flush() reads it
	 * as a request to disable depth testing again before drawing.
	 */
	private boolean depthTestDisabled;
	/**
	 * Blend mode shared by all queued items; flush() enables GL_BLEND for the whole batch when it
	 * is true.
	 */
	private boolean alphaBlend;
	/**
	 * Items waiting for the next flush(). All of them share currentTexture and alphaBlend, because
	 * enqueue flushes before it accepts an item with different state.
	 */
	final private Array<BatchItem> batchItems;

	// region fonts
	
	private IFont currentFont;
	/**
	 * Whether the queued text packets are drawn with blending; like currentFont, every flush()
	 * resets it.
	 */
	private boolean fontAlphaBlend;
	/**
	 * Text packets for currentFont. flush() draws them after the queued quads, so within one flush
	 * text lands above quads whatever the call order.
	 */
	final private Array<FontPacket> fontPackets;
	/**
	 * Each packet is created with its own Vec3, Area and four-float colour array, so renderText
	 * fills those in place; flush() returns packets here after the font has drawn them.
	 */
	final private ObjectPool<FontPacket> fontPacketPool;
	
	// caches & cached utils
	
	private boolean inViewport;
	/**
	 * Scratch area shared by clipToScissor and isOutsideScissor. The area that clipToScissor
	 * returns may be this object, so a caller must use it before the next clipping or visibility
	 * call.
	 */
	final private Area tmpClipArea;
	/**
	 * Scratch area that drawNineSlice uses to test each of the nine patches against the scissor.
	 */
	final private Area tmpQuadArea;
	final private TextureParam nearestParam;
	final private TextureParam clampParam;
	/**
	 * One set of scratch vertex arrays shared by every BatchItem.write call.
	 */
	final private Buffers buffers;
	
	// -----------------------------------
	// constructor
	// -----------------------------------
	
	protected SpriteRenderer(UI ui) {
		this.ui = ui;

		// Nearest filtering without mipmaps, with edges clamped on both axes.
		nearestParam = new TextureParam();
		nearestParam.setMipmap(false);
		nearestParam.setMinFilter(IGL.GL_NEAREST);
		nearestParam.setMagFilter(IGL.GL_NEAREST);
		nearestParam.setWrapS(IGL.GL_CLAMP_TO_EDGE);
		nearestParam.setWrapT(IGL.GL_CLAMP_TO_EDGE);
		
		buffers = new Buffers();
		scissor = new Scissor();
		
		// Percent objects for opacity levels are taken from and returned to this stack pool.
		opacityStack = new StackPool<>(Percent::new);
		// A new packet gets its own position, clip area and colour array, with rectWidth -1;
		// renderText later overwrites them instead of allocating.
		fontPacketPool = new ObjectPool<>(16, ()->{
			final FontPacket p = new FontPacket();
			p.set(null, null, null, new Vec3(), new Area(), -1, new float[4], false);
			return p;
		});
		
		solidQuadPool = new ObjectPool<>(16, SolidQuad::new);
		texturedQuadPool = new ObjectPool<>(16, TexturedQuad::new);
		nineSliceQuadPool = new ObjectPool<>(16, NineSliceQuad::new);
		
		currentTexture = null;
		
		batchItems = new Array<>();
		fontPackets = new Array<>();

		clampParam = new TextureParam();
		clampParam.setWrapS(IGL.GL_CLAMP_TO_EDGE);
		clampParam.setWrapT(IGL.GL_CLAMP_TO_EDGE);

		tmpClipArea = new Area();
		tmpQuadArea = new Area();
		
		// Base level of the opacity stack, at full opacity. start() pops everything above it, so
		// beginOpacity always has an element to peek at and compounding starts from 1.
		opacityStack.push(new Percent(1f));
		
	}
	
	// -----------------------------------
	
	final public boolean isRendering() {
		// Tests glApi rather than the rendering flag; start() sets both and end() clears both.
		return glApi != null;
	}
	
	// -----------------------------------
	// exposing GL
	// -----------------------------------
	
	@Deprecated final public IGLApi getGLApi() {
		// Pending quads and text are drawn first, so that whatever the caller then draws with GL
		// comes after them.
		flush();
		if (rendering) {
			glc.setColor(1f, 1f, 1f, 1f);
			if (fixedPipeline)
				gl.glDisable(IGL.GL_TEXTURE_2D);
		}
		// Depth testing is left on for the caller, and the flag makes the next flush() switch it
		// off again before more UI is drawn.
		gl.glEnable(IGL.GL_DEPTH_TEST);
		depthTestDisabled = true;
		return glApi;
	}

	// -----------------------------------
	// begin & end
	// -----------------------------------
	
	final public void start(IGLApi glApi, Area uiArea) {
		this.glApi = glApi;
		this.gl = glApi.getGL();
		this.glc = gl.getGLc();
		this.uiArea.set(uiArea);
		// Only the size is copied; the position of screenArea is left as it is.
		this.screenArea.setSize(uiArea.width, uiArea.height);
		this.fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
		this.whiteSprite = ui.getTheme().getSprite("white-default");

		scissor.clear(); // TODO assert empty?
		
		// ensure only one (initial) element on stack
		while (opacityStack.size()>1) {
			// Pops and frees opacity levels left by unbalanced beginOpacity calls until only the
			// base element from the constructor remains.
			opacityStack.free(opacityStack.pop());
		}

		// Sets up an orthographic projection over uiArea; end() undoes it with
		// ViewHelper.endOrtho.
		ViewHelper.beginOrtho(glApi, this.uiArea);
		
		// we paint back to front, so depth testing is disabled
		gl.glDisable(IGL.GL_DEPTH_TEST);
		depthTestDisabled = false;
		
		this.rendering = true;			
	}
	
	/**
	 * Flushes anything still queued, then restores white colour, turns texturing off in the fixed
	 * pipeline and turns depth testing on. It then undoes the ortho projection and drops the GL
	 * handles, so anything queued after this point needs another start() before it can be flushed.
	 */
	final public void end() {
		flush();

		// leave clean state
		glc.setColor(1f,1f,1f,1f);
		if (fixedPipeline)
			gl.glDisable(IGL.GL_TEXTURE_2D);

		gl.glEnable(IGL.GL_DEPTH_TEST);
		depthTestDisabled = true;
		
		ViewHelper.endOrtho(glApi);
		
		this.rendering = false;
		this.whiteSprite = null;
		this.glApi = null;
		this.gl = null;
		this.glc = null;
	}
	
	// -----------------------------------
	
	protected final void flush() {
		
		// depth test was enabled again (getGLApi/end), disable it
		if (depthTestDisabled) {
			gl.glDisable(IGL.GL_DEPTH_TEST);
			depthTestDisabled = false;
		}
		
		// -----------------------------------
		// render regular
		// -----------------------------------
		
		if (!batchItems.isEmpty()) {

			// Copies the batch state into locals. flush() does not change alphaBlend or
			// currentTexture, so the same decision can undo the GL state after rendering.
			final boolean alphaBlend = this.alphaBlend;
			final boolean textured = currentTexture != null;
			if (textured) {
				if (fixedPipeline)
					gl.glEnable(IGL.GL_TEXTURE_2D);
				currentTexture.bind(gl);
			} else {
				if (fixedPipeline)
					gl.glDisable(IGL.GL_TEXTURE_2D);
			}
			
			// Becomes true only for an unblended textured batch whose texture asks for alpha
			// testing; it is passed to Batch.render.
			boolean testAlpha = false;
			// A blend request from the items takes precedence over the texture's own mode.
			// Otherwise an AlphaBlend texture gets the same source-alpha blending, and an
			// AlphaTest texture gets an alpha test at 0.5 in the fixed pipeline.
			if (alphaBlend) {
				gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnable(IGL.GL_BLEND);
			} else {
				if (textured) {
					switch (currentTexture.getAlphaChannelMode()) {
					case AlphaBlend:
						gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
						gl.glEnable(IGL.GL_BLEND);
						break;
					case AlphaTest:
						testAlpha = true;
						if (fixedPipeline) {
							gl.glEnable(IGL.GL_ALPHA_TEST);
							gl.glAlphaFunc(IGL.GL_GEQUAL, 0.5f);
						}
						break;
					default:
						break;
					}
				}
			}

			// count
			int vertCounter = 0;
			// The totals from all queued items size one Batch reservation. For example, one
			// textured quad and one nine-slice give 4+16 = 20 vertices and (2+18)×3 = 60 indices.
			// For nine-slice items the triangle count is an upper bound, because clipped patches
			// write fewer triangles.
			int texCounter = 0;
			int colCounter = 0;
			int triCounter = 0;
			for (int i=0; i<batchItems.size(); i++) {
				final BatchItem b = batchItems.get(i);
				vertCounter += b.getVertexCount();
				texCounter += b.getTexCoordCount();
				colCounter += b.getColorCount();
				triCounter += b.getTriangleCount();
			}
			
			// batch
			final Batch batch = Renderer.get().getBatch();
			batch.reserve(vertCounter, triCounter*3, Batch.PolygonType.TRIANGLES);
			// Texture-coordinate and colour arrays are allocated only when some item reports a
			// non-zero count, so a batch of solid quads has no texture coordinates.
			batch.alloc(texCounter != 0, false, colCounter != 0);
			
			// render & release to pool
			for (int i=0; i<batchItems.size(); i++) {
				final BatchItem b = batchItems.get(i);
				// Each item takes the batch's running vertex count as its index base, so the order
				// of the writes is the draw order within the batch.
				b.write(batch, buffers);
				
				// release to pool
				final Class<?> type = b.getType();
				// Dispatches on the class that each quad type caches. An item of any other type is
				// written but not returned to a pool.
				if (type == NineSliceQuad.class) {
					nineSliceQuadPool.release((NineSliceQuad) b);
				} else if (type == TexturedQuad.class) {
					texturedQuadPool.release((TexturedQuad) b);
				} else if (type == SolidQuad.class) {
					solidQuadPool.release((SolidQuad) b);
				}
				
			}

			// When rewind() returns false no draw call is made; the batch is freed either way.
			if (batch.rewind())
				batch.render(glApi, currentTexture != null, testAlpha);
			batch.free();

			// Undoes the blend or alpha-test state that was set before rendering, making the same
			// decision on the unchanged alphaBlend and texture mode.
			if (alphaBlend) {
				gl.glDisable(IGL.GL_BLEND);
			} else if (textured) {
				switch (currentTexture.getAlphaChannelMode()) {
				case AlphaBlend:
					gl.glDisable(IGL.GL_BLEND);
					break;
				case AlphaTest:
					if (fixedPipeline)
						gl.glDisable(IGL.GL_ALPHA_TEST);
					break;	
				default:
					break;
				}
			}

			batchItems.clear();
		}

		// -----------------------------------
		// render text
		// -----------------------------------
		
		if (currentFont != null && !fontPackets.isEmpty()) {

			// The font gets the whole list of packets in one call with a single blend flag, which
			// is why renderText flushes when the font or the blend flag changes.
			currentFont.render(glApi, fontPackets, fontAlphaBlend);
			
			// release to pool
			for (int i=0, size=fontPackets.size(); i<size; i++) {
				// Packets go back to the pool only after the font has drawn them, because they
				// hold the position, clip and colour it reads.
				final FontPacket p = fontPackets.get(i);
				fontPacketPool.release(p);
			}
			
			fontPackets.clear();
		}
		
		// reset states after flush
		currentFont = null;
		// Font state is cleared on every flush, even when no text was queued, so the next
		// renderText starts a new text run without forcing another flush.
		fontAlphaBlend = false;
	}
	
	// -----------------------------------
	// scissor
	// -----------------------------------
	
	final public void scissorBegin(Area scissorArea) {
		// Each scissorBegin needs a matching scissorEnd; start() clears any levels left over.
		scissor.push(scissorArea);
	}
	
	final public void scissorEnd() {
		scissor.pop();
	}
	
	// -----------------------------------
	// opacity
	// -----------------------------------
	
	final public void beginOpacity(float opacityValue) {
		// Each level stores the product with the level below, so nested calls compound.
		// beginOpacity(0.5) inside beginOpacity(0.8) leaves 0.4 on top, and endOpacity returns to
		// 0.8.
		final Percent p = opacityStack.alloc();
        p.set(opacityValue * opacityStack.peek().get());
		opacityStack.push(p);
    }

	/**
	 * Pops and recycles the top level; calls must pair with beginOpacity so that the base element
	 * from the constructor stays on the stack.
	 */
	final public void endOpacity() {
		opacityStack.free(opacityStack.pop());
	}
	
	// -----------------------------------
	// overlap detection
	// -----------------------------------
	
	final public void onOverlap() {
		// Draws everything queued so far, so content rendered afterwards appears above it; without
		// this, a single flush draws all quads before any queued text.
		flush();
	}
	
	// -----------------------------------
	// clipping
	// -----------------------------------
	
	final public boolean isVisible(Widget widget) {
		// Only the inViewport flag set by clipping is used; the clipped area itself is discarded.
		clipToScissor(widget.getViewport());
		return inViewport;
	}

	// -----------------------------------
	// render rect
	// -----------------------------------
	
	final public void renderRect(int x, int y, int w, int h, Color4 color, float opacity) {
		
		// ignore?
		if (w <= 0 || h <= 0 || color == null)
			return;
		// Tests the unclipped rectangle against the active scissor, or against the screen area
		// when there is none.
		if (isOutsideScissor(x, y, w, h))
			return;
		
		// compute opacity
		final float compoundedOpacity = opacityStack.peek().get();
		// The opacity argument scales only the colour channels, while alpha comes from color.a and
		// the opacity stack. For example, color.a 0.5 under a stacked 0.5 gives alpha 0.25, and an
		// alpha of 0 or less skips the rectangle.
		final float alpha = color.a * compoundedOpacity;
		if (alpha <= 0f)
			return;

		// set color
		currentColor[0] = color.r * opacity;
		currentColor[1] = color.g * opacity;
		currentColor[2] = color.b * opacity;
		currentColor[3] = alpha;
		
		// use sprite renderer (so no flush/batching is required)
		final TextureID texture = currentTexture;
		// Drawing through the white sprite keeps rectangles in the same textured batch as other
		// quads on that texture. This path is taken only when nothing is queued or the queue
		// already uses that texture; otherwise an untextured solid quad is queued instead.
		if (whiteSprite != null && whiteSprite.getTextureID() != null && (batchItems.isEmpty() || texture == whiteSprite.getTextureID())) {
			// currentColor is passed as rgba here, with alpha reset to color.a because drawSprite
			// applies the stacked opacity itself. It reads each component before overwriting it.
			currentColor[3] = color.a;
			// drawSprite repeats the size and scissor checks, multiplies color.a by the stacked
			// opacity again, and chooses nine-slice or stretched drawing; with opacity 1 the
			// pre-scaled colour channels pass through unchanged.
			drawSprite(x, y, w, h, whiteSprite, currentColor, 1f);
			return;
		}
		
		// rgba is currentColor itself; obtainSolidQuad converts its values to bytes straight away,
		// so the array is free for the next call.
		final float[] rgba = currentColor;

        // The rectangle becomes the edges x1..x2 and y1..y2, with y2 the larger value.
        int y2 = y + h;
        int x1 = x;
        int x2 = x + w;
        int y1 = y;
        
        final Area href;
        // Edges are clamped into the scissor rectangle. For example, x=0 and w=100 under a scissor
        // starting at x=20 with width 50 give x1=20 and x2=70.
        if ((href = scissor.getScissorArea())!=null) {
        	
			final int l = href.x;
			final int r = href.x + href.width;
			final int b = href.y;
			final int t = href.y + href.height;

			x1 = MathFunc.clamp(x1, l, r);
			x2 = MathFunc.clamp(x2, l, r);
			y1 = MathFunc.clamp(y1, b, t);
			y2 = MathFunc.clamp(y2, b, t);

		}

		// A rectangle clamped to zero width or height is dropped before any pool object is taken.
		if (x2 - x1 <= 0 || y2 - y1 <= 0)
			return;	
			
		// solid quads are untextured
		enqueue(obtainSolidQuad(x1, x2, y1, y2, rgba), null, rgba[3] != 1f);

	}

	/**
	 * Takes a pooled SolidQuad and fills it. y2 goes to bottom and y1 to top, the same way
	 * drawStretched passes its y edges, and the colour floats are converted to bytes here.
	 */
	private final SolidQuad obtainSolidQuad(int x1, int x2, int y1, int y2, float[] rgba) {
		final SolidQuad s = solidQuadPool.use();
		s.left = x1; s.right = x2; s.bottom = y2; s.top = y1; 
		s.red = Color4.floatToByte(rgba[0]);
		s.green = Color4.floatToByte(rgba[1]);
		s.blue = Color4.floatToByte(rgba[2]);
		s.alpha = Color4.floatToByte(rgba[3]);
		return s;
	}

	// -----------------------------------
	// render sprite
	// -----------------------------------
	
    final public void renderSprite(int x, int y, int w, int h, Sprite sprite, float opacity) {
		// With WHITE as the tint, the sprite's texels are scaled by the opacity argument in rgb
		// and by the stacked opacity in alpha.
		drawSprite(x, y, w, h, sprite, WHITE, opacity);
	}

	/**
	 * Shared by renderSprite and the white-sprite path of renderRect; rgba may be currentColor
	 * itself.
	 */
	private final void drawSprite(int x, int y, int w, int h, Sprite sprite, float[] rgba, float opacity) {

		// A null texture means the texture is not loaded. Nothing is drawn on this call and a load
		// is requested below, so the sprite may appear on a later call.
		final TextureID texture = sprite.getTextureID();
		if (texture != null) {

			// ignore?
			if (w <= 0 || h <= 0)
				return;
			if (isOutsideScissor(x, y, w, h))
				return;
			
			// compute opacity
			final float compoundedOpacity = opacityStack.peek().get();
			// Same rule as renderRect: alpha is the tint's alpha times the stacked opacity, the
			// colour channels scale by the opacity argument, and an alpha of 0 or less skips the
			// draw.
			final float alpha = rgba[3] * compoundedOpacity;
			if (alpha <= 0f)
				return;
			
			// set color
			currentColor[0] = rgba[0] * opacity;
			currentColor[1] = rgba[1] * opacity;
			currentColor[2] = rgba[2] * opacity;
			currentColor[3] = alpha;
			
			// A sprite with a scale-9 border is split into nine patches whose borders keep their
			// pixel size while the centre stretches; any other sprite maps its full uv range onto
			// the rectangle.
			if (sprite.hasScale9Border()) {
				drawNineSlice(x, y, w, h, sprite, texture, currentColor);
				return;
			}

			drawStretched(x, y, w, h, sprite, texture, currentColor);
			return;

		}

		// texture not loaded yet, request it
		final AssetManager assets = ui.getAssets();
		// Without an asset manager the sprite is skipped with no request.
		if (assets != null)
			assets.readTexture(sprite.texture, clampParam);
		
	}

    // -----------------------------------
    // batching
    // -----------------------------------
    
	private final void enqueue(BatchItem bi, TextureID texture, boolean alphaBlend) {

		// A new run starts when the queue is empty, or when the texture (compared by reference) or
		// the blend mode differs from that of the queued items.
		final boolean force = batchItems.isEmpty() || currentTexture != texture || this.alphaBlend != alphaBlend;

		// already properly batched? then just enqueue
		if (!force) {
			batchItems.add(bi);
			return;
		}
		
		// need to flush (create batch)?
		if (!batchItems.isEmpty()) {
			// Only a non-empty queue is flushed. flush() also draws queued text, so a state change
			// also emits text that was queued before it.
			flush();
		}

		// set current states
		this.currentTexture = texture;
		this.alphaBlend = alphaBlend;

		// add first
		batchItems.add(bi);
	}
	
	// BEWARE 
	// (x0,y0) - scissored; checked for overlap
	// (x1,y1)
	// (x2,y2)
	// (x3,y3) - scissored; checked for overlap
    private final void drawNineSlice(int x0, int y0, int w, int h, Sprite sprite, TextureID texture, float[] rgba) {

    	// -----------------------------------
    	// copy references (avoid chasing of pointers)
    	// -----------------------------------
    	
		int  sl_x0 = x0;
		// Grid columns: x0=10, w=100, a left border of 8 and a right border of 12 give x0..x3 =
		// 10, 18, 98, 110. Rows are built the same way, with the bottom border measured from y0
		// and the top border from y0+h.
		int  sl_x1 = x0+sprite.getScale9Left();
		int  sl_x2 = x0+w-sprite.getScale9Right();
		int  sl_x3 = x0+w;

		int sl_y0 = y0;
		int sl_y1 = y0+sprite.getScale9Bottom();
		int sl_y2 = y0+h-sprite.getScale9Top();
		int sl_y3 = y0+h;
		
		// The uv grid lines come from the sprite: its outer uv range and its inner scale-9 uv
		// bounds.
		float sl_u0 = sprite.uStart;
		float sl_u1 = sprite.getScale9UStart();
		float sl_u2 = sprite.getScale9UEnd();
		float sl_u3 = sprite.uEnd;
		
		float sl_v0 = sprite.vStart;
		float sl_v1 = sprite.getScale9VStart();
		float sl_v2 = sprite.getScale9VEnd();
		float sl_v3 = sprite.vEnd;
		
    	// -----------------------------------
    	// scissor (clip)
    	// -----------------------------------

		boolean topLft = true;
		// Every patch counts as visible unless a scissor is active; the flags decide which patches
		// write triangles.
		boolean topCnt = true;
		boolean topRgt = true;

		boolean midLft = true;
		boolean midCnt = true;
		boolean midRgt = true;

		boolean botLft = true;
		boolean botCnt = true;
		boolean botRgt = true;
		
		// each of clipped patches can be drawn or skipped independently
		final Area scissorArea;
		// Grid lines are clamped and their uv values re-interpolated, so the visible part of each
		// patch keeps the texels it showed before clipping.
		if ((scissorArea = scissor.getScissorArea())!=null) {
			
	    	// ___________
	    	// | 0 | 1 | 2
	    	//  ----------
	    	// | 3 | 4 | 5
	    	//  ----------
	    	// | 6 | 7 | 8
	    	//  ----------

			// scissor area
			final int l = scissorArea.x;
			final int r = scissorArea.x + scissorArea.width;
			final int b = scissorArea.y;
			final int t = scissorArea.y + scissorArea.height;
	    	
			// patches width & height
			final int ten0 = sl_x1-sl_x0;
			final int ten1 = sl_x3-sl_x2;
			final int ten2 = sl_x2-sl_x1;
			
			final int eleven0 = sl_y1-sl_y0;
			final int eleven1 = sl_y2-sl_y1;
			final int eleven2 = sl_y3-sl_y2;
			
	    	// -----------------------------------
			// independent patches
	    	// -----------------------------------
	    	
			final int sl_x0_clipped = MathFunc.clamp(sl_x0, l, r); 
			// Each grid line is clamped into the scissor rectangle. Lines outside it collapse onto
			// the scissor edge, which turns patches beyond it into zero-size quads that the flags
			// then skip.
			final int sl_x1_clipped = MathFunc.clamp(sl_x1, l, r);
			final int sl_x2_clipped = MathFunc.clamp(sl_x2, l, r);
			final int sl_x3_clipped = MathFunc.clamp(sl_x3, l, r);

			final int sl_y0_clipped = MathFunc.clamp(sl_y0, b, t);
			final int sl_y1_clipped = MathFunc.clamp(sl_y1, b, t);
			final int sl_y2_clipped = MathFunc.clamp(sl_y2, b, t);
			final int sl_y3_clipped = MathFunc.clamp(sl_y3, b, t);
			
			// Each flag is the result of intersecting that patch's unclipped rectangle with the
			// scissor, built in the scratch tmpQuadArea.
			topLft = tmpQuadArea.setPoints(sl_x0, sl_x1, sl_y0, sl_y1).intersectWith(scissorArea);
			topCnt = tmpQuadArea.setPoints(sl_x1, sl_x2, sl_y0, sl_y1).intersectWith(scissorArea);
			topRgt = tmpQuadArea.setPoints(sl_x2, sl_x3, sl_y0, sl_y1).intersectWith(scissorArea);
			
			midLft = tmpQuadArea.setPoints(sl_x0, sl_x1, sl_y1, sl_y2).intersectWith(scissorArea);
			midCnt = tmpQuadArea.setPoints(sl_x1, sl_x2, sl_y1, sl_y2).intersectWith(scissorArea);
			midRgt = tmpQuadArea.setPoints(sl_x2, sl_x3, sl_y1, sl_y2).intersectWith(scissorArea);
			
			botLft = tmpQuadArea.setPoints(sl_x0, sl_x1, sl_y2, sl_y3).intersectWith(scissorArea);
			botCnt = tmpQuadArea.setPoints(sl_x1, sl_x2, sl_y2, sl_y3).intersectWith(scissorArea);
			botRgt = tmpQuadArea.setPoints(sl_x2, sl_x3, sl_y2, sl_y3).intersectWith(scissorArea);
			
	    	// -----------------------------------
			// split x axis into segments
	    	// -----------------------------------
		
			final float sl_u0_clipped = sl_u0 + ((float)(sl_x0_clipped-sl_x0)/(float)ten0) * (sl_u1-sl_u0);			
			// An inner line is re-interpolated inside a column that still has a visible patch: the
			// left column if any left patch survives, otherwise the centre column. For the outer
			// line, a left column from 10 to 18 with u 0..0.25 and a scissor edge at 14 gives u0 =
			// 0 + (4/8)×0.25 = 0.125.
			final float sl_u1_clipped = topLft || midLft || botLft
					? sl_u0+ ((float)(sl_x1_clipped-sl_x0)/(float)ten0) * (sl_u1-sl_u0)
					: sl_u1+ ((float)(sl_x1_clipped-sl_x1)/(float)ten2) * (sl_u2-sl_u1);
			// The right inner line is interpolated in the right column if any right patch
			// survives, otherwise in the centre column.
			final float sl_u2_clipped = topRgt || midRgt || botRgt
					? sl_u2+ ((float)(sl_x2_clipped-sl_x2)/(float)ten1) * (sl_u3-sl_u2)
					: sl_u1+ ((float)(sl_x2_clipped-sl_x1)/(float)ten2) * (sl_u2-sl_u1);
			// The outer right line is always interpolated in the right column, just as the outer
			// left line is in the left column.
			final float sl_u3_clipped = sl_u2+ ((float)(sl_x3_clipped-sl_x2)/(float)ten1) * (sl_u3-sl_u2);
					
	    	// -----------------------------------
			// split y axis into segments
	    	// -----------------------------------
		
			final float sl_v0_clipped = sl_v0 + ((float)(sl_y0_clipped-sl_y0)/(float)eleven0) * (sl_v1-sl_v0);			
			// The v lines follow the same scheme over rows. The first inner line uses the row from
			// y0 to y1 if any of its patches survives, otherwise the middle row; the second uses
			// the row from y2 to y3 under the same test.
			final float sl_v1_clipped = topLft || topCnt || topRgt
					? sl_v0 + ((float)(sl_y1_clipped-sl_y0)/(float)eleven0) * (sl_v1-sl_v0)
					: sl_v1 + ((float)(sl_y1_clipped-sl_y1)/(float)eleven1) * (sl_v2-sl_v1);			
			final float sl_v2_clipped = botLft || botCnt || botRgt
					? sl_v2 + ((float)(sl_y2_clipped-sl_y2)/(float)eleven2) * (sl_v3-sl_v2)
					: sl_v1 + ((float)(sl_y2_clipped-sl_y1)/(float)eleven1) * (sl_v2-sl_v1);			
			final float sl_v3_clipped = sl_v2 + ((float)(sl_y3_clipped-sl_y2)/(float)eleven2) * (sl_v3-sl_v2);
			
			// use coords
			sl_x0 = sl_x0_clipped;
			// The clipped values replace the originals, so the quad is built from the visible part
			// only.
			sl_x1 = sl_x1_clipped;
			sl_x2 = sl_x2_clipped;
			sl_x3 = sl_x3_clipped;
			
			sl_y0 = sl_y0_clipped;
			sl_y1 = sl_y1_clipped;
			sl_y2 = sl_y2_clipped;
			sl_y3 = sl_y3_clipped;
			
			sl_u0 = sl_u0_clipped;
			sl_u1 = sl_u1_clipped;
			sl_u2 = sl_u2_clipped;
			sl_u3 = sl_u3_clipped;
			
			sl_v0 = sl_v0_clipped;
			sl_v1 = sl_v1_clipped;
			sl_v2 = sl_v2_clipped;
			sl_v3 = sl_v3_clipped;

		}
		
		// This can happen only with a scissor, because without one every flag is still true.
		final boolean entirelyClipped = !topLft && !topCnt && !topRgt && !midLft && !midCnt && !midRgt && !botLft && !botCnt && !botRgt;
		if (entirelyClipped)
			return;

    	// BEWARE: probably certain patches are shrink to 0, so either duplicated data
    	// at parameters or inner conditions
		// ___________
		// | 0 | 1 | 2
		//  ----------
		// | 3 | 4 | 5
		//  ----------
		// | 6 | 7 | 8
		//  ----------
		
    	// -----------------------------------
    	// enqueue
    	// -----------------------------------
		
		enqueue(obtainNineSliceQuad(
				sl_x0, sl_x1, sl_x2, sl_x3,
				sl_y0, sl_y1, sl_y2, sl_y3,
				sl_u0, sl_u1, sl_u2, sl_u3,
				sl_v0, sl_v1, sl_v2, sl_v3,
				topLft, topCnt, topRgt,
				midLft, midCnt, midRgt,
				botLft, botCnt, botRgt,
				rgba), texture, rgba[3] != 1f);

	}

	/**
	 * Takes a pooled NineSliceQuad and copies the grid, the uv values, the patch flags and the
	 * colour into it; the colour is converted to bytes during the copy, so rgba may be reused.
	 */
	private final NineSliceQuad obtainNineSliceQuad(
			int sl_x0, int sl_x1, int sl_x2, int sl_x3,
			int sl_y0, int sl_y1, int sl_y2, int sl_y3,
			float sl_u0, float sl_u1, float sl_u2, float sl_u3,
			float sl_v0, float sl_v1, float sl_v2, float sl_v3,
			boolean topLft, boolean topCnt, boolean topRgt,
			boolean midLft, boolean midCnt, boolean midRgt,
			boolean botLft, boolean botCnt, boolean botRgt,
			float[] rgba) {

		// take from pool and fill
		final NineSliceQuad nsq = nineSliceQuadPool.use();
		nsq.set4(sl_x0, sl_x1, sl_x2, sl_x3,
				sl_y0, sl_y1, sl_y2, sl_y3,
				sl_u0, sl_u1, sl_u2, sl_u3,
				sl_v0, sl_v1, sl_v2, sl_v3,
				topLft, topCnt, topRgt,
				midLft, midCnt, midRgt,
				botLft, botCnt, botRgt,
				rgba);
		return nsq;

	}
	
	// 0__
	//  \ |
	//  __|1
	private final void drawStretched(int x, int y, int w, int h, Sprite sprite, TextureID texture, float[] rgba) {

		// BEWARE clamp if required (ex down-scaling)
		// left to right, bottom to top
		int left = x;
		// top is y and bottom is y+h, the same convention that renderRect uses.
		int right = x + w;
		int bottom = y + h;
		int top = y;
		
		// uv
		float u0 = sprite.uStart;
		float u1 = sprite.uEnd;
		float v0 = sprite.vStart;
		float v1 = sprite.vEnd;

		// clamp result uv
        final Area scissorArea;
        // Clipping narrows the rectangle and moves u and v by the same fraction. For example, x=0
        // and w=100 with u 0..1 and a scissor from 25 to 75 give left 25, right 75, u0 0.25 and u1
        // 0.75.
        if ((scissorArea = scissor.getScissorArea())!=null) {

			final int l = scissorArea.x;
			final int r = scissorArea.x + scissorArea.width;
			final int b = scissorArea.y;
			final int t = scissorArea.y + scissorArea.height;
			
			// Unclipped size in pixels and in uv, taken before the edges are clamped.
			final int w2 = right - left;
			final int h2 = bottom - top;
			final float w2uv = u1-u0;
			final float h2uv = v1-v0;

			left = MathFunc.clamp(left, l, r);
			right = MathFunc.clamp(right, l, r);
			bottom = MathFunc.clamp(bottom, b, t);
			top = MathFunc.clamp(top, b, t);

			// end coords first, relative to the unclipped start
			u1 = u0 + ((float)(right - x) / (float)w2) * w2uv;
			u0 = u0 + ((float)(left - x) / (float)w2) * w2uv;
			v1 = v0 + ((float)(bottom - y) / (float)h2) * h2uv;
			v0 = v0 + ((float)(top - y) / (float)h2) * h2uv;

        }

		// A rectangle with zero size after clamping is dropped, and no pool object is taken.
		if (right - left <= 0 || bottom - top <= 0)
			return;
	
		// Item-level blending is requested only when the final alpha is not exactly 1, so opaque
		// and translucent sprites fall into different runs.
		enqueue(obtainTexturedQuad(left, right, top, bottom, u0, u1, v0, v1, rgba), texture, rgba[3] != 1f);

	}

	/**
	 * Takes a pooled TexturedQuad; set3 converts the colour to bytes at once.
	 */
	private final TexturedQuad obtainTexturedQuad(int left, int right, int top, int bottom, float u0, float u1, float v0, float v1, float[] rgba) {
		final TexturedQuad t = texturedQuadPool.use();
		t.set3(left, right, top, bottom, u0, u1, v0, v1, rgba);
		return t;
	}

	// -----------------------------------
	// render text
	// -----------------------------------
	
	final public void renderText(IFont font, int rectWidth, boolean missingFontSpa, String text, Anchor anchor, TextAlign textAlign,
			float x, float y, Area clipArea, Color4 color, float opacity) {
		
		// compute opacity
		final float opacityCompounded = opacity * opacityStack.peek().get();
		// Unlike rectangles and sprites, here the opacity argument scales alpha together with the
		// stacked opacity, and the colour channels are copied unscaled. For example, opacity 0.5
		// under a stacked 0.8 gives alpha 0.4 × color.a.
		final float alpha = color.a * opacityCompounded;
		if (alpha <= 0f)
			return;

		// Text blending depends only on the compounded opacity, not on color.a. Text runs with
		// different blend flags cannot share a flush.
		final boolean fontAlphaBlend = opacityCompounded != 1f;

		// clip
		final Area clipArea2 = clipToScissor(clipArea);
		// clipToScissor returns the given clip when no scissor is active, the scissor area when
		// the clip is null, or else the intersection in tmpClipArea; the text is dropped when that
		// intersection is empty.
		if (!inViewport) {
			return;
		}

		// prepare font packet
		final FontPacket r = fontPacketPool.use();
		// The packet reuses its own Vec3, Area and colour array, and set() is handed these same
		// objects back along with the text fields.
		final Vec3 p = r.getPos();
		p.set(x, y, 0f);
		final Area cs = r.getClipArea();
		// The clip is copied into the packet, so tmpClipArea may be reused afterwards; with
		// neither a clip nor a scissor, text is clipped to the screen size.
		cs.set(clipArea2 == null ? screenArea : clipArea2);
		final float[] clr  = r.getColor();
		clr[0] = color.r;
		clr[1] = color.g;
		clr[2] = color.b;
		clr[3] = alpha;
		r.set(text, anchor, textAlign, p, cs, rectWidth, clr, missingFontSpa);

		// font flush/batching required?
		if (currentFont != null && (currentFont!=font || this.fontAlphaBlend != fontAlphaBlend)) {
			// Switching the font or the blend flag draws the previous run, including any queued
			// quads, before this packet starts a new run.
			flush();
		}
		
		currentFont = font;
		this.fontAlphaBlend = fontAlphaBlend;
		fontPackets.add(r);
		return;

	}

	// whether scissor area is visible at this point
	final public boolean scissorArea(Area area) {
		// Returns true when no scissor is active or the area overlaps it. intersection is called
		// on the caller's own area here, whereas clipToScissor copies into tmpClipArea first.
		final Area sa;
		if ((sa = scissor.getScissorArea())!=null) {
			if (!area.intersection(sa)) {
				return false;
			}
		}
		return true;
	}

	// resolve visible area (intersect with clip), if widget's render area is fully visible keep as it is
	// returns effective scissor area, checks for null first
	private final Area clipToScissor(Area widgetViewportArea) {
		
		// Defaults to visible; only the final intersection can clear it.
		inViewport = true;
		
		final Area s;
		if ((s = scissor.getScissorArea())==null)
			return widgetViewportArea;
		
		// Returns the scissor's own area object, not a copy.
		if (widgetViewportArea == null)
			return s;
			
		tmpClipArea.set(widgetViewportArea);
		// The result is tmpClipArea after intersection, valid until the next call that uses that
		// scratch area.
		inViewport = tmpClipArea.intersection(s);
		return tmpClipArea;
		
	}

    // non-clipped coordinates
    private final boolean isOutsideScissor(int x, int y, int width, int height) {
    	Area sa = scissor.getScissorArea();
                    // Reuses tmpClipArea, overwriting any area that an earlier clipToScissor call
                    // returned. With no scissor the test falls back to screenArea, so quads
                    // entirely off screen are dropped too.
                    tmpClipArea.set(x, y, width, height);
                    if (!tmpClipArea.intersection(sa==null ? screenArea : sa))
                        return true;
                    return false;
    }

	/**
	 * Returns the area object that start() fills, not a copy.
	 */
	public Area getUiArea() {
		return uiArea;
	}
	
	// -----------------------------------
	// compositor batch items
	// -----------------------------------
	
	static interface BatchItem {
		/**
		 * flush() uses this class to return the item to its pool, comparing it with == against the
		 * three quad classes.
		 */
		Class<?> getType();
		int getVertexCount();
		int getTexCoordCount();
		int getColorCount();
		int getTriangleCount();
		/**
		 * Appends this item's vertices and triangle indices using buffers as scratch. flush()
		 * reserves exactly the sum of the counts above, so write must not put in more.
		 */
		void write(Batch batch, Buffers buffers);
	}

	/**
	 * Untextured rectangle with one colour on all four corners, written as two triangles.
	 */
	static final class SolidQuad implements BatchItem { 
		
		/**
		 * Set by the first instance created; every instance reports this class from getType().
		 */
		private static Class<?> cachedClass;

		/**
		 * Filled directly by obtainSolidQuad; as filled by renderRect, top holds the smaller y and
		 * bottom the larger.
		 */
		int left, right, top, bottom;
		byte red, green, blue, alpha;

		public SolidQuad() {
			if (cachedClass == null) {
				cachedClass = this.getClass();
			}						
		}
		
		@Override final public Class<?> getType() {
			return cachedClass;
		}
		
        @Override final public int getVertexCount() {
            return 4;
        }
        
        @Override final public int getTexCoordCount() {
            return 0;
        }
        
        @Override final public int getColorCount() {
            return 4;
        }
        
        @Override final public int getTriangleCount() {
            return 2;
        }

    	// BEWARE, check for overlap was checked in parent
    	@Override final public void write(Batch batch, Buffers buffers) {

    		// Index of the first vertex that this quad appends. It is read before putVertex, so
    		// the triangle indices below refer to these four vertices.
    		final int baseVertIndex = batch.getNumVerticesWritten();
    		
    		// y axis bottom to top
    		
            buffers.quadPositions[0] = left;
            buffers.quadPositions[1] = bottom;
            buffers.quadPositions[2] = 0f;

            buffers.quadPositions[3] = left;
            buffers.quadPositions[4] = top;
            buffers.quadPositions[5] = 0f;

            buffers.quadPositions[6] = right;
            buffers.quadPositions[7] = top;
            buffers.quadPositions[8] = 0f;

            buffers.quadPositions[9] = right;
            buffers.quadPositions[10] = bottom;
            buffers.quadPositions[11] = 0f;
			
            // The same colour goes to all four vertices, four bytes each.
            buffers.quadColors[0] = red;
            buffers.quadColors[1] = green;
            buffers.quadColors[2] = blue;
            buffers.quadColors[3] = alpha;

            buffers.quadColors[4] = red;
            buffers.quadColors[5] = green;
            buffers.quadColors[6] = blue;
            buffers.quadColors[7] = alpha;

            buffers.quadColors[8] = red;
            buffers.quadColors[9] = green;
            buffers.quadColors[10] = blue;
            buffers.quadColors[11] = alpha;

            buffers.quadColors[12] = red;
            buffers.quadColors[13] = green;
            buffers.quadColors[14] = blue;
            buffers.quadColors[15] = alpha;

            // fill in buffers, append vertices
            batch.putVertex(4, buffers.quadPositions, batch.hasTexCoords() ? buffers.quadTexCoords : null, null, buffers.quadColors);
            // The four vertices, in the order left-bottom, left-top, right-top, right-bottom,
            // become two triangles; texture coordinates are passed to putVertex only when the
            // batch was allocated with them.
            batch.putQuadAsTriangle(baseVertIndex, baseVertIndex + 1, baseVertIndex + 2, baseVertIndex + 3);
			
		}
		
	}
	
	// basic image
	static final class TexturedQuad implements BatchItem { 
		
		/**
		 * Per-class cache, set the same way as in SolidQuad.
		 */
		private static Class<?> cachedClass;

		private int left;
		private int right;
		private int top; 
		private int bottom;
		private float uStart, uEnd, vStart, vEnd;
		private byte red, green, blue, alpha;

		public TexturedQuad() {
			if (cachedClass == null) {
				cachedClass = this.getClass();
			}						
		}
		
		/**
		 * Stores the rectangle and the uv range and converts the rgba floats to bytes at once, so
		 * callers may reuse the array.
		 */
		final public void set3(int left, int right, int top, int bottom, float uStart, float uEnd, float vStart, float vEnd, float[] rgba) {
			this.left = left; this.right = right; this.top = top; this.bottom = bottom;
			this.uStart = uStart; this.uEnd = uEnd; this.vStart = vStart; this.vEnd = vEnd;
			red = Color4.floatToByte(rgba[0]);
			green = Color4.floatToByte(rgba[1]);
			blue = Color4.floatToByte(rgba[2]);
			alpha = Color4.floatToByte(rgba[3]);
		}
		
		@Override final public Class<?> getType() {
			return cachedClass;
		}
		
        @Override final public int getVertexCount() {
            return 4;
        }
        
        @Override final public int getTexCoordCount() {
            return 4;
        }
        
        @Override final public int getColorCount() {
            return 4;
        }
        
        @Override final public int getTriangleCount() {
            return 2;
        }

    	@Override final public void write(Batch batch, Buffers buffers) {

    		final int baseVertIndex = batch.getNumVerticesWritten();
    		
    		// y axis bottom to top
    		
            buffers.quadPositions[0] = left;
            buffers.quadPositions[1] = bottom;
            buffers.quadPositions[2] = 0f;

            buffers.quadPositions[3] = left;
            buffers.quadPositions[4] = top;
            buffers.quadPositions[5] = 0f;

            buffers.quadPositions[6] = right;
            buffers.quadPositions[7] = top;
            buffers.quadPositions[8] = 0f;

            buffers.quadPositions[9] = right;
            buffers.quadPositions[10] = bottom;
            buffers.quadPositions[11] = 0f;
			
            // cw winding, Z faces user, Y up, X right
            buffers.quadTexCoords[0] = uStart;
            // The vertex at the larger y (bottom) gets vEnd and the one at top gets vStart, so v
            // runs along y as drawStretched set it up; u runs from uStart at the left to uEnd at
            // the right.
            buffers.quadTexCoords[1] = vEnd;
            
            buffers.quadTexCoords[2] = uStart;
            buffers.quadTexCoords[3] = vStart;
            
            buffers.quadTexCoords[4] = uEnd;
            buffers.quadTexCoords[5] = vStart;
            
            buffers.quadTexCoords[6] = uEnd;
            buffers.quadTexCoords[7] = vEnd;
            
            buffers.quadColors[0] = red;
            buffers.quadColors[1] = green;
            buffers.quadColors[2] = blue;
            buffers.quadColors[3] = alpha;

            buffers.quadColors[4] = red;
            buffers.quadColors[5] = green;
            buffers.quadColors[6] = blue;
            buffers.quadColors[7] = alpha;

            buffers.quadColors[8] = red;
            buffers.quadColors[9] = green;
            buffers.quadColors[10] = blue;
            buffers.quadColors[11] = alpha;

            buffers.quadColors[12] = red;
            buffers.quadColors[13] = green;
            buffers.quadColors[14] = blue;
            buffers.quadColors[15] = alpha;

            // fill in buffers, append vertices
            batch.putVertex(4, buffers.quadPositions, buffers.quadTexCoords, null, buffers.quadColors);
            // Same vertex order and triangle split as SolidQuad.
            batch.putQuadAsTriangle(baseVertIndex, baseVertIndex + 1, baseVertIndex + 2, baseVertIndex + 3);
            
    	}
    	
	}
	
	// 9-slices
	static final class NineSliceQuad implements BatchItem { 
		
		private static Class<?> cachedClass;
		
		/**
		 * Four grid lines per axis and the uv value at each, after clipping.
		 */
		private int x0, x1, x2, x3;
		private int y0, y1, y2, y3;
		private float u0, u1, u2, u3;
		private float v0, v1, v2, v3;
		private byte red, green, blue, alpha;

		/**
		 * These flags decide which of the nine patches write triangles.
		 */
		private boolean topLeft, topCenter, topRight;
		private boolean middleLeft, center, middleRight;
		private boolean bottomLeft, bottomCenter, bottomRight;

		public NineSliceQuad() {
			if (cachedClass == null) {
				cachedClass = this.getClass();
			}						
		}
		
		/**
		 * Copies every value as given, with no checks or reordering.
		 */
		public final void set4(	int x0, int x1, int x2, int x3,
				 			int y0, int y1, int y2, int y3,
							float u0, float u1, float u2, float u3,
							float v0, float v1, float v2, float v3,
							boolean topLeft, boolean topCnt, boolean topRight,
							boolean midLft, boolean midCnt, boolean midRgt,
							boolean botLft, boolean botCnt, boolean botRgt,
							float[] rgba) {

			this.x0 = x0; this.x1 = x1; this.x2 = x2; this.x3 = x3;
			this.y0 = y0; this.y1 = y1; this.y2 = y2; this.y3 = y3;
			this.u0 = u0; this.u1 = u1; this.u2 = u2; this.u3 = u3;
			this.v0 = v0; this.v1 = v1; this.v2 = v2; this.v3 = v3;
			this.topLeft = topLeft; this.topCenter = topCnt; this.topRight = topRight;
			this.middleLeft = midLft; this.center = midCnt; this.middleRight = midRgt;
			this.bottomLeft = botLft; this.bottomCenter = botCnt; this.bottomRight = botRgt;
			this.red = Color4.floatToByte(rgba[0]);
			this.green = Color4.floatToByte(rgba[1]);
			this.blue = Color4.floatToByte(rgba[2]);
			this.alpha = Color4.floatToByte(rgba[3]);
			
		}
		
		@Override final public Class<?> getType() {
			return cachedClass;
		}

        /**
         * All sixteen grid vertices are always written, even for patches that were clipped away.
         */
        @Override final public int getVertexCount() {
			return 4*4; // 4x4 grid vertices
		}

		@Override final public int getTexCoordCount() {
			return 4*4; // one per vertex
		}

		@Override final public int getColorCount() {
			return 4*4; // one per vertex
		}

        /**
         * 6×3 = 18 equals nine patches of two triangles each, the most that write can emit;
         * clipped patches make it fewer.
         */
        @Override final public int getTriangleCount() {
            return 6*3;
        }

		@Override final public void write(Batch batch, Buffers buffers) {

			// As in the simple quads, the base index is read before the vertices are appended.
			final int baseVertIndex = batch.getNumVerticesWritten();

			// nine slices coordinates, x axis right, y axis up
			// rows of the grid go from y0 to y3, columns from x0 to x3

			// x,y (corner 0)
			buffers.gridTexCoords[ 0] = u0;
			// Grid vertex k sits at row k/4 and column k%4. Rows take y0..y3 and v0..v3, columns
			// take x0..x3 and u0..u3, with three position floats and two uv floats per vertex.
			buffers.gridTexCoords[ 1] = v0;
			buffers.gridPositions[ 0] = x0; // left
			buffers.gridPositions[ 1] = y0;
			buffers.gridPositions[ 2] = 0f;

			// (1)
			buffers.gridTexCoords[ 2] = u1;
			buffers.gridTexCoords[ 3] = v0;
			buffers.gridPositions[ 3] = x1;
			buffers.gridPositions[ 4] = y0;
			buffers.gridPositions[ 5] = 0f;

			// (2)
			buffers.gridTexCoords[ 4] = u2;
			buffers.gridTexCoords[ 5] = v0;
			buffers.gridPositions[ 6] = x2;
			buffers.gridPositions[ 7] = y0;
			buffers.gridPositions[ 8] = 0f;

			// (3)
			buffers.gridTexCoords[ 6] = u3;
			buffers.gridTexCoords[ 7] = v0;
			buffers.gridPositions[ 9] = x3; // right
			buffers.gridPositions[10] = y0;
			buffers.gridPositions[11] = 0f;

			// (4)
			buffers.gridTexCoords[ 8] = u0;
			buffers.gridTexCoords[ 9] = v1;
			buffers.gridPositions[12] = x0; // left
			buffers.gridPositions[13] = y1;
			buffers.gridPositions[14] = 0f;

			// (5)
			buffers.gridTexCoords[10] = u1;
			buffers.gridTexCoords[11] = v1;
			buffers.gridPositions[15] = x1;
			buffers.gridPositions[16] = y1;
			buffers.gridPositions[17] = 0f;

			// (6)
			buffers.gridTexCoords[12] = u2;
			buffers.gridTexCoords[13] = v1;
			buffers.gridPositions[18] = x2;
			buffers.gridPositions[19] = y1;
			buffers.gridPositions[20] = 0f;

			// (7)
			buffers.gridTexCoords[14] = u3;
			buffers.gridTexCoords[15] = v1;
			buffers.gridPositions[21] = x3; // right
			buffers.gridPositions[22] = y1;
			buffers.gridPositions[23] = 0f;

			// (8)
			buffers.gridTexCoords[16] = u0;
			buffers.gridTexCoords[17] = v2;
			buffers.gridPositions[24] = x0; // left
			buffers.gridPositions[25] = y2;
			buffers.gridPositions[26] = 0f;

			// (9)
			buffers.gridTexCoords[18] = u1;
			buffers.gridTexCoords[19] = v2;
			buffers.gridPositions[27] = x1;
			buffers.gridPositions[28] = y2;
			buffers.gridPositions[29] = 0f;

			// (10)
			buffers.gridTexCoords[20] = u2;
			buffers.gridTexCoords[21] = v2;
			buffers.gridPositions[30] = x2;
			buffers.gridPositions[31] = y2;
			buffers.gridPositions[32] = 0f;

			// (11)
			buffers.gridTexCoords[22] = u3;
			buffers.gridTexCoords[23] = v2;
			buffers.gridPositions[33] = x3; // right
			buffers.gridPositions[34] = y2;
			buffers.gridPositions[35] = 0f;

			// (12)
			buffers.gridTexCoords[24] = u0;
			buffers.gridTexCoords[25] = v3;
			buffers.gridPositions[36] = x0; // left
			buffers.gridPositions[37] = y3;
			buffers.gridPositions[38] = 0f;

			// (13)
			buffers.gridTexCoords[26] = u1;
			buffers.gridTexCoords[27] = v3;
			buffers.gridPositions[39] = x1;
			buffers.gridPositions[40] = y3;
			buffers.gridPositions[41] = 0f;

			// (14)
			buffers.gridTexCoords[28] = u2;
			buffers.gridTexCoords[29] = v3;
			buffers.gridPositions[42] = x2;
			buffers.gridPositions[43] = y3;
			buffers.gridPositions[44] = 0f;

			// (15)
			buffers.gridTexCoords[30] = u3;
			buffers.gridTexCoords[31] = v3;
			buffers.gridPositions[45] = x3; // right
			buffers.gridPositions[46] = y3;
			buffers.gridPositions[47] = 0f;

			// colors
			for (int i=0, c=(4*4); i<c; i++) {
				// Every vertex gets the same colour, four bytes each.
				final int ci = 4*i;
				buffers.gridColors[ci] = red;
				buffers.gridColors[ci + 1] = green;
				buffers.gridColors[ci + 2] = blue;
				buffers.gridColors[ci + 3] = alpha;
			}
			
			// All sixteen vertices are appended at once from the scratch arrays.
			batch.putVertex(16, buffers.gridPositions, buffers.gridTexCoords, null, buffers.gridColors);

			// i0..i15 are the batch indices of grid vertices 0..15.
			int i0 = baseVertIndex;
			int i1 = baseVertIndex+1;
			int i2 = baseVertIndex+2;
			int i3 = baseVertIndex+3;

			int i4 = baseVertIndex+4;
			int i5 = baseVertIndex+5;
			int i6 = baseVertIndex+6;
			int i7 = baseVertIndex+7;

			int i8 = baseVertIndex+8;
			int i9 = baseVertIndex+9;
			int i10 = baseVertIndex+10;
			int i11 = baseVertIndex+11;

			int i12 = baseVertIndex+12;
			int i13 = baseVertIndex+13;
			int i14 = baseVertIndex+14;
			int i15 = baseVertIndex+15;
			
			// only patches that survived clipping are emitted
			if (topLeft)
				batch.putQuadAsTriangle(i4, i0, i1, i5);

			// Each patch quad uses the vertex order of the simple quads: next row left, this row
			// left, this row right, next row right. The centre patch, for example, uses 9, 5, 6,
			// 10.
			if (topCenter)
				batch.putQuadAsTriangle(i5, i1, i2, i6);

			if (topRight)
				batch.putQuadAsTriangle(i6, i2, i3, i7);

			if (middleLeft)
				batch.putQuadAsTriangle(i8, i4, i5, i9);

			if (center)
				batch.putQuadAsTriangle(i9, i5, i6, i10);

			if (middleRight)
				batch.putQuadAsTriangle(i10, i6, i7, i11);

			if (bottomLeft)
				batch.putQuadAsTriangle(i12, i8, i9, i13);

			if (bottomCenter)
				batch.putQuadAsTriangle(i13, i9, i10, i14);

			if (bottomRight)
				batch.putQuadAsTriangle(i14, i10, i11, i15);

		}
		
	}

	// -----------------------------------
	// compositor buffers
	// -----------------------------------
	
	final class Buffers {
        
        /*
         * grid as 4x4 (quad) patches- (0) --- (1) --- (2) --- (3) - 
         *                             |     |     |     |
         *                             (4) --- (5) --- (6) --- (7) - 
         *                             |     |     |     |
         *                             (8) --- (9) --- (10) -- (11) - 
         *                             |     |     |     |
         *                             (12) -- (13) -- (14) -- (15) -
         */
        
        private static final int GRID_BUFFER_VERTEX_COUNT = 4 * 4;

        /**
         * Scratch space for one nine-slice grid: 16 vertices, each with three position floats, two
         * uv floats and four colour bytes.
         */
        final float[] gridPositions = new float[GRID_BUFFER_VERTEX_COUNT * 3];
        final float[] gridTexCoords = new float[GRID_BUFFER_VERTEX_COUNT * 2];
        final byte[] gridColors = new byte[GRID_BUFFER_VERTEX_COUNT * 4];

        private static final int QUAD_BUFFER_VERTEX_COUNT = 4;

        /**
         * Scratch space for one four-vertex quad in the same layout, overwritten by the write of
         * every quad.
         */
        final float[] quadPositions = new float[QUAD_BUFFER_VERTEX_COUNT * 3];
        final float[] quadTexCoords = new float[QUAD_BUFFER_VERTEX_COUNT * 2];
        final byte[] quadColors = new byte[QUAD_BUFFER_VERTEX_COUNT * 4];

    }

}
