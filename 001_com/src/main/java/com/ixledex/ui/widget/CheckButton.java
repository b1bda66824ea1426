/*
 * A select button that draws a check or uncheck sprite, centered over its background, according to
 * its selection state. For each state a focus variant wins over a hover variant, and a missing
 * variant falls back to the plain sprite. The minimum size is the larger of the check sprite and
 * the fixed, non-scale9 part of the background, counted only along the axes that auto-pack.
 */
package com.ixledex.ui.widget;

import app.engine.RenderScratch;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

public class CheckButton extends SelectButton {

	private Sprite check;
	private Sprite checkFocus;
	private Sprite checkOver;
	private Sprite uncheck;
	private Sprite uncheckFocus;
	private Sprite uncheckOver;

	public CheckButton() {
		setStyle("checkButton-default");
	}

	@Override
	protected boolean isBackgroundOpaque() {
		if (!super.isBackgroundOpaque() && getCurrentCheck() == null) {
			return false;
		}
		return true;
	}

	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		// The check is drawn after super's background and only when foreground rendering is on. A
		// disabled button draws it with the disable fade as alpha instead of 1.
		if (Widget.RENDER_FOREGROUND) {
			Sprite checkSprite = getCurrentCheck();
			if (checkSprite != null) {
				SpriteRenderer sr = ui.getSpriteRenderer();
				int x = getLocationXOnScreen();
				int y = getLocationYOnScreen();
				int w = getWidthOnScreen();
				int h = getHeightOnScreen();
				int cw = checkSprite.getWidth();
				int ch = checkSprite.getHeight();
				// Center the check sprite inside the button.
				RenderScratch scratch = RenderScratch.getInstance();
				scratch.tmpSize3.set(w, h);
				scratch.tmpSize2.set(cw, ch);
				// The offset centers a sprite of size cw by ch inside the w by h box, and the
				// sprite is drawn at its own size rather than stretched.
				Anchor.Center.getCenteringOffset(scratch.tmpVec2, scratch.tmpSize3, scratch.tmpSize2);
				sr.renderSprite(
					(int) (x + scratch.tmpVec2.x), (int) (y + scratch.tmpVec2.y),
					scratch.tmpSize2.width, scratch.tmpSize2.height,
					checkSprite, isEnabledHerited() ? 1f : getDisableFade()
				);
			}
		}
	}

	@Override
	protected void updateMinViewport(Viewport minViewport) {
		int sbw = 0;
		int sbh = 0;
		Sprite sb = getRefBackground();
		if (sb != null) {
			// The scale9 part of the background stretches, so only the rest of it is required. A
			// background 40 wide with a scale9 width of 30 requires 10, and a 16-wide check makes
			// the minimum width 16.
			if (isAutoPackWidth()) {
				sbw = sb.getWidth() - sb.getScale9Width();
			}
			if (isAutoPackHeight()) {
				sbh = sb.getHeight() - sb.getScale9Height();
			}
		}
		int sfw = 0;
		int sfh = 0;
		Sprite sf = getCurrentCheck();
		if (sf != null) {
			if (isAutoPackWidth()) {
				sfw = sf.getWidth();
			}
			if (isAutoPackHeight()) {
				sfh = sf.getHeight();
			}
		}
		// An axis that does not auto-pack gets a minimum of 0.
		minViewport.set(0, 0, MathFunc.max(sfw, sbw), MathFunc.max(sfh, sbh));
	}

	/**
	 * Returns null when the sprite for the current selection state is unset; rendering then draws
	 * no check, and the minimum size falls back to the background.
	 */
	protected Sprite getCurrentCheck() {
		Sprite current;
		if (isSelected()) {
			current = check;
			if (hasFocus() && checkFocus != null) {
				current = checkFocus;
			} else if (isMouseOver() && checkOver != null) {
				current = checkOver;
			}
		} else {
			current = uncheck;
			if (hasFocus() && uncheckFocus != null) {
				current = uncheckFocus;
			} else if (isMouseOver() && uncheckOver != null) {
				current = uncheckOver;
			}
		}
		return current;
	}

	public Sprite getCheck() {
		return check;
	}

	public void setCheck(Sprite check) {
		this.check = check;
	}

	public Sprite getCheckFocus() {
		return checkFocus;
	}

	public void setCheckFocus(Sprite checkFocus) {
		this.checkFocus = checkFocus;
	}

	public Sprite getCheckOver() {
		return checkOver;
	}

	public void setCheckOver(Sprite checkOver) {
		this.checkOver = checkOver;
	}

	public Sprite getUncheck() {
		return uncheck;
	}

	public void setUncheck(Sprite uncheck) {
		this.uncheck = uncheck;
	}

	public Sprite getUncheckFocus() {
		return uncheckFocus;
	}

	public void setUncheckFocus(Sprite uncheckFocus) {
		this.uncheckFocus = uncheckFocus;
	}

	public Sprite getUncheckOver() {
		return uncheckOver;
	}

	public void setUncheckOver(Sprite uncheckOver) {
		this.uncheckOver = uncheckOver;
	}

}
