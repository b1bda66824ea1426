/*
 * Loads a bitmap font from a text descriptor and draws strings as textured quads. A worker Task
 * parses the descriptor's key=value lines into a glyph table indexed by character code, plus line
 * metrics. It then either records a theme sprite name or loads the page image into a texture. Each
 * render call lays out every packet, adds one quad per visible glyph to the shared Batch, clamps
 * quads that cross a clip area, and sets GL state around the batch draw. Rendering before loading
 * finishes draws nothing and queues the load, and all render calls on one instance reuse the
 * instance's scratch arrays.
 */
package com.ixledex.font;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.threading.Task;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class BmfFont implements IFont {
    /**
     * A page file starting with this prefix names a theme sprite; the name is the remainder after
     * its 7 characters.
     */
    public static final String SPRITE = "sprite:";

    /**
     * Holds one reusable packet so the single-packet render can go through the array path without
     * allocating.
     */
    private final FontPacket[] packetBuffer;
    private final TextSize textSize;
    private final FontData fontData;
    private final Vec2 offset;
    /**
     * Per-quad scratch, refilled for each glyph: 12 floats for four corners of x, y, z.
     */
    private final float[] vertices;
    /**
     * Per-quad scratch: 8 floats for four corners of u, v.
     */
    private final float[] texCoords;
    /**
     * Per-quad scratch: 16 bytes for four corners of RGBA, all set to the same packet color.
     */
    private final byte[] vertexColors;
    private final Theme theme;
    private final AssetManager assets;
    private final Task<Boolean> loadTask;
    private final Area glyphArea;

    /**
     * After loading, at most one of sprite and spriteName drives rendering: a name is resolved
     * through the theme on each render, while a direct sprite wraps the font's own page texture.
     */
    private Sprite sprite;
    private String spriteName;

    /**
     * -1 means no override, so getFontSize falls back to the descriptor size and getScale to 1.0.
     */
    private int fontSize;
    /**
     * Chooses the texture filter, the texture's alpha mode, and blending versus alpha testing when
     * drawing.
     */
    private final boolean smooth;

    /**
     * With no theme, a descriptor whose page uses the sprite prefix makes the load task throw
     * IllegalStateException.
     */
    public BmfFont(final AssetManager assets, final Stream data) {
        this(assets, null, data, false);
    }

    public BmfFont(final UI ui, final Stream data) {
        this(ui.getAssets(), ui.getTheme(), data, false);
    }

    /**
     * Nothing is read here; parsing and texture upload happen only when loadTask runs on a worker.
     */
    protected BmfFont(final AssetManager assets, final Theme theme, final Stream data, final boolean smooth) {
        this.packetBuffer = new FontPacket[] { new FontPacket() };
        this.vertices = new float[12];
        this.texCoords = new float[8];
        this.vertexColors = new byte[16];
        this.textSize = new TextSize();
        this.offset = new Vec2();
        this.glyphArea = new Area();
        this.assets = assets;
        this.theme = theme;
        this.fontData = new FontData(data);
        this.fontSize = -1;
        this.smooth = smooth;
        // The descriptor is parsed only while glyphs is still null, but the texture check after it
        // runs on every execution, so a queued reload can refill a texture whose data is gone.
        this.loadTask = new Task<Boolean>((final Task<Boolean> task) -> {
            if (fontData.glyphs == null) {
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(fontData.data.open()));
                    // Pre-sizing to 256 null slots lets glyph ids index the list directly; larger
                    // ids grow it below.
                    Array<Glyph> tempGlyphs = new Array<Glyph>(256);
                    tempGlyphs.setSize(256);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0) {
                            continue;
                        }
                        final StringTokenizer tok = new StringTokenizer(line);
                        final String name;
                        // The first token selects the line type; each remaining token is a
                        // key=value pair.
                        if ((name = tok.nextToken()).equalsIgnoreCase("char")) {
                            Glyph glyph = null;
                            while (tok.hasMoreTokens()) {
                                final String pair = tok.nextToken();
                                try {
                                    // An id pair starts a new glyph, so following pairs fill that
                                    // glyph, and pairs before any id are ignored because glyph is
                                    // still null.
                                    if (pair.startsWith("id=")) {
                                        final int id = ParserUtils.parseInt(pair.substring(3));
                                        glyph = new Glyph();
                                        // Grows the list to reach the id, e.g. id 300 on a
                                        // 256-slot list resizes it to 301.
                                        if (tempGlyphs.size() <= id) {
                                            tempGlyphs.setSize(id + 1);
                                        }
                                        tempGlyphs.set(id, glyph);
                                    }
                                    else if (glyph != null) {
                                        if (pair.startsWith("x=")) {
                                            glyph.srcX = ParserUtils.parseInt(pair.substring(2));
                                        }
                                        else if (pair.startsWith("y=")) {
                                            glyph.srcY = ParserUtils.parseInt(pair.substring(2));
                                        }
                                        else if (pair.startsWith("width=")) {
                                            glyph.srcWidth = ParserUtils.parseInt(pair.substring(6));
                                        }
                                        else if (pair.startsWith("height=")) {
                                            glyph.srcHeight = ParserUtils.parseInt(pair.substring(7));
                                        }
                                        else if (pair.startsWith("xoffset=")) {
                                            glyph.offsetX = ParserUtils.parseFloat(pair.substring(8));
                                        }
                                        else if (pair.startsWith("yoffset=")) {
                                            glyph.offsetY = ParserUtils.parseFloat(pair.substring(8));
                                        }
                                        else if (pair.startsWith("xadvance=")) {
                                            glyph.xAdvance = ParserUtils.parseFloat(pair.substring(9));
                                        }
                                    }
                                }
                                catch (final Exception ex) {}
                            }
                        }
                        else if (name.equalsIgnoreCase("common")) {
                            while (tok.hasMoreTokens()) {
                                final String pair = tok.nextToken();
                                try {
                                    if (pair.startsWith("lineHeight=")) {
                                        fontData.lineHeight = ParserUtils.parseInt(pair.substring(11));
                                    }
                                    else if (pair.startsWith("base=")) {
                                        fontData.base = ParserUtils.parseInt(pair.substring(5));
                                    }
                                }
                                catch (final Exception ex2) {}
                            }
                        }
                        else if (name.equalsIgnoreCase("page")) {
                            // Starts at -1, so a page line with no id pair also fails the check
                            // below.
                            int id2 = -1;
                            String pageFile = null;
                            while (tok.hasMoreTokens()) {
                                final String pair2 = tok.nextToken();
                                try {
                                    if (pair2.startsWith("id=")) {
                                        id2 = ParserUtils.parseInt(pair2.substring(3));
                                    }
                                    else if (pair2.startsWith("file=")) {
                                        pageFile = pair2.substring(5);
                                        if (pageFile.startsWith("\"") && pageFile.endsWith("\"")) {
                                            pageFile = pageFile.substring(1, pageFile.length() - 1);
                                        }
                                    }
                                }
                                catch (final Exception ex3) {}
                            }
                            // Only page id 0 is accepted; any other id, or a missing one, throws
                            // IOException and ends the parse.
                            if (id2 != 0) {
                                throw new IOException("Multiple page font not supported");
                            }
                            fontData.pageFile = pageFile;
                        }
                        else {
                            // Line types other than char, common, page and info are ignored.
                            if (!name.equalsIgnoreCase("info")) {
                                continue;
                            }
                            while (tok.hasMoreTokens()) {
                                final String pair = tok.nextToken();
                                try {
                                    if (pair.startsWith("size=")) {
                                        fontData.size = ParserUtils.parseInt(pair.substring(5));
                                    }
                                    else if (pair.startsWith("italic=")) {
                                        fontData.italic = (ParserUtils.parseInt(pair.substring(7)) != 0);
                                    }
                                    else {
                                        if (!pair.startsWith("bold=")) {
                                            // Info keys other than size, italic and bold are
                                            // skipped.
                                            continue;
                                        }
                                        fontData.bold = (ParserUtils.parseInt(pair.substring(5)) != 0);
                                    }
                                }
                                catch (final Exception ex4) {}
                            }
                        }
                    }
                    // Drops trailing empty slots so the table ends at the highest defined id; e.g.
                    // glyphs for 32..126 only give a table of length 127.
                    while (!tempGlyphs.isEmpty()) {
                        final int i = tempGlyphs.size() - 1;
                        if (tempGlyphs.get(i) != null) {
                            break;
                        }
                        tempGlyphs.remove(i);
                    }
                    final Array<Glyph> temp2 = tempGlyphs.clone();
                    fontData.glyphs = new Glyph[temp2.size()];
                    temp2.toArray(fontData.glyphs);
                }
                finally {
                    fontData.data.close();
                }
                // A descriptor with no page line leaves this null, so the startsWith call throws.
                final String readPageFile = fontData.pageFile;
                if (readPageFile.startsWith("sprite:")) {
                    if (this.theme == null) {
                        throw new IllegalStateException("Theme missing");
                    }
                    // Strips the 7-character prefix; sprite stays null until render resolves the
                    // name through the theme.
                    this.spriteName = readPageFile.substring(7);
                    this.sprite = null;
                }
                else {
                    // The page path is resolved relative to the descriptor's location, and the
                    // texture is looked up under a "font-bmf:" key built from that path.
                    final Stream pageData = new Stream(fontData.data.getLocation(), readPageFile);
                    this.sprite = new Sprite(assets.textures.get("font-bmf:" + pageData.getPath()));
                    this.spriteName = null;
                }
            }
            if (this.spriteName == null && this.sprite != null) {
                final Texture tex = this.sprite.texture;
                // Pixel data is read and uploaded only when the texture handle holds nothing.
                if (tex.get() == null) {
                    final Stream pageData2 = new Stream(fontData.data.getLocation(), fontData.pageFile);
                    final ITexture pixmap = TextureIO.get().readTexture(pageData2);
                    final ITexture pixmap2;
                    // Copies the page into a two-channel byte texture of the same width, height
                    // and depth.
                    TextureUtils.copy(pixmap2 = new TextureByte(2, pixmap.getWidth(), pixmap.getHeight(), pixmap.getDepth(), true, 1, 1), pixmap);
                    // An image without alpha gets its red channel copied into alpha, so brightness
                    // becomes glyph coverage.
                    if (!pixmap.hasAlpha()) {
                        TextureUtils.copyRToA(pixmap2, pixmap);
                    }
                    TextureUtils.fill(pixmap2, 0, (byte)(-1));
                    final TextureByte pixmap3 = (TextureByte)pixmap2;
                    // Smooth fonts blend their alpha edges; others use a hard alpha test.
                    pixmap2.setChannelMode(TextureID.RgbMode.BlackWhite, smooth ? TextureID.AlphaMode.AlphaBlend : TextureID.AlphaMode.AlphaTest);
                    final TextureParam params = new TextureParam();
                    // Smooth and non-smooth fonts use different min/mag filter constants; both
                    // clamp on the S and T axes.
                    if (smooth) {
                        params.setMinFilter(9729);
                        params.setMagFilter(9729);
                    }
                    else {
                        params.setMinFilter(9728);
                        params.setMagFilter(9728);
                    }
                    params.setWrapS(33071);
                    params.setWrapT(33071);
                    // Uploads into the existing handle, so sprites already holding tex see the
                    // data.
                    assets.textures.read(tex, new ITexture[] { pixmap3 }, params);
                }
            }
            return Boolean.TRUE;
        });
    }

    /**
     * Skips queuing while the task is computing, so repeated render calls during one load do not
     * queue it again.
     */
    private final void queueLoad() {
        if (!this.loadTask.isComputing()) {
            IxleDex.get().requestWorker().queue(this.loadTask);
        }
    }

    @Override
    public final boolean isLoaded() {
        return this.loadTask.getState() == Task.TaskState.Ready;
    }

    @Override
    public boolean isLoadedOrLoad() {
        // Returns the state before queuing, so the first call reports false even if the load then
        // finishes quickly.
        final boolean loaded;
        if (!(loaded = this.isLoaded())) {
            this.queueLoad();
        }
        return loaded;
    }

    @Override
    public final boolean isFailed() {
        return this.loadTask.getState() == Task.TaskState.Failed;
    }

    @Override
    public final void render(final IGLApi gl, final FontPacket params, final boolean allowBlend) {
        final FontPacket fontPacket;
        (fontPacket = this.packetBuffer[0]).set(params);
        this.render(gl, this.packetBuffer, allowBlend);
        fontPacket.reset();
    }

    @Override
    public final void render(final IGLApi gl, final FontPacket[] packets, final boolean allowBlend) {
        this.render(gl, Array.of(packets), allowBlend);
    }

    @Override
    public final void render(final IGLApi api, final Array<FontPacket> packets, final boolean allowBlend) {
        // A theme sprite is looked up on every render, so the current theme's sprite is used.
        if (this.spriteName != null) {
            this.sprite = this.theme.getSprite(this.spriteName);
        }
        else {
            TextureID tex = null;
            if (this.sprite != null) {
                tex = this.sprite.texture.get();
            }
            // Queues a load when no sprite exists yet, or when the texture is empty and the asset
            // manager is not already loading it.
            if (this.sprite == null || (tex == null && !this.assets.textures.isPendingLoading(this.sprite.texture))) {
                this.queueLoad();
            }
        }
        final TextureID tex2;
        final Sprite sprite;
        // Without a usable texture this call draws nothing; the queued load lets a later frame
        // succeed.
        if ((tex2 = ((sprite = this.sprite) != null) ? sprite.texture.get() : null) != null) {
            // First pass: split each packet into lines and compute its cursor; charPos ends as the
            // total character count.
            int charPos = 0;
            for (int i = 0, size = packets.size(); i < size; ++i) {
                final FontPacket fontPacket = packets.get(i);
                final Array<String> packetLines = fontPacket.lines_;
                final String packetText = fontPacket.text;
                final int textStart = charPos;
                packetLines.clear();
                // The count excludes newline characters, so a packet of only newlines contributes
                // no characters.
                fontPacket.numChars_ = splitLines(packetLines, packetText);
                if (fontPacket.numChars_ > 0) {
                    final TextSize packetSize = this.textSize;
                    // Writes into the shared textSize, which is read right after and overwritten
                    // by the next packet.
                    this.computeSize(packetSize, packetLines, fontPacket.fontSize, fontPacket.fixedLine);
                    fontPacket.scale_ = this.getScale(fontPacket.fontSize);
                    // The anchor gives the block's offset from pos, text alignment adjusts y, and
                    // the two TextSize terms shift y further before the cursor is rounded.
                    fontPacket.anchor.getPositioningOffset(this.offset, packetSize.getWidth(), packetSize.getHeight());
                    this.offset.y += fontPacket.textAlign.getOffset(fontPacket.anchor, packetSize);
                    this.offset.y += packetSize.getTextBottomToBase() + packetSize.getFontTopToBase();
                    // Rounding puts the start of each packet on a whole pixel.
                    fontPacket.cursorX_ = Math.round(fontPacket.pos.x + this.offset.x);
                    fontPacket.cursorY_ = Math.round(fontPacket.pos.y + this.offset.y);
                    fontPacket.cursorZ_ = fontPacket.pos.z;
                }
                charPos = textStart + fontPacket.numChars_;
            }
            if (charPos > 0) {
                final IGL gl;
                final boolean fixed = (gl = api.getGL()).isSupported(GLApiExt.fixedPipeline);
                final boolean shader = gl.isSupported(GLApiExt.shader);
                final int packetCount = packets.size();
                int charCount = 0;
                for (int k = 0; k < packetCount; ++k) {
                    charCount += packets.get(k).numChars_;
                }
                final Batch batch;
                (batch = Renderer.get().getBatch()).reserve(charCount << 2, (charCount << 1) * 3, Batch.PolygonType.TRIANGLES);
                batch.alloc(true, false, true);
                // Index of the next vertex in the batch; each emitted quad advances it by 4.
                int n = 0;
                // The sprite's UV sub-range, so glyph coordinates map into the sprite's part of
                // the texture.
                final float unx = sprite.uStart;
                final float su = sprite.uEnd - sprite.uStart;
                final float unv = sprite.vStart;
                final float sv = sprite.vEnd - sprite.vStart;
                // Reciprocals turn glyph pixel coordinates into 0..1 within the sprite, e.g. srcX
                // 64 on a 256-wide sprite gives u 0.25, and with uStart 0.5 and uEnd 0.75 the
                // final U is 0.5 + 0.25 * 0.25 = 0.5625.
                final float rw = 1.0f / sprite.getWidth();
                final float rh = 1.0f / sprite.getHeight();
                for (int l = 0; l < packetCount; ++l) {
                    final FontPacket fontPacket2;
                    final Area clipArea = (fontPacket2 = packets.get(l)).clipArea;
                    final float startX;
                    float cx = startX = fontPacket2.cursorX_;
                    int cy = fontPacket2.cursorY_;
                    final float cz = fontPacket2.cursorZ_;
                    final float scale = fontPacket2.scale_;
                    byte r;
                    byte gg;
                    byte b;
                    byte a;
                    // A packet color in floats is converted to bytes; without one, the current GL
                    // color is used.
                    if (fontPacket2.color != null) {
                        r = Color4.floatToByte(fontPacket2.color[0]);
                        gg = Color4.floatToByte(fontPacket2.color[1]);
                        b = Color4.floatToByte(fontPacket2.color[2]);
                        a = Color4.floatToByte(fontPacket2.color[3]);
                    }
                    else {
                        final byte[] c;
                        r = (c = gl.getGLc().getColor())[0];
                        gg = c[1];
                        b = c[2];
                        a = c[3];
                    }
                    this.vertexColors[0] = r;
                    this.vertexColors[1] = gg;
                    this.vertexColors[2] = b;
                    this.vertexColors[3] = a;
                    this.vertexColors[4] = r;
                    this.vertexColors[5] = gg;
                    this.vertexColors[6] = b;
                    this.vertexColors[7] = a;
                    this.vertexColors[8] = r;
                    this.vertexColors[9] = gg;
                    this.vertexColors[10] = b;
                    this.vertexColors[11] = a;
                    this.vertexColors[12] = r;
                    this.vertexColors[13] = gg;
                    this.vertexColors[14] = b;
                    this.vertexColors[15] = a;
                    // Lines are drawn from last to first: the cursor starts on the last line, and
                    // each finished line raises cy by one scaled line height, since y grows upward
                    // as y2 below y shows.
                    for (int m = fontPacket2.lines_.size() - 1; m >= 0; --m) {
                        final String strLine = fontPacket2.lines_.get(m);
                        for (int n2 = 0; n2 < strLine.length(); ++n2) {
                            // a tab is drawn as a space with four times its advance
                            int width = 1;
                            char ch;
                            if ((ch = strLine.charAt(n2)) == '\t') {
                                ch = ' ';
                                width = 4;
                            }
                            final Glyph glyph;
                            // Characters outside the table or with an empty slot are skipped
                            // without advancing the cursor.
                            if ((glyph = this.fontData.getGlyph(ch)) == null) {
                                continue;
                            }
                            float u = glyph.srcX * rw;
                            float u2 = (glyph.srcX + glyph.srcWidth) * rw;
                            float v = glyph.srcY * rh;
                            float v2 = (glyph.srcY + glyph.srcHeight) * rh;
                            float x;
                            // x/x2 are the left and right edges; the y offset is subtracted,
                            // making y the top and y2 the bottom.
                            float x2 = x = cx + glyph.offsetX * scale;
                            float y;
                            float y2 = y = cy - glyph.offsetY * scale;
                            x2 += glyph.srcWidth * scale;
                            y2 -= glyph.srcHeight * scale;
                            // Spaces and tabs only advance the cursor and emit no quad.
                            if (ch == ' ') {
                                cx += glyph.xAdvance * scale * width;
                            }
                            else {
                                // Integer glyph rectangle, used only for clip tests; the float
                                // edges are kept for drawing.
                                this.glyphArea.set((int)x, (int)y2, (int)(x2 - x), (int)(y - y2));
                                // A glyph fully inside the clip area is drawn as is; one that
                                // crosses the edge is clamped below; one fully outside is skipped
                                // but still advances.
                                boolean draw = clipArea == null || this.glyphArea.isIncludedIn(clipArea);
                                if (clipArea != null && !draw && this.glyphArea.intersectWith(clipArea)) {
                                    // clamp the quad to the clip area and interpolate its texture coordinates
                                    final int lx = clipArea.x;
                                    final int rx = clipArea.x + clipArea.width;
                                    final int ly = clipArea.y;
                                    final int ry = clipArea.y + clipArea.height;
                                    final float oldX = x;
                                    final float oldX2 = x2;
                                    final float oldY = y;
                                    final float oldY2 = y2;
                                    final float oldU = u;
                                    final float oldU2 = u2;
                                    final float oldV = v;
                                    final float oldV2 = v2;
                                    x = MathFunc.clamp(x, lx, rx);
                                    x2 = MathFunc.clamp(x2, lx, rx);
                                    y = MathFunc.clamp(y, ly, ry);
                                    y2 = MathFunc.clamp(y2, ly, ry);
                                    // Linear interpolation keeps the texture aligned, e.g. a quad
                                    // over x 10..20 with u 0.1..0.2 clamped at x 15 gets u 0.1 +
                                    // 5/10 * 0.1 = 0.15.
                                    u = oldU + (x - oldX) / (oldX2 - oldX) * (oldU2 - oldU);
                                    u2 = oldU + (x2 - oldX) / (oldX2 - oldX) * (oldU2 - oldU);
                                    // v2 pairs with the bottom edge y2 and v with the top edge y,
                                    // matching the unclamped mapping.
                                    v2 = oldV2 + (y2 - oldY2) / (oldY - oldY2) * (oldV - oldV2);
                                    v = oldV2 + (y - oldY2) / (oldY - oldY2) * (oldV - oldV2);
                                    draw = true;
                                }
                                if (draw) {
                                    final float texU = unx + u * su;
                                    final float texU2 = unx + u2 * su;
                                    // V is flipped, so texV comes from the bottom source row v2
                                    // and texV2 from the top row v.
                                    final float texV = 1.0f - (unv + v2 * sv);
                                    final float texV2 = 1.0f - (unv + v * sv);
                                    // Corners go top-left, bottom-left, bottom-right, top-right,
                                    // the order putQuadAsTriangle receives as n..n+3.
                                    this.texCoords[0] = texU;
                                    this.texCoords[1] = texV2;
                                    this.vertices[0] = x;
                                    this.vertices[1] = y;
                                    this.vertices[2] = cz;
                                    this.texCoords[2] = texU;
                                    this.texCoords[3] = texV;
                                    this.vertices[3] = x;
                                    this.vertices[4] = y2;
                                    this.vertices[5] = cz;
                                    this.texCoords[4] = texU2;
                                    this.texCoords[5] = texV;
                                    this.vertices[6] = x2;
                                    this.vertices[7] = y2;
                                    this.vertices[8] = cz;
                                    this.texCoords[6] = texU2;
                                    this.texCoords[7] = texV2;
                                    this.vertices[9] = x2;
                                    this.vertices[10] = y;
                                    this.vertices[11] = cz;
                                    batch.putVertex(4, this.vertices, this.texCoords, null, this.vertexColors);
                                    batch.putQuadAsTriangle(n, n + 1, n + 2, n + 3);
                                    n += 4;
                                }
                                cx += glyph.xAdvance * scale * width;
                            }
                        }
                        // Each line restarts at the packet's rounded start x.
                        cx = startX;
                        cy = (int)(cy + this.fontData.lineHeight * scale);
                    }
                    // Clears the lines so the packet no longer holds the split text after drawing.
                    fontPacket2.lines_.clear();
                }
                if (batch.rewind()) {
                    // Blending is used when the caller allows it or when a smooth font has shader
                    // support; otherwise drawing relies on alpha testing.
                    final boolean smoothShader = this.smooth && shader;
                    final boolean blend = allowBlend | smoothShader;
                    final boolean atest = !blend;
                    tex2.bind(gl);
                    if (fixed) {
                        gl.glEnable(3553);
                    }
                    if (blend) {
                        gl.glEnable(3042);
                        gl.glBlendFunc(770, 771);
                    }
                    else if (fixed) {
                        gl.glEnable(3008);
                        // The fixed-pipeline alpha threshold is lower for smooth fonts (0.3) than
                        // for hard-edged ones (0.5).
                        gl.glAlphaFunc(518, this.smooth ? 0.3f : 0.5f);
                    }
                    batch.render(api, true, atest, smoothShader, null);
                    // Every capability enabled above is disabled under the same condition, leaving
                    // GL state as before the draw.
                    if (fixed) {
                        gl.glDisable(3553);
                    }
                    if (blend) {
                        gl.glDisable(3042);
                    }
                    else if (fixed) {
                        gl.glDisable(3008);
                    }
                }
                // Called after every reserve, whether or not anything was drawn.
                batch.free();
            }
        }
    }

    @Override
    public final TextSize getTextSize(final TextSize out, final FontPacket params) {
        // Needs no texture but does need the parsed glyphs; before loading, every glyph lookup
        // returns null and the size comes out zero wide.
        final Array<String> lines;
        splitLines(lines = new Array<String>(), params.text);
        this.computeSize(out, lines, params.fontSize, params.fixedLine);
        return out;
    }

    /**
     * Width is the widest line, built from the first glyph's x offset, each advance (a tab counts
     * four space advances), and the last glyph's overhang past its advance. For non-single text,
     * height is the first line's ascent plus the last line's descent plus one line height per
     * following line. Single text adds one line height per line.
     */
    private final void computeSize(final TextSize out, final Array<String> lines, final int size, final boolean single) {
        float descent = 0.0f;
        float ascent = 0.0f;
        float width = 0.0f;
        float height = 0.0f;
        for (int i = 0, s = lines.size(); i < s; ++i) {
            final String strLine = lines.get(i);
            float lineWidth = 0.0f;
            float lineAscent = 0.0f;
            float lineDescent = 0.0f;
            for (int j = 0, ls = strLine.length(); j < ls; ++j) {
                int width2 = 1;
                char ch;
                if ((ch = strLine.charAt(j)) == '\t') {
                    ch = ' ';
                    width2 = 4;
                }
                final Glyph glyph;
                if ((glyph = this.fontData.getGlyph(ch)) != null) {
                    if (j == 0) {
                        lineWidth += glyph.offsetX;
                    }
                    lineWidth += glyph.xAdvance * width2;
                    if (j == ls - 1) {
                        // Adds only positive overhang, e.g. srcWidth 12, xAdvance 10 and offsetX 1
                        // add 1 pixel.
                        lineWidth += MathFunc.max(0.0f, glyph.srcWidth - glyph.xAdvance - glyph.offsetX);
                    }
                    if (glyph.srcHeight > 0) {
                        // Ascent is base minus offsetY and descent the rest of the glyph, e.g.
                        // base 20, offsetY 5 and srcHeight 18 give ascent 15 and descent 3; glyphs
                        // with zero height are ignored.
                        lineAscent = MathFunc.max(lineAscent, this.fontData.base - glyph.offsetY);
                        lineDescent = MathFunc.max(lineDescent, glyph.srcHeight - (this.fontData.base - glyph.offsetY));
                    }
                }
            }
            if (i == 0) {
                if (!single) {
                    height += lineAscent;
                }
                ascent = lineAscent;
            }
            if (i == s - 1) {
                if (!single) {
                    height += lineDescent;
                }
                descent = lineDescent;
            }
            if (i != 0 || single) {
                height += this.fontData.lineHeight;
            }
            width = MathFunc.max(width, lineWidth);
        }
        final float scale = this.getScale(size);
        // Width and height are rounded after scaling; the vertical metrics stay fractional.
        out.set(Math.round(width * scale), Math.round(height * scale), descent * scale, ascent * scale, (this.fontData.lineHeight - this.fontData.base) * scale, this.fontData.base * scale);
    }

    /**
     * Adds each newline-separated line to array and returns the character count excluding
     * newlines. A trailing newline adds an empty line, e.g. "ab\ncd\n" gives "ab", "cd", "" and
     * returns 4. Text with no newline, including "", is added whole.
     */
    public static final int splitLines(final Array<String> array, final String text) {
        if (text.indexOf("\n") < 0) {
            array.add(text);
            return text.length();
        }
        final int length = text.length();
        int charCount = 0;
        int ptr = 0;
        while (ptr < length) {
            int nlIndex;
            if ((nlIndex = text.indexOf("\n", ptr)) < 0) {
                nlIndex = text.length();
            }
            final String line = text.substring(ptr, nlIndex);
            array.add(line);
            charCount += line.length();
            if ((ptr = nlIndex + 1) == length) {
                array.add("");
            }
        }
        return charCount;
    }

    @Override
    public final float trim(final String text, final int size, final int availWidth) {
        final float scale = this.getScale(size);
        float cx = 0.0f;
        for (int i = 0; i < text.length(); ++i) {
            int width = 1;
            char ch;
            if ((ch = text.charAt(i)) == '\t') {
                ch = ' ';
                width = 4;
            }
            final Glyph glyph;
            if ((glyph = this.fontData.getGlyph(ch)) != null) {
                float dx;
                if (i == 0) {
                    // Only the first character has its x offset subtracted from its advance.
                    dx = glyph.xAdvance - glyph.offsetX;
                }
                else {
                    dx = glyph.xAdvance;
                }
                dx *= scale * width;
                if (cx <= availWidth && cx + dx > availWidth) {
                    return i + (availWidth - cx) / dx;
                }
                cx += dx;
            }
        }
        return text.length();
    }

    @Override
    public final int getFontSize() {
        // A positive override wins; otherwise the descriptor's size is used.
        int size;
        if ((size = this.fontSize) <= 0) {
            size = this.fontData.size;
        }
        return size;
    }

    @Override
    public final void setFontSize(final int size) {
        this.fontSize = size;
    }

    /**
     * A non-positive size falls back to the override, then scales relative to the descriptor size,
     * e.g. descriptor 32 and size 16 give 0.5; if either size is unknown the scale is 1.0.
     */
    private final float getScale(int size) {
        if (size <= 0) {
            size = this.fontSize;
        }
        if (this.fontData.size > 0 && size > 0) {
            return size / (float)this.fontData.size;
        }
        return 1.0f;
    }

    @Override
    public final float getLineHeight(final int size) {
        return this.fontData.lineHeight * this.getScale(size);
    }

    @Override
    public final float getHeightOverBaseLine(final int size) {
        return this.fontData.base * this.getScale(size);
    }

    @Override
    public final float getHeightUnderBaseLine(final int size) {
        // The part of the line height below the baseline, scaled like the other metrics.
        return (this.fontData.lineHeight - this.fontData.base) * this.getScale(size);
    }

    @Override
    public final boolean isBold() {
        return this.fontData.bold;
    }

    @Override
    public final boolean isItalic() {
        return this.fontData.italic;
    }

    /**
     * Descriptor values filled in by the load task; glyphs stays null until parsing completes.
     */
    static final class FontData
    {
        final Stream data;
        String pageFile;
        int size;
        int lineHeight;
        int base;
        boolean italic;
        boolean bold;
        Glyph[] glyphs;

        public final Glyph getGlyph(final char ch) {
            try {
                // A null table before loading, or a code past its end, throws here and returns
                // null, so callers treat both as a missing glyph.
                return this.glyphs[ch];
            }
            catch (Throwable e) {
                return null;
            }
        }

        public FontData(final Stream data) {
            this.data = data;
        }
    }

    /**
     * Source rectangle in page pixels, plus offsets and advance in unscaled font units.
     */
    static final class Glyph
    {
        int srcX;
        int srcY;
        int srcWidth;
        int srcHeight;
        float offsetX;
        float offsetY;
        float xAdvance;
    }
}
