/*
 * Implements an editable text widget that stores its text as a list of lines in a TextBuffer and
 * tracks two positions, an anchor (caret) and a moving end (selection). Each position is a line
 * index plus the column of the character just before it, where -1 means the start of the line. Key
 * and mouse handlers move these positions or edit the buffer, then call setSelectionRange, which
 * clamps both positions and calls updateLayout to recompute the display string and pixel offsets
 * that renderGL draws. Edits report through getNotifyEvents, which fires the change event at once
 * or, with delayEvents, from update() after a pause.
 */
package com.ixledex.ui.widget;

import app.engine.RenderScratch;
import app.engine.TextBuffer;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.input.Clipboard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2i;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.UiListener;

import java.util.Objects;

/**
 * Represents a simple text field.
 */
public class TextField extends Widget implements IScrollable {

	private static final Anchor textAnchor = Anchor.BotLeft;

	private static final TextAlign textAlign = TextAlign.OnLine;

	private boolean editable = true;

	/**
	 * Anchor end of the selection as (line, column before caret); extendSelection keeps it fixed
	 * while selection moves.
	 */
	private final Vec2i caret = new Vec2i(-1, -1);

	/**
	 * Moving end of the selection; the caret sprite is drawn here, and arrow keys step from this
	 * position.
	 */
	private final Vec2i selection = new Vec2i(-1, -1);

	/**
	 * Scratch positions reused by editing and word-navigation code so a key press does not
	 * allocate new vectors.
	 */
	private final Vec2i tempCaret = new Vec2i();

	private final Vec2i tempSelection = new Vec2i();

	/**
	 * Pixel width of the caret's line text up to the caret column, recomputed by
	 * updateCaretMetrics.
	 */
	private int caretPixelX = -1;

	/**
	 * Pixel width of the selection end's line text up to its column; renderGL uses it to drive
	 * horizontal scrolling.
	 */
	private int selectionPixelX = -1;

	/**
	 * Vertical offset of the selection end's line from getLineY, used to place the caret sprite.
	 */
	private int caretPixelY = -1;

	/**
	 * Mouse x of the current left-button press, or -1 when no press is in progress; it gates
	 * dragging and click handling.
	 */
	private int dragStartX = -1;

	/**
	 * Milliseconds into the one-second blink cycle; -1 restarts the cycle so the caret shows right
	 * after it moves.
	 */
	private long blinkTime = -1;

	/**
	 * Horizontal pixel scroll subtracted from every drawn x; reset on resize and by setText.
	 */
	private int scrollOffset = 0;

	private int border = 2;

	private final TextBuffer buffer = new TextBuffer();

	/**
	 * An optional object shown when the text is empty.
	 */
	private Object defaultDisplay = null;

	/**
	 * Buffer text, or defaultDisplay's string when the buffer is empty, as built by updateLayout.
	 */
	private String displayText = "";

	private String prepender = null;

	private String appender = null;

	/**
	 * Cached pixel widths of displayText and the prepender, used to place the appender and bound
	 * scrolling.
	 */
	private int textWidth;

	private int prependerWidth;

	/**
	 * Largest total character count accepted; a negative value disables the limit.
	 */
	private int maxLength = -1;

	/**
	 * Number of lines that fit in the clip area, measured during rendering and used as the Page
	 * Up/Down step.
	 */
	private int visibleLineCount;

	private Sprite caretSprite;

	private Color4 color = Color4.WHITE;

	private Color4 colorSelected = Color4.BLACK;

	private Color4 colorSelectedBack;

	private Color4 colorSelectedBackFocus;

	private Color4 colorOver;

	private Color4 colorFocus;

	private boolean delayEvents = false;

	/**
	 * Elapsed milliseconds since the last delayed edit, or -1 when no delayed change is pending.
	 */
	private long delayTimer = -1;

	/**
	 * True only while this widget is firing its own change notification, so listeners can query
	 * isValueAdjusting.
	 */
	private boolean valueAdjusting;

	{
		setFocusable(true);
		setStyle("textField-default");
		fontName = "default";
		// Puts both ends at the start of the first line, or at (-1, -1) when the buffer has no
		// lines.
		setSelectionRange(0, -1, 0, -1);
	}

	/**
	 * Adds a listener on this TextField that will be notified when the text is changed.
	 */
	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	/**
	 * Removes a listener on this TextField.
	 */
	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	private void getNotifyEvents() {

		// When events are delayed, fireChange and the resize are postponed
		// until update() sees the delay elapse.
		if (delayEvents) {
			delayTimer = 0;
			updateLayout();
		} else {
			invalidateSize();
		}
	}

	/**
	 * Sends a resize notification, rebuilds the layout, cancels any pending delayed change and
	 * fires the change event immediately.
	 */
	private void invalidateSize() {
		dispatchNotifyEvent(NotifyEvent.resizeSync);
		updateLayout();
		delayTimer = -1;
		super.fireChange();
	}

	/**
	 * Advances the delayed-change timer and the caret blink clock; neither runs while the widget
	 * is hidden, so a delayed change waits until it is visible again.
	 */
	@Override
	public void update(UI ui, long delta) {
		if (!isVisibleHerited()) {
			return;
		}

		// Fire the delayed change event once the delay has elapsed
		if (delayTimer >= 0) {
			delayTimer += delta;
			// Each edit resets delayTimer to 0, so the event fires 500 ms after the last edit
			// rather than after the first.
			if (delayTimer >= 500) {
				valueAdjusting = true;
				invalidateSize();
				valueAdjusting = false;
			}
		}

		// The modulo keeps blinkTime in 0..999; renderGL shows the caret during 0..499 of each
		// cycle.
		if (blinkTime == -1) {
			blinkTime = delta;
		} else {
			blinkTime += delta;
		}
		blinkTime %= 1000;
		super.update(ui, delta);
	}

	@Override
	protected void onFontChanged(UI ui) {
		super.onFontChanged(ui);
		updateLayout();
		notifyEvent(ui, NotifyEvent.resizeSync);
	}

	/**
	 * Clips to the text area, adjusts scrolling so the selection end stays visible, then draws
	 * prepender, text and appender, overlays the selection background and the selected text in
	 * colorSelected, and finally the blinking caret.
	 */
	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		if (!RENDER_FOREGROUND) {
			return;
		}

		IFont lastFont = this.lastFont;
		if (this.lastFont == null) {
			return;
		}

		final int fontSize = getFontSizeForRender(lastFont);

		final SpriteRenderer spriteRenderer = ui.getSpriteRenderer();

