package com.ixledex.ui.widget;

import app.engine.RenderScratch;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Color4;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;

import java.util.Objects;

/**
 * A line of text. Like a button, it fires its action when clicked. The text may come from any
 * object (its toString()), which is kept as the payload of the label.
 */
public class Label extends Button {

	private static final TextAlign textAlign = TextAlign.OnLine;

	private String text;
	private Object textObject;
	private Anchor textAnchor = Anchor.Left;
	private Color4 color = Color4.WHITE;
	private Color4 colorOver;
	private Color4 colorPress;

	/** A label packs to its text unless sized or unpacked by the caller. */
	public Label() {
		setStyle(Theme.styleLabel);
		fontName = Theme.fontDefault;
		setAutoPack(true);
	}

	public Label(String text) {
		this();
		setText(text);
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.textObject = text;
		if (!Objects.equals(this.text, text)) {
			this.text = text;
			dispatchNotifyEvent(NotifyEvent.minSync);
		}
	}

	public final Object getTextObject() {
		return textObject;
	}

	/** Shows the text of object (nothing for null) and keeps object as the payload. */
	public final void setTextObject(Object object) {
		setText(object != null ? object.toString() : null);
		this.textObject = object;
	}

	public final Anchor getTextAnchor() {
		return textAnchor;
	}

	/** Where the text sits in the label. */
	public final void setTextAnchor(Anchor textAnchor) {
		this.textAnchor = textAnchor != null ? textAnchor : Anchor.Left;
	}

	public final String getFontName() {
		return fontName;
	}

	public final void setFontName(String fontName) {
		if (!Objects.equals(this.fontName, fontName)) {
			this.fontName = fontName;
			this.fontChangeId = 0;
		}
	}

	public final int getFontSize() {
		return fontSize;
	}

	/** Size of the font in pixels; 0 or less uses the size of the font. */
	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public final Color4 getColor() {
		return color;
	}

	public final void setColor(Color4 color) {
		this.color = color != null ? color : Color4.WHITE;
	}

	public final Color4 getColorOver() {
		return colorOver;
	}

	/** Color of the text while hovered, or null for the normal color. */
	public final void setColorOver(Color4 colorOver) {
		this.colorOver = colorOver;
	}

	public final Color4 getColorPress() {
		return colorPress;
	}

	/** Color of the text while pressed, or null. */
	public final void setColorPress(Color4 colorPress) {
		this.colorPress = colorPress;
	}

	@Override
	protected void onFontChanged(UI ui) {
		super.onFontChanged(ui);
		dispatchNotifyEvent(NotifyEvent.minSync);
	}

	/** On the auto-packed axes, the size of the text is the least size. */
	@Override
	protected void updateMinViewport(Viewport v) {
		super.updateMinViewport(v);
		final IFont font = this.lastFont;
		if (font == null || text == null || (!isAutoPackWidth() && !isAutoPackHeight())) {
			return;
		}
		final RenderScratch scratch = RenderScratch.getInstance();
		scratch.tmpFontPacket.set(text, null, null, null, null, getFontSizeForRender(font), null, true);
		font.getTextSize(scratch.tmpTextSize, scratch.tmpFontPacket);
		final int w = isAutoPackWidth() ? Math.max(v.width, scratch.tmpTextSize.getWidth() + 1) : v.width;
		final int h = isAutoPackHeight() ? Math.max(v.height, scratch.tmpTextSize.getHeight()
				+ (int) textAlign.getOffset(textAnchor, scratch.tmpTextSize)) : v.height;
		v.set(v.x, v.y, w, h);
	}

	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		final IFont font = this.lastFont;
		if (text == null || text.isEmpty() || font == null || !RENDER_FOREGROUND) {
			return;
		}
		Color4 c = this.color;
		if (isDownOrMouseDown() && colorPress != null) {
			c = colorPress;
		} else if (isMouseOver() && colorOver != null) {
			c = colorOver;
		}
		final Viewport inner = getViewportInternal();
		// the anchor point of the text in the inner viewport
		final float x = inner.x + (textAnchor.isLeftAlign() ? 0 : textAnchor.isRightAlign() ? inner.width : inner.width / 2f);
		final float y = inner.y + (textAnchor.isBotAlign() ? 0 : textAnchor.isTopAlign() ? inner.height : inner.height / 2f);
		final RenderScratch scratch = RenderScratch.getInstance();
		scratch.tmpArea.set(getViewport());
		ui.getSpriteRenderer().renderText(font, getFontSizeForRender(font), true, text, textAnchor, textAlign, x, y,
				scratch.tmpArea, c, isEnabledHerited() ? 1f : getDisableFade());
	}
}
