/*
 * Describes a region of a texture given by u and v bounds, with an optional fixed size and
 * nine-slice insets. A positive fixed width or height is used directly; otherwise the size is the
 * texture's pixel size times the span of the u or v range, and a null texture ID gives zero. Pixel
 * sizes and insets are passed through UI.scale, while the scale9 texture coordinates move the u
 * and v bounds inward by insets measured in unscaled pixels.
 */
package com.ixledex.ui;

import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.layout.Insets;

public class Sprite {

    public final Texture texture;
    private final Insets scale9Insets;
    /**
     * Zero or less means no fixed size, so the size is derived from the texture instead.
     */
    private int fixedWidth;
    private int fixedHeight;
    public final float uStart;
    public final float vStart;
    public final float uEnd;
    public final float vEnd;
    public final float alpha = 1f;

    public Sprite(final Texture texture) {
        this(texture, new Insets());
    }

    public Sprite(final Texture texture, final Insets scale9Border) {
        // A fixed size of -1 selects the texture-derived size.
        this(texture, -1, -1, scale9Border);
    }

    public Sprite(final Texture texture, final int fixedWidth, final int fixedHeight, final Insets scale9Border) {
        // Covers the whole texture, with u and v each running from 0 to 1.
        this(texture, fixedWidth, fixedHeight, 0, 0, 1, 1, scale9Border);
    }

    public Sprite(final Texture texture, final int fixedWidth, final int fixedHeight, final float uStart, final float vStart, final float uEnd,
            final float vEnd) {
        this(texture, fixedWidth, fixedHeight, uStart, vStart, uEnd, vEnd, new Insets());
    }

    public Sprite(final Texture texture, final int fixedWidth, final int fixedHeight, final float uStart, final float vStart, final float uEnd,
            final float vEnd, final Insets scale9Insets) {
        this.texture = texture;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        this.uStart = uStart;
        this.vStart = vStart;
        this.uEnd = uEnd;
        this.vEnd = vEnd;
        this.scale9Insets = scale9Insets;
    }

    public final TextureID getTextureID() {
        return texture.get();
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * Only a fixed width goes through UI.scale; the derived width is the texture width times the u
     * span, e.g. 256 * |0.75 - 0.25| = 128.
     */
    public final int getWidth() {
        if (fixedWidth > 0) {
            return UI.scale(resolveWidth());
        }
        final TextureID textureID = getTextureID();
        if (textureID == null) {
            return 0;
        }
        return (int) (textureID.getWidth() * MathFunc.abs(uEnd - uStart));
    }

    public final int getHeight() {
        if (fixedHeight > 0) {
            return UI.scale(resolveHeight());
        }
        final TextureID textureID = getTextureID();
        if (textureID == null) {
            return 0;
        }
        return (int) (textureID.getHeight() * MathFunc.abs(vEnd - vStart));
    }

    protected final float getScale9UStart() {
        final int width = resolveWidth();
        // Moves uStart inward by the left inset as a fraction of the unscaled width: with u from 0
        // to 1, width 100 and left inset 10, the result is 0 + 10 * 1 / 100 = 0.1.
        return uStart + scale9Insets.left * (uEnd - uStart) / width;
    }

    protected float getScale9UEnd() {
        final int width = resolveWidth();
        // Mirror of the start: with the same numbers and a right inset of 20, the result is 1 - 20
        // * 1 / 100 = 0.8.
        return uEnd - scale9Insets.right * (uEnd - uStart) / width;
    }

    /**
     * Same derivation as getWidth but without UI.scale, so the inset fractions use unscaled
     * pixels.
     */
    private final int resolveWidth() {
        int width = fixedWidth;
        if (width <= 0) {
            final TextureID textureID = getTextureID();
            width = textureID == null ? 0 : (int) (textureID.getWidth() * MathFunc.abs(uEnd - uStart));
        }
        return width;
    }

    protected final float getScale9VStart() {
        final int height = resolveHeight();
        // The bottom inset pairs with vStart and the top inset with vEnd.
        return vStart + scale9Insets.bottom * (vEnd - vStart) / height;
    }

    protected float getScale9VEnd() {
        final int height = resolveHeight();
        return vEnd - scale9Insets.top * (vEnd - vStart) / height;
    }

    private final int resolveHeight() {
        int height = fixedHeight;
        if (height <= 0) {
            final TextureID textureID = getTextureID();
            height = textureID == null ? 0 : (int) (textureID.getHeight() * MathFunc.abs(vEnd - vStart));
        }
        return height;
    }

    public final int getScale9Left() {
        return UI.scale(scale9Insets.left);
    }

    public final int getScale9Right() {
        return UI.scale(scale9Insets.right);
    }

    public final int getScale9Top() {
        return UI.scale(scale9Insets.top);
    }

    public final int getScale9Bottom() {
        return UI.scale(scale9Insets.bottom);
    }

    /**
     * Each side is scaled separately before adding, so the sum equals getScale9Left plus
     * getScale9Right.
     */
    public final int getScale9Width() {
        return UI.scale(scale9Insets.left) + UI.scale(scale9Insets.right);
    }

    public final int getScale9Height() {
        return UI.scale(scale9Insets.bottom) + UI.scale(scale9Insets.top);
    }

    public final boolean hasScale9Border() {
        return scale9Insets.hasBorder();
    }

    public final void setSizeOnLoad(final int width, final int height) throws IllegalStateException {
        // Allowed only while no fixed size is set; a sprite that already has a positive width or
        // height makes Check.checkState reject the call.
        Check.checkState(fixedWidth <= 0 && fixedHeight <= 0);
        resize(width, height);
    }

    /**
     * Sets both fixed dimensions without that check; passing zero or less returns the sprite to
     * texture-derived sizing.
     */
    public final void resize(final int width, final int height) {
        fixedWidth = width;
        fixedHeight = height;
    }
}