		final int border = getBorder();
		final Viewport viewport = getViewportInternal();
		int availableWidth = viewport.width - 2 * border;
		int availableHeight = viewport.height - 2 * border;
		int x = updateLocation();
		int y = getTextY();
		final RenderScratch scratch = RenderScratch.getInstance();
		scratch.tmpArea.set(x, y - border, availableWidth, availableHeight + 2 * border);
		if (!spriteRenderer.scissorArea(scratch.tmpArea)) {
			return;
		}

		final int caretPixelX = this.caretPixelX;
		final int selectionPixelX = this.selectionPixelX;
		final int caretPixelY = this.caretPixelY;

		final String prepender = this.prepender;
		final String displayText = this.displayText;
		final String appender = this.appender;

		// Scrolls just enough to bring the selection end into view; for example, selectionPixelX
		// 150, scrollOffset 0 and availableWidth 100 give scrollOffset 50.
		int caretScreenX = selectionPixelX - scrollOffset;
		final boolean multipleLines = buffer.wrapLines;

		// Scrolling increase if text is large than allowed width
		if (caretScreenX > availableWidth) {
			scrollOffset += caretScreenX - availableWidth;
		} else if (caretScreenX < 0) {
			scrollOffset += caretScreenX;
		}

		// Pulls the view back when scrolled past all content; with content 80 px wide, available
		// width 100 and scrollOffset 90, scrollOffset becomes 10.
		if (scrollOffset >= (prependerWidth + textWidth)) {
			scrollOffset -= MathFunc.min((prependerWidth + textWidth), availableWidth);
		}

		caretScreenX = caretPixelX - scrollOffset;
		int selectionScreenX = selectionPixelX - scrollOffset;

		// When enabled, text with a non-empty buffer is drawn at full alpha, while the default
		// display shown for an empty buffer always uses the disabled fade.
		boolean enabled = isEnabledHerited();
		float fade = getDisableFade();
		boolean focus = hasFocus();
		// The focus color takes precedence over the hover color, and both fall back to color when
		// unset.
		Color4 color = this.color;
		if (focus && this.colorFocus != null) {
			color = this.colorFocus;
		} else if (isMouseOver() && this.colorOver != null) {
			color = this.colorOver;
		}

		// RENDER PREPENDER
		if (!multipleLines && (prepender != null)) {
			spriteRenderer.renderText(lastFont, fontSize, true, prepender, textAnchor, textAlign, x - scrollOffset, y, scratch.tmpArea, color, fade);
			x += prependerWidth;
		}

		// RENDER TEXT FIELD CONTENT
		// RENDER TEXT
		spriteRenderer.renderText(
				lastFont,
				fontSize,
				true,
				displayText,
				textAnchor,
				textAlign,
				x - scrollOffset,
				y,
				scratch.tmpArea,
				color,
				enabled && buffer.getTotalLength() != 0 ? 1.0f : fade);
		// The appender is placed textWidth pixels after the start of the text, and the prepender
		// shifted x by prependerWidth, so the three parts line up.
		if (!multipleLines && (appender != null)) {
			spriteRenderer.renderText(lastFont, fontSize, true, appender, textAnchor, textAlign, x - scrollOffset + textWidth, y, scratch.tmpArea,
					color, fade);
		}

		final int lineHeight = Math.round(lastFont.getLineHeight(fontSize));

		int availableWidth2 = viewport.width;
		// Converts the clip area's top and bottom edges to line indices and keeps the count of
		// lines between them, inclusive.
		int availableHeight2 = getLineIndexAtY(scratch.tmpArea.getY2() - y);
		this.visibleLineCount = getLineIndexAtY(scratch.tmpArea.y - y) - availableHeight2 + 1;

		if (!enabled) {
			return;
		}

		int x1 = this.caret.x;
		int y1 = this.caret.y;
		int x3 = this.selection.x;
		int y3 = this.selection.y;
		int selectionEndX = selectionScreenX;

		// Swaps the ends and their screen x values so (x1, y1) is always the earlier position,
		// letting the drawing below go top to bottom.
		if (!TextBuffer.isRangeForward(x1, y1, x3, y3)) {
			int tmp = x1;
			x1 = x3;
			x3 = tmp;
			tmp = y1;
			y1 = y3;
			y3 = tmp;
			tmp = caretScreenX;
			caretScreenX = selectionEndX;
			selectionEndX = tmp;
		}

		// RENDER SELECTION
		if (buffer.isValidRange(x1, y1 + 1, x3, y3 + 1)) {
			// No background is drawn when the chosen selection back color is null, but the
			// selected text is still redrawn.
			Color4 backColor = focus ? colorSelectedBackFocus : colorSelectedBack;

			// Same-line selection: only drawn when the end column is past the start column, so an
			// empty selection draws nothing.
			if (x1 == x3) {
				if (y3 > y1) {
					if (backColor != null) {
						renderSelectionRect(spriteRenderer, x1, caretScreenX, selectionEndX, x, y, availableWidth, lineHeight, enabled, fade, backColor);
					}
					renderSelectionText(spriteRenderer, lastFont, fontSize, x1, y3, caretScreenX, selectionEndX, x, y, availableWidth, availableHeight,
							enabled, fade, scratch);
				}
			} else {
				// Selection spanning lines: the first line runs from the start to the right edge,
				// whole middle lines are filled, and the last line runs from its left edge to the
				// end.
				if (backColor != null) {
					// First line
					renderSelectionRect(spriteRenderer, x1, caretScreenX, availableWidth2, x, y, availableWidth, lineHeight, enabled, fade, backColor);
					// Middle lines as a single rect
					if (x1 + 1 < x3) {
						renderSelectionRect(spriteRenderer, x3 - 1, 0, availableWidth2, x, y, availableWidth, lineHeight * (x3 - (x1 + 1)), enabled, fade,
								backColor);
					}
					// Last line
					renderSelectionRect(spriteRenderer, x3, 0, selectionEndX, x, y, availableWidth, lineHeight, enabled, fade, backColor);
				}

				// First line
				renderSelectionText(spriteRenderer, lastFont, fontSize, x1, buffer.getLineLength(x1) - 1, caretScreenX, availableWidth2, x, y,
						availableWidth, availableHeight, enabled, fade, scratch);

				// Middle lines
				for (int i = x1 + 1; i < x3; i++) {
					renderSelectionText(spriteRenderer, lastFont, fontSize, i, buffer.getLineLength(i) - 1, 0, availableWidth2, x, y, availableWidth,
							availableHeight, enabled, fade, scratch);
				}

				// Last line
				renderSelectionText(spriteRenderer, lastFont, fontSize, x3, y3, 0, selectionEndX, x, y, availableWidth, availableHeight, enabled, fade,
						scratch);
			}
		}

		// Text caret
		boolean caretVisible;
		// A read-only field keeps the caret steady instead of blinking; unfocused fields show no
		// caret.
		if (focus) {
			caretVisible = editable ? blinkTime / 500 % 2 == 0 : true;
		} else {
			caretVisible = false;
		}

		// The caret is skipped when scrolled outside the visible width.
		if (caretVisible && caretSprite != null && selectionScreenX >= 0 && selectionScreenX <= availableWidth) {
			spriteRenderer.renderSprite(x + selectionScreenX, y + caretPixelY, caretSprite.getWidth(), lineHeight, caretSprite, enabled ? 1.0f : fade);
		}
	}

	/**
	 * Fills a selection band on one line; both x values are clamped to the visible text area so
	 * the rectangle never extends past the clip.
	 */
	private final void renderSelectionRect(SpriteRenderer spriteRenderer, int x, int caretX, int selectionX, int textX, int textY, int availableWidth,
			int lineHeight, boolean enabled, float fade, Color4 colorOver) {
		int caretScreenX = MathFunc.clamp(textX + caretX, textX, textX + availableWidth);
		int selectionScreenX = MathFunc.clamp(textX + selectionX, textX, textX + availableWidth);
		int minX = MathFunc.min(caretScreenX, selectionScreenX);
		int maxX = MathFunc.max(caretScreenX, selectionScreenX);
		spriteRenderer.renderRect(minX, textY + getLineY(x), maxX - minX, lineHeight, colorOver, enabled ? 1.0f : fade);
	}

	/**
	 * Redraws the line's text up to column y in colorSelected, clipped horizontally to the
	 * selected span so only the selected glyphs change color.
	 */
	private final void renderSelectionText(SpriteRenderer spriteRenderer, IFont font, int fontSize, int x, int y, int caretX, int selectionX, int textX,
			int textY, int availableWidth, int availableHeight, boolean enabled, float fade, RenderScratch scratch) {
		final String text;
		if ((text = buffer.getTextRange(x, 0, x, y + 1)) == null) {
			return;
		}

		int caretScreenX = MathFunc.clamp(textX + caretX, textX, textX + availableWidth);
		int selectionScreenX = MathFunc.clamp(textX + selectionX, textX, textX + availableWidth);
		int minX = MathFunc.min(caretScreenX, selectionScreenX);
		int maxX = MathFunc.max(caretScreenX, selectionScreenX);
		scratch.tmpArea.set(minX, textY - border, maxX - minX, availableHeight + 2 * border);
		spriteRenderer.renderText(font, fontSize, true, text, textAnchor, textAlign, textX - scrollOffset, textY + getLineY(x), scratch.tmpArea,
				colorSelected, enabled ? 1.0f : fade);
	}

	private final int updateLocation() {
		return this.getViewportInternal().x + border;
	}

	private final int getTextY() {
		return this.getViewportInternal().y + border;
	}

	@Override
	protected void notifyEvent(UI ui, NotifyEvent notify) {
		super.notifyEvent(ui, notify);
		if (notify == NotifyEvent.resized) {
			scrollOffset = 0;
		}
	}

	/**
	 * Minimum size is twice the border plus content: text size when auto-packing, otherwise a
	 * floor from the font size, and at least the background sprite's non-stretching part. For
	 * example, border 2, font size 16 and no auto-pack give 21 by 20.
	 */
	@Override
	protected void updateMinViewport(Viewport minViewport) {
		int width = 2 * border;
		int height = 2 * border;

		final boolean autoPackWidth = isAutoPackWidth();
		final boolean autoPackHeight = isAutoPackHeight();

		int minWidth = 0;
		int minHeight = 0;
		Sprite sprite;
		if ((sprite = this.getRefBackground()) != null) {
			if (autoPackWidth) {
				minWidth = sprite.getWidth() - sprite.getScale9Width();
			}
			if (autoPackHeight) {
				minHeight = sprite.getHeight() - sprite.getScale9Height();
			}
		}

		IFont font = this.lastFont;
		if (font != null) {
			final int fontSize = getFontSizeForRender(font);
			if (autoPackWidth || autoPackHeight) {
				final RenderScratch scratch = RenderScratch.getInstance();
				scratch.tmpFontPacket.set(getFullText(), null, null, null, null, fontSize, null, true);
				font.getTextSize(scratch.tmpTextSize, scratch.tmpFontPacket);

				if (autoPackWidth) {
					minWidth = MathFunc.max(minWidth, scratch.tmpTextSize.getWidth() + 1);
				}
				if (autoPackHeight) {
					int textOffset = (int) textAlign.getOffset(textAnchor, scratch.tmpTextSize);
					minHeight = MathFunc.max(minHeight, scratch.tmpTextSize.getHeight() + textOffset);
				}
			}
			if (!autoPackWidth) {
				minWidth = MathFunc.max(minWidth, fontSize + 1);
			}
			if (!autoPackHeight) {
				minHeight = MathFunc.max(minHeight, fontSize);
			}
		}
		minViewport.set(0, 0, width + minWidth, height + minHeight);
	}

	/**
	 * Asks the UI listener to show an on-screen keyboard when an editable field gains focus.
	 */
	@Override
	protected void onFocusChanged(UI ui, FocusEvent focusEvent) {
		super.onFocusChanged(ui, focusEvent);

		final UiListener listener;
		if ((listener = ui.getUiListener()) == null) {
			return;
		}

		if (focusEvent.isFocusGained() && isEditable()) {
			listener.showKeyboard();
		} else {
			Widget focus;
			// On focus loss the keyboard is hidden only if focus did not move to another editable
			// TextField, so switching fields keeps it open.
			if (!((focus = ui.getFocus()) instanceof TextField) || !((TextField) focus).isEditable()) {
				listener.hideKeyboard();
			}
		}
	}

	/**
	 * Dispatches on key code; the cases deliberately fall through so a plain character key passes
	 * every shortcut check and reaches the insertion block, while each shortcut returns only when
	 * its own key code and modifiers match.
	 */
	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		boolean intercept = super.onKeyPressed(ui, event);

		boolean shiftDown = event.isShiftDown();
		boolean controlDown = event.isControlDown();
		boolean altDown = event.isAltDown();
		boolean ctrl = controlDown && !altDown;
		boolean noCtrl = !(controlDown && !altDown);
		int keyCode = event.getKeyCode();
		char keyChar = event.getKeyChar();
		// '\uffff' marks a key without a character
		boolean isCharDefined = keyChar != '\uffff';

		switch (keyCode) {
		case -1:
		case 0:
			// Control characters on undefined key codes are dropped; printable ones fall through
			// to insertion.
			if (Character.isISOControl(keyChar)) {
				return false;
			}
		case 10: // Enter
			// Enter is ignored in single-line mode; in multi-line mode it becomes a newline
			// character that the insertion block turns into a line split.
			if (keyCode == 10) {
				if (!buffer.wrapLines) {
					return intercept;
				}
				keyChar = '\n';
			}
		case 9: // Tab
			// Tab is only typed into multi-line fields; otherwise it is left to the parent
			// handling.
			if (keyCode == 9) {
				if (!buffer.wrapLines) {
					return intercept;
				}
			}
		case 32: // Space
		case 65: // A
			if (ctrl && keyCode == 65) {
				// Select all
				int line = buffer.lines.size() - 1;
				// Selects from the start of the first line to the end of the last line.
				setSelectionRange(0, -1, line, buffer.getLineLength(line));
				return true;
			}
		case 66:
		case 67: // C
			// Copies only when a selection exists; the key is consumed either way.
			if (ctrl && keyCode == 67) {
				String value;
				if ((value = getCaretSelection()) != null) {
					Clipboard.set(value);
				}
				return true;
			}
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86: // V
			// Paste replaces any selection first (hasSelection deletes it), then inserts at most
			// the remaining allowed characters and moves the caret past them.
			if (ctrl && keyCode == 86 && editable) {
				Object clip;
				if ((clip = Clipboard.get()) instanceof String) {
					String text = (String) clip;
					boolean update = hasSelection();
					int max = getRemainingLength();
					text = text.substring(0, MathFunc.min(text.length(), max));
					if (text.length() > 0) {
						int caretX = caret.x;
						int caretY = caret.y;
						// insertText takes a column, hence caretY + 1, and returns how many
						// positions the caret must advance.
						int offset = buffer.insertText(caretX, caretY + 1, text);
						tempCaret.set(caretX, caretY);
						moveCaretBy(tempCaret, offset);
						applyScreenLocation(tempCaret.x, tempCaret.y);
						update = true;
					}
					if (update) {
						valueAdjusting = true;
						getNotifyEvents();
						valueAdjusting = false;
					}
				}
				return true;
			}
		case 87:
		case 88: // X
			// The selected text is read before hasSelection deletes it, and the clipboard is only
			// set when something was actually removed.
			if (ctrl && keyCode == 88 && editable) {
				String text = getCaretSelection();
				if (hasSelection()) {
					Clipboard.set(text);
					valueAdjusting = true;
					getNotifyEvents();
					valueAdjusting = false;
				}
				return true;
			}
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 59:
		case 61:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 96:
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 109:
		case 110:
		case 111:
		case 150:
		case 151:
		case 152:
		case 153:
		case 160:
		case 161:
		case 162:
		case 192:
		case 222:
		case 512:
		case 513:
		case 514:
		case 515:
		case 516:
		case 517:
		case 518:
		case 519:
		case 520:
		case 522:
		case 523:
			// Character insertion: any selection is deleted first, then the typed character is
			// inserted when it is defined and the length limit allows.
			if (noCtrl && editable) {
				boolean update = hasSelection();

				int caretX = caret.x;
				int caretY = caret.y;
				int max = getRemainingLength();
				if (isCharDefined && max > 0) {
					char c = keyChar;
					int column = caretY + 1;
					if (buffer.lowerCase) {
						c = Character.toLowerCase(c);
					}
					// Column is caretY + 1 because caretY names the character before the caret.
					StringBuilder sb = buffer.lines.get(caretX);
					int inserted;
					if (c == '\n') {
						if (!buffer.wrapLines) {
							inserted = 0;
						} else {
							// Split the line at the caret
							int length = sb.length();
							// Splits the line: the text after the caret moves to a new following
							// line, and the one-step caret move then lands at the start of that
							// new line.
							if (column < length) {
								String rest = sb.substring(column);
								sb.delete(column, length);
								buffer.lines.add(caretX + 1, new StringBuilder(rest));
							} else {
								buffer.lines.add(caretX + 1, new StringBuilder());
							}
							inserted = 1;
						}
					} else {
						// For example, line "ac" with the caret at (0, 0) becomes "abc" after
						// typing 'b', and the caret moves to (0, 1).
						sb.insert(column, c);
						inserted = 1;
					}
					tempCaret.set(caretX, caretY);
					moveCaretBy(tempCaret, inserted);
					applyScreenLocation(tempCaret.x, tempCaret.y);
					update = true;
				}

				if (update) {
					valueAdjusting = true;
					getNotifyEvents();
					valueAdjusting = false;
				}
				intercept = true;
			}
			break;
		case 3:
		case 8: // Backspace
			if (editable) {
				int caretX = caret.x;
				int caretY = caret.y;
				// With a selection, Backspace only deletes the selection, through hasSelection.
				if (hasSelection()) {
					valueAdjusting = true;
					getNotifyEvents();
					valueAdjusting = false;
				} else if ((caretX >= 0) && (caretY >= -1)) {
					tempCaret.set(caretX, caretY);
					tempSelection.set(caretX, caretY);
					// Moves a copy one step back, crossing to the end of the previous line when
					// needed, then deletes the single character between the copy and the caret.
					moveCaretBy(tempCaret, -1);
					if (normalizeSelection(tempCaret, tempSelection)) {
						valueAdjusting = true;
						getNotifyEvents();
						valueAdjusting = false;
					}
				}
				intercept = true;
			}
			break;
		case 127: // Delete
			if (editable) {
				int caretX = caret.x;
				int caretY = caret.y;
				// Delete mirrors Backspace but moves the end position one step forward instead.
				if (hasSelection()) {
					valueAdjusting = true;
					getNotifyEvents();
					valueAdjusting = false;
				} else if ((caretX >= 0) && (caretY >= -1)) {
					tempCaret.set(caretX, caretY);
					tempSelection.set(caretX, caretY);
					moveCaretBy(tempSelection, 1);
					if (normalizeSelection(tempCaret, tempSelection)) {
						valueAdjusting = true;
						getNotifyEvents();
						valueAdjusting = false;
					}
				}
				intercept = true;
			}
			break;
		// Arrow keys step from the selection end; with Shift the anchor stays and the selection
		// grows, without it both ends collapse to the new position. Control jumps by word.
		case 37: // Left
			{
				int caretX = caret.x;
				int caretY = caret.y;
				int selectionX = selection.x;
				int selectionY = selection.y;

				if (shiftDown) {
					if (controlDown) {
						moveToWordBoundary(tempCaret, selectionX, selectionY, -1, true);
						setSelectionRange(caretX, caretY, tempCaret.x, tempCaret.y);
					} else {
						moveCaret(true, selectionX, selectionY, false);
					}
				} else {
					if (controlDown) {
						moveToWordBoundary(tempCaret, selectionX, selectionY, -1, true);
						applyScreenLocation(tempCaret.x, tempCaret.y);
					} else {
						moveCaret(false, selectionX, selectionY, false);
					}
				}
				intercept = true;
			}
			break;
		case 38: // Up
			{
				int caretX = caret.x;
				int caretY = caret.y;
				int selectionX = selection.x;
				int selectionY = selection.y;

				if (shiftDown) {
					// Up keeps the column and changes the line; setSelectionRange clamps both to
					// the target line.
					extendSelection(selectionX - 1, selectionY);
				} else {
					// Without Shift, Up starts from the anchor rather than the selection end.
					applyScreenLocation(caretX - 1, caretY);
				}
				intercept = true;
			}
			break;
		case 33: // Page up
			// In multi-line mode paging moves by the visible line count measured at the last
			// render.
			if (buffer.wrapLines) {
				int line = selection.x - visibleLineCount;
				if (shiftDown) {
					extendSelection(line, selection.y);
				} else {
					applyScreenLocation(line, caret.y);
				}
			} else {
				// In single-line mode Page Up jumps to the start of the text.
				if (shiftDown) {
					extendSelection(0, -1);
				} else {
					applyScreenLocation(0, -1);
				}
				intercept = true;
			}
			break;
		case 34: // Page down
			if (buffer.wrapLines) {
				int line = selection.x + visibleLineCount;
				if (shiftDown) {
					extendSelection(line, selection.y);
				} else {
					applyScreenLocation(line, caret.y);
				}
			} else {
				// Page Down jumps to the end; the column past the end is clamped to the last
				// character.
				if (shiftDown) {
					extendSelection(0, buffer.getLineLength(0));
				} else {
					applyScreenLocation(0, buffer.getLineLength(0));
				}
				intercept = true;
			}
			break;
		case 39: // Right
			{
				int caretX = caret.x;
				int caretY = caret.y;
				int selectionX = selection.x;
				int selectionY = selection.y;

				if (shiftDown) {
					if (controlDown) {
						moveToWordBoundary(tempCaret, selectionX, selectionY, 1, true);
						setSelectionRange(caretX, caretY, tempCaret.x, tempCaret.y);
					} else {
						moveCaret(true, selectionX, selectionY, true);
					}
				} else {
					if (controlDown) {
						moveToWordBoundary(tempCaret, selectionX, selectionY, 1, true);
						applyScreenLocation(tempCaret.x, tempCaret.y);
					} else {
						moveCaret(false, selectionX, selectionY, true);
					}
				}
				intercept = true;
			}
			break;
		case 40: // Down
			{
				int caretX = caret.x;
				int caretY = caret.y;
				int selectionX = selection.x;
				int selectionY = selection.y;

				if (shiftDown) {
					extendSelection(selectionX + 1, selectionY);
				} else {
					applyScreenLocation(caretX + 1, caretY);
				}
				intercept = true;
			}
			break;
		default:
			return false;
		}

		return intercept;
	}

	/**
	 * Writes into vec the caret position one word away from (x, y) in the direction of offset's
	 * sign. Running onto a line break moves to the neighbouring line, otherwise it skips a word,
	 * whitespace or punctuation run on the current line. Callers pass the result through
	 * setSelectionRange, which clamps it.
	 */
	private void moveToWordBoundary(Vec2i vec, int x, int y, int offset, boolean splitCamelCaseOrNumbers) {

		// Degenerate case: caret at beginning of a line.
		if (y < 0 && offset < 0) {
			vec.set(x - 1, buffer.getLineLength(x - 1));
			return;
		}

		boolean pushCarret = offset > 0;
		int lineLength = buffer.getLineLength(x);

		// Degenerate case: caret at end of a line.
		if (y >= lineLength - 1 && offset > 0) {
			// At the end of the last line forward movement leaves the position unchanged.
			if (buffer.isValidLine(x + 1)) {
				vec.set(x + 1, -1);
			} else {
				vec.set(x, y);
			}
			return;
		}

		// Moving forward examines the character after the caret, backward the one before it.
		int caretY = pushCarret ? y + 1 : y;

		char c;
		if (Character.isLetterOrDigit(c = buffer.charAt(x, caretY))) {
			caretY = findWordEnd(caretY, x, lineLength, offset, splitCamelCaseOrNumbers);
			if (pushCarret && Character.isWhitespace(buffer.charAtChecked(x, caretY + offset))) {
				caretY = skipWhitespace(caretY + offset, x, lineLength, offset);
			}
		} else if (Character.isWhitespace(c)) {
			caretY = skipWhitespace(caretY, x, lineLength, offset);
			if (!pushCarret) {
				if (Character.isLetterOrDigit(buffer.charAtChecked(x, caretY + offset))) {
					caretY = findWordEnd(caretY + offset, x, lineLength, offset, splitCamelCaseOrNumbers);
				} else {
					caretY = skipPunctuation(caretY + offset, x, lineLength, offset);
				}
			}
		} else {
			caretY = skipPunctuation(caretY, x, lineLength, offset);
			if (pushCarret) {
				caretY = skipWhitespace(caretY + offset, x, lineLength, offset);
			}
		}

		// Backward results are shifted by one because a caret column names the character before
		// the caret.
		vec.set(x, pushCarret ? caretY : caretY - 1);
	}

	/**
	 * Searches for the end of a word.
	 * @param y
	 * @param x
	 * @param lineLength
	 * @param offset
	 * @param camelCasesplit
	 *            whether to stop at changes of letter case
	 * @return index of the end of the word
	 */
	private final int findWordEnd(int y, int x, int lineLength, int offset, boolean camelCasesplit) {
		// Walks letters and digits in the direction of offset and returns the last index still in
		// the word; forward from the start of "fooBar" the lowercase-to-uppercase change at 'B'
		// steps back to index 2, leaving the caret before "Bar".
		boolean pushCarret = offset > 0;
		boolean camelCase;
		// limit starts at 1 when the first character is uppercase moving forward or lowercase
		// moving backward. Backward over "fooBar" from the end, it breaks at 'B' on the first case
		// change and yields column 2 after the shift in moveToWordBoundary, so the caret lands
		// before "Bar".
		int limit = (camelCase = Character.isUpperCase(buffer.charAt(x, y))) && pushCarret || !camelCase && !pushCarret ? 1 : 0;
		int chars = 0;

		while (y >= 0 && y < lineLength) {
			char c;
			if (!Character.isLetterOrDigit(c = buffer.charAt(x, y))) {
				y -= offset;
				break;
			}
			if (camelCasesplit) {
				if (Character.isUpperCase(c) != camelCase) {
					limit--;
					camelCase = !camelCase;
					// Move before words at first lower case
					if (limit < 0) {
						// Special exception to go before first uppercase
						// if moving forward
						if (pushCarret && !camelCase) {
							y--;
						}
						y -= offset;
						break;
					} else if (!pushCarret) {
						break;
					}
				}
			}

			chars++;
			if (pushCarret && chars > 1) {
				limit--;
			}
			y += offset;
		}
		return y;
	}

	/**
	 * Returns the index of the last whitespace character in the run, or -1 or lineLength when the
	 * run reaches the line's edge.
	 */
	private final int skipWhitespace(int y, int x, int lineLength, int offset) {
		while (y >= 0 && y < lineLength) {
			if (!Character.isWhitespace(buffer.charAt(x, y))) {
				y -= offset;
				break;
			}
			y += offset;
		}
		return y;
	}

	/**
	 * Like skipWhitespace, but the run consists of characters that are neither letters, digits nor
	 * whitespace.
	 */
	private final int skipPunctuation(int y, int x, int lineLength, int offset) {
		while (y >= 0 && y < lineLength) {
			char c;
			if (Character.isLetterOrDigit(c = buffer.charAt(x, y)) || Character.isWhitespace(c)) {
				y -= offset;
				break;
			}
			y += offset;
		}
		return y;
	}

	private final void moveCaretBy(Vec2i vec, int offset) {
		int x = vec.x;
		int y = vec.y;
		boolean pos = MathFunc.sign(offset) >= 0;
		offset = MathFunc.abs(offset);
		for (int i = 0; i < offset && buffer.isValidLine(x); i++) {
			y += pos ? 1 : -1;
			// Before the start of the first line the position becomes (0, -1).
			if (y < -1) {
				x--;
				if (buffer.isValidLine(x)) {
					y = buffer.getLineLength(x) - 1;
				} else {
					x = 0;
					y = -1;
				}
			} else if (y >= buffer.getLineLength(x) && buffer.isValidLine(x + 1)) {
				x++;
				y = -1;
			}
		}
		vec.set(x, y);
	}

	/**
	 * One-character move from (x, y), either extending the selection or collapsing both ends onto
	 * the new position.
	 */
	private final void moveCaret(boolean extendSelection, int x, int y, boolean forward) {
		tempCaret.set(x, y);
		moveCaretBy(tempCaret, forward ? 1 : -1);
		x = tempCaret.x;
		y = tempCaret.y;
		if (extendSelection) {
			extendSelection(x, y);
		} else {
			applyScreenLocation(x, y);
		}
	}

	/**
	 * Collapses the selection so anchor and moving end are the same position.
	 */
	private final void applyScreenLocation(int x, int y) {
		setSelectionRange(x, y, x, y);
	}

	private final void extendSelection(int x, int y) {
		setSelectionRange(caret.x, caret.y, x, y);
	}

	/**
	 * The single path that sets both positions: each line is clamped to 0..numLines-1 and each
	 * column to -1..lineLength-1. An empty buffer with a negative line gives (-1, -1). It then
	 * restarts the blink and rebuilds the layout.
	 */
	private final void setSelectionRange(int x, int y, int x2, int y2) {

		// Out of bounds
		int numLines;
		if ((numLines = buffer.lines.size()) == 0 && x < 0) {
			caret.set(-1, -1);
		} else {
			if (x < 0) {
				x = 0;
			} else if (x >= numLines) {
				x = numLines - 1;
			}

			int lineLength = buffer.getLineLength(x);
			if (y < 0) {
				y = -1;
			} else if (y >= lineLength) {
				y = lineLength - 1;
			}

			caret.set(x, y);
		}

		if (numLines == 0 && x2 < 0) {
			selection.set(-1, -1);
		} else {
			if (x2 < 0) {
				x2 = 0;
			} else if (x2 >= numLines) {
				x2 = numLines - 1;
			}

			int lineLength = buffer.getLineLength(x2);
			if (y2 < 0) {
				y2 = -1;
			} else if (y2 >= lineLength) {
				y2 = lineLength - 1;
			}

			selection.set(x2, y2);
		}

		// Restarting the blink makes the caret visible right after any movement.
		blinkTime = -1;
		updateLayout();
	}

	/**
	 * Refreshes displayText, the prepender and text widths and the caret pixel metrics; must run
	 * after any change to the buffer, positions, prepender or default display before the next
	 * render.
	 */
	private final void updateLayout() {
		this.displayText = buffer.toString();
		if (this.displayText.isEmpty() && this.defaultDisplay != null) {
			this.displayText = this.defaultDisplay.toString();
		}

		IFont font = this.lastFont;
		if (font != null) {
			final RenderScratch scratch = RenderScratch.getInstance();
			int fontSize = getFontSizeForRender(font);

			this.prependerWidth = 0;
			// The prepender only takes up width in single-line mode, matching renderGL, which only
			// draws it there.
			if (!buffer.wrapLines && this.prepender != null) {
				scratch.tmpFontPacket.set(this.prepender, null, null, null, null, fontSize, null, true);
				this.prependerWidth = font.getTextSize(scratch.tmpTextSize, scratch.tmpFontPacket).getWidth();
			}

			scratch.tmpFontPacket.set(this.displayText, null, null, null, null, fontSize, null, true);
			this.textWidth = font.getTextSize(scratch.tmpTextSize, scratch.tmpFontPacket).getWidth();

			updateCaretMetrics(font, fontSize, caret, false, scratch);
			updateCaretMetrics(font, fontSize, selection, true, scratch);
		} else {
			this.textWidth = 0;
			this.prependerWidth = 0;
			this.caretPixelX = 0;
			this.selectionPixelX = 0;
			this.caretPixelY = 0;
		}
	}

	/**
	 * Measures the text from the line start up to the position's column; a null range leaves both
	 * metrics at 0.
	 */
	private final void updateCaretMetrics(IFont font, int fontSize, Vec2i vec, boolean selection, RenderScratch scratch) {
		int x = vec.x;
		int caretX = 0;
		int caretY = 0;

		int y = vec.y;
		String text = buffer.getTextRange(x, 0, x, y + 1);
		if (text != null) {
			scratch.tmpFontPacket.set(text, null, null, null, null, fontSize, null, true);
			caretX = font.getTextSize(scratch.tmpTextSize, scratch.tmpFontPacket).getWidth();
			caretY = getLineY(x);
		}
		// Only the selection end sets caretPixelY, since the caret sprite is drawn at that end.
		if (selection) {
			this.selectionPixelX = caretX;
			this.caretPixelY = caretY;
		} else {
			this.caretPixelX = caretX;
		}
	}

	/**
	 * The method returns the selected text.
	 */
	public final String getCaretSelection() {
		return getRange(caret, selection);
	}

	/**
	 * The method returns the text between the two positions, given in any order.
	 */
	public final String getRange(Vec2i start, Vec2i end) {
		int x1 = start.x;
		int y1 = start.y;
		int x2 = end.x;
		int y2 = end.y;
		boolean forward = TextBuffer.isRangeForward(x1, y1, x2, y2);
		if (!forward) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

		// Columns are shifted by one because getTextRange takes character offsets while positions
		// name the character before the caret.
		return buffer.getTextRange(x1, y1 + 1, x2, y2 + 1);
	}

	// Deletes the selected text, if any, and returns whether something was deleted.
	private final boolean hasSelection() {
		return normalizeSelection(caret, selection);
	}

	/**
	 * Orders the two positions, deletes the text between them and moves the caret to the start.<br>
	 * Returns false when nothing was deleted.
	 */
	private final boolean normalizeSelection(Vec2i start, Vec2i end) {
		int x1 = start.x;
		int y1 = start.y;
		int x2 = end.x;
		int y2 = end.y;

		boolean forward = TextBuffer.isRangeForward(x1, y1, x2, y2);
		if (!forward) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			start.set(x1, y1);
			end.set(x2, y2);
		}

		// After the ends are ordered, a successful deletion collapses both positions onto the
		// earlier end.
		if (buffer.deleteRange(x1, y1 + 1, x2, y2 + 1)) {
			applyScreenLocation(x1, y1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Double-click selects the word under the pointer by searching backward and forward from the
	 * clicked column.
	 */
	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		boolean intercept = super.onMouseClicked(ui, event);
		// Mouse LEFT VK is 1
		if (event.getButton() == 1) {
			int line = getLineAt(event.getY());
			if (buffer.isValidLine(line)) {
				int offset = getColumnAt(event.getX(), line);

				// Double clicked: search full word.
				if (event.getClickCount() >= 2) {
					moveToWordBoundary(tempCaret, line, offset, -1, false);
					moveToWordBoundary(tempSelection, line, offset + 1, 1, false);
					setSelectionRange(tempCaret.x, tempCaret.y, tempSelection.x, tempSelection.y);
					intercept = true;
				} else if (!event.isShiftDown()) {
					// A single click only places the caret when no press was recorded; otherwise
					// onMousePressed already placed it. The drag state is cleared afterward in
					// every case.
					if (dragStartX == -1) {
						applyScreenLocation(line, offset);
						intercept = true;
					}
				}
			}
		}
		dragStartX = -1;
		return intercept;
	}

	@Override
	protected void onMouseExited(UI ui, MouseEvent event) {
		super.onMouseExited(ui, event);
		dragStartX = -1;
	}

	/**
	 * Records the press x to start a drag and places the caret, or extends the selection with
	 * Shift.
	 */
	@Override
	protected boolean onMousePressed(UI ui, MouseEvent event) {
		boolean intercept = super.onMousePressed(ui, event);
		// Mouse LEFT VK is 1
		if (event.getButton() == 1) {
			dragStartX = event.getX();

			int line = getLineAt(event.getY());
			if (buffer.isValidLine(line)) {
				int offset = getColumnAt(event.getX(), line);

				if (event.isShiftDown()) {
					extendSelection(line, offset);
				} else {
					applyScreenLocation(line, offset);
				}
				intercept = true;
			}
		}
		return intercept;
	}

	@Override
	protected boolean onMouseReleased(UI ui, MouseEvent event) {
		boolean intercept = super.onMouseReleased(ui, event);
		// Mouse LEFT VK is 1
		if ((event.getButton() == 1) && dragStartX != -1) {
			dragStartX = -1;
			intercept = true;
		}
		return intercept;
	}

	@Override
	protected boolean onMouseDragged(UI ui, MouseEvent event) {
		boolean intercept = super.onMouseDragged(ui, event);
		if (dragStartX != -1) {
			int lineIndex;
			if (!buffer.wrapLines) {
				extendSelection(0, getColumnAt(event.getX(), 0));
				intercept = true;
			} else if (buffer.isValidLine(lineIndex = getLineAt(event.getY()))) {
				extendSelection(lineIndex, getColumnAt(event.getX(), lineIndex));
				intercept = true;
			}
		}
		return intercept;
	}

	private final int getLineAt(int mouseY) {
		if (lastFont == null) {
			return -1;
		}
		int lineIndex;
		if ((lineIndex = getLineIndexAtY(mouseY - this.getTextY())) < 0) {
			lineIndex = 0;
		}
		return lineIndex;
	}

	/**
	 * Converts a mouse x to a column by removing the widget's left edge and prepender width and
	 * adding the scroll. It rounds what font.trim returns for that line and pixel offset and
	 * subtracts one, matching the caret convention where -1 is the line start.
	 */
	private final int getColumnAt(int mouseX, int lineIndex) {
		final IFont font;
		if ((font = this.lastFont) == null) {
			return -1;
		}

		final int fontSize = getFontSizeForRender(font);
		int pixel = MathFunc.max(mouseX - this.updateLocation() + this.scrollOffset - this.prependerWidth, 0);
		return Math.round(font.trim(buffer.getLine(lineIndex), fontSize, pixel)) - 1;
	}

	private final int getLineY(int lineIndex) {
		final IFont font;
		if ((font = this.lastFont) == null) {
			return 0;
		}

		float height = font.getLineHeight(getFontSizeForRender(font));
		return Math.round((buffer.lines.size() - 1 - lineIndex) * height);
	}

	/**
	 * Inverse of getLineY, floored at 0; with 3 lines, height 20 and y = 25, it returns 2 - 1 = 1.
	 */
	private final int getLineIndexAtY(int y) {
		final IFont font;
		if ((font = this.lastFont) == null) {
			return 0;
		}

		float height = font.getLineHeight(getFontSizeForRender(font));
		return MathFunc.max((buffer.lines.size() - 1) - (int) (y / height), 0);
	}

	/**
	 * -1 means this field offers no horizontal scroll step.
	 */
	@Override
	public final int getStepForHorizontalScrolling() {
		return -1;
	}

	/**
	 * Vertical scrolling steps by one rounded line height, or -1 without a font.
	 */
	@Override
	public final int getStepForVerticalScrolling() {
		final IFont font;
		if ((font = this.lastFont) != null) {
			return Math.round(font.getLineHeight(this.getFontSizeForRender(font)));
		}
		return -1;
	}

	/**
	 * Sets a default displayed text if current text is empty.
	 */
	public final void setDefaultText(String defaultText) {
		setDefaultDisplay(defaultText);
	}

	/**
	 * Sets an optional object shown when the text is empty.
	 */
	public final void setDefaultDisplay(Object defaultDisplay) {
		this.defaultDisplay = defaultDisplay;
		updateLayout();
	}

	/**
	 * Set a new text content.
	 */
	public final void setText(String text) {
		// Null is treated as empty. Unchanged text returns early; otherwise the text is cut to a
		// positive maxLength, lowercased if required, and reloaded into a fresh single-line
		// buffer.
		if (text == null) {
			text = "";
		}
		if (!getText().equals(text)) {
			if (maxLength > 0) {
				text = text.substring(0, MathFunc.min(text.length(), maxLength));
			}
			if (buffer.lowerCase) {
				text = text.toLowerCase();
			}
			buffer.lines.clear();
			buffer.lines.add(new StringBuilder());
			buffer.insertText(0, 0, text);
			// Passing the line count, one past the last line, relies on clamping to put the caret
			// at the end of the last line.
			applyScreenLocation(buffer.lines.size(), buffer.getLineLength(buffer.lines.size() - 1) - 1);
			scrollOffset = 0;
			// Programmatic text changes fire the change event immediately, even when delayEvents
			// is set.
			invalidateSize();
		}
	}

	/**
	 * Returns current text content.
	 */
	public final String getText() {
		return buffer.toString();
	}

	/**
	 * On a parse failure the text is replaced with the default's string form and the default is
	 * returned; the three variants differ only in number type.
	 */
	public final float getTextAsFloatOrSet(float defaultValue) {
		try {
			return ParserUtils.parseFloat(getText());
		} catch (Throwable t) {
			setText(Float.toString(defaultValue));
		}
		return defaultValue;
	}

	public final double getTextAsDoubleOrSet(double defaultValue) {
		try {
			return ParserUtils.parseDouble(getText());
		} catch (Throwable t) {
			setText(Double.toString(defaultValue));
		}
		return defaultValue;
	}

	public final int getTextAsIntOrSet(int defaultValue) {
		try {
			return ParserUtils.parseInt(getText());
		} catch (Throwable t) {
			setText(Integer.toString(defaultValue));
		}
		return defaultValue;
	}

	/**
	 * @return the full display including prepender and appender.
	 */
	public final String getFullText() {
		String text = getText();
		if (!buffer.wrapLines) {
			if (this.prepender != null) {
				text = prepender + text;
			}
			if (this.appender != null) {
				text = text + appender;
			}
		}
		return text;
	}

	/**
	 * Sets a text before the real text content.
	 */
	public void setPrepender(String prepender) {
		// An empty string is stored as null so that it takes no width and is not drawn.
		if ((prepender != null) && (prepender.length() == 0)) {
			prepender = null;
		}
		this.prepender = prepender;
		updateLayout();
	}

	/**
	 * Sets a text after the real text content.
	 */
	public void setAppender(String appender) {
		if ((appender != null) && (appender.length() == 0)) {
			appender = null;
		}
		this.appender = appender;
	}

	/**
	 * Sets the max length for the text content.<br>
	 * A negative value means no limit.
	 */
	public final void setMaxLength(int maxLength) {
		if (this.maxLength != maxLength) {
			this.maxLength = maxLength;
			int totalLength = buffer.getTotalLength();
			// Only positive limits truncate existing text. A limit of zero makes
			// getRemainingLength zero or negative, so typed characters are refused.
			if (maxLength > 0 && totalLength > maxLength) {
				setText(getText().substring(0, maxLength));
			}
		}
	}

	// Returns the number of characters to add to reach max length.
	private final int getRemainingLength() {
		// Integer.MAX_VALUE stands for no limit so the min-based truncation in paste keeps the
		// whole text.
		if (maxLength < 0) {
			return Integer.MAX_VALUE;
		} else {
			return maxLength - buffer.getTotalLength();
		}
	}

	/**
	 * Sets the general color for this TextField's text. White by default.
	 */
	public final void setColor(Color4 color) {
		if (color == null) {
			color = Color4.WHITE;
		}
		this.color = color;
	}

	/**
	 * Sets the color of the selected text. Black by default.
	 */
	public void setColorSelected(Color4 color) {
		if (color == null) {
			color = Color4.BLACK;
		}
		this.colorSelected = color;
	}

	public final void setMultipleLine(boolean multipleLine) {
		buffer.wrapLines = multipleLine;
		if (!multipleLine) {
			StringBuilder sb = buffer.lines.get(0);
			while (buffer.lines.size() > 1) {
				sb.append(' ');
				sb.append(buffer.lines.remove(1));
			}
		}
		setSelectionRange(caret.x, caret.y, selection.x, selection.y);
	}

	public final boolean isMultipleLine() {
		return buffer.wrapLines;
	}

	/**
	 * Lowercases the existing lines when enabled; later typed and set text is lowercased through
	 * the buffer's lowerCase flag.
	 */
	public final void setLowerCase(boolean lowerCase) {
		buffer.lowerCase = lowerCase;
		if (lowerCase) {
			for (int i = 0; i < buffer.lines.size(); i++) {
				StringBuilder sb = buffer.lines.get(i);
				buffer.lines.set(i, new StringBuilder(sb.toString().toLowerCase()));
			}
		}
	}

	public final boolean isLowerCase() {
		return buffer.lowerCase;
	}

	/**
	 * Changing the name sets fontChangeId to 0; setting the same name again leaves it unchanged.
	 */
	public void setFontName(String fontName) {
		if (!Objects.equals(this.fontName, fontName)) {
			this.fontName = fontName;
			this.fontChangeId = 0;
		}
	}

	public final String getFontName() {
		return fontName;
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public TextField() {
		super();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getBorder() {
		return border;
	}

	public void setBorder(int border) {
		this.border = border;
	}

	public String getPrepender() {
		return prepender;
	}

	public String getAppender() {
		return appender;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public Sprite getCaret() {
		return caretSprite;
	}

	public void setCaret(Sprite caret) {
		this.caretSprite = caret;
	}

	public Color4 getColor() {
		return color;
	}

	public Color4 getColorSelected() {
		return colorSelected;
	}

	public Color4 getColorSelectedBack() {
		return colorSelectedBack;
	}

	public void setColorSelectedBack(Color4 colorBack) {
		this.colorSelectedBack = colorBack;
	}

	public Color4 getColorSelectedBackFocus() {
		return colorSelectedBackFocus;
	}

	public void setColorSelectedBackFocus(Color4 colorBackFocus) {
		this.colorSelectedBackFocus = colorBackFocus;
	}

	public Color4 getColorOver() {
		return colorOver;
	}

	public void setColorOver(Color4 colorOver) {
		this.colorOver = colorOver;
	}

	public Color4 getColorFocus() {
		return colorFocus;
	}

	public void setColorFocus(Color4 colorFocus) {
		this.colorFocus = colorFocus;
	}

	/**
	 * If enabled, send this TextField's change events only when typing pauses.
	 */
	public void setDelayEvents(boolean delayEvents) {
		this.delayEvents = delayEvents;
	}

	public boolean isDelayEvents() {
		return delayEvents;
	}

	public boolean isValueAdjusting() {
		return valueAdjusting;
	}
}
