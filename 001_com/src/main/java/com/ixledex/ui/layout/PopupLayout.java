/*
 * Positions popup widgets on screen, either at a point or next to a reference widget, picking
 * anchors so the popup stays inside the current viewport. popAtPoint moves the point into screen
 * space using the parent's offset, and swaps the anchor away from any border the popup would
 * cross. It then applies an optional inset and stores the location and anchor. popAroundReference
 * first measures the popup; for a scroll pane it uses the contents, the borders, the scroll bars
 * and the max sizes. It then chooses a side and sets the location anchor, the reference anchor and
 * a clamped offset, and finally caps the popup's max size to the room left on screen.
 */
package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.Widget;

public final class PopupLayout {

	public enum Strategy {
		/** Pops the popup under or above the reference, aligned on its left side. */
		UNDER_OR_ABOVE_ON_LEFT,
		/** Same as {@link #UNDER_OR_ABOVE_ON_LEFT} but aligned on the right side. */
		UNDER_OR_ABOVE_ON_RIGHT,
		/** Pops the popup beside the reference, on its right or left side. */
		ON_SIDE;
	}

	private final UI ui;

	public final void popAtPoint(Widget popup, int x, int y, Anchor anchor, Insets offset) {
		popAtPoint(popup, x, y, anchor, offset, ui.getCurrentViewport());
	}

	/**
	 * The overflow tests use x and y shifted by the gap between the viewport origin and the
	 * parent's screen location, but the location stored at the end is the unshifted x and y plus
	 * the inset.
	 */
	public static void popAtPoint(Widget popup, int x, int y, Anchor anchor, Insets offset, Viewport screen) {
		float w = popup.getWidthOnScreen();
		float h = popup.getHeightOnScreen();
		int padX = 0;
		int padY = 0;
		Widget parent = popup.getParent();
		if (parent != null) {
			padX = screen.x - parent.getLocationXOnScreen();
			padY = screen.y - parent.getLocationYOnScreen();
		}
		int ax = x + padX;
		int ay = y + padY;
		// The right test keeps a 10-pixel margin, so with a screen 800 wide, ax 700 and w 120 it
		// gives 830 > 800. The left and top tests check whether extending backwards by the popup
		// size would go below zero.
		boolean overRight  = (ax + w + 10) > screen.width;
		boolean overBottom = (ay + h) > screen.height;
		boolean overLeft   = (ax - w) < 0;
		boolean overTop    = (ay - h) < 0;

		// Pick an anchor that keeps the popup away from the screen borders.
		if (overRight && overBottom) {
			anchor = Anchor.TopRight;
		} else if (overRight && overTop) {
			anchor = Anchor.BotRight;
		} else if (overRight) {
			// When only the right side overflows, the vertical alignment of the caller's anchor is
			// kept; any anchor that is not top-aligned, centered ones included, becomes BotRight.
			if (anchor.isTopAlign()) {
				anchor = Anchor.TopRight;
			} else {
				anchor = Anchor.BotRight;
			}
		} else if (overLeft && overBottom) {
			anchor = Anchor.TopLeft;
		} else if (overLeft && overTop) {
			anchor = Anchor.BotLeft;
		} else if (overLeft) {
			if (anchor.isTopAlign()) {
				anchor = Anchor.TopLeft;
			} else {
				anchor = Anchor.BotLeft;
			}
		} else if (overBottom) {
			if (anchor.isLeftAlign()) {
				anchor = Anchor.TopLeft;
			} else {
				anchor = Anchor.TopRight;
			}
		} else if (overTop) {
			if (anchor.isLeftAlign()) {
				anchor = Anchor.BotLeft;
			} else {
				anchor = Anchor.BotRight;
			}
		}

		// The inset follows the final anchor: right-aligned anchors move x by -left and the others
		// by +right; bottom-aligned anchors add top to y and the others subtract bottom. A null
		// offset leaves the point unchanged.
		if (offset != null) {
			if (anchor.isRightAlign()) {
				x -= offset.left;
			} else {
				x += offset.right;
			}
			if (anchor.isBotAlign()) {
				y += offset.top;
			} else {
				y -= offset.bottom;
			}
		}
		popup.setLocation(x, y);
		popup.setLocationAnchor(anchor);
	}

	public final void popAroundReference(Widget popup, Strategy strategy) {
		Viewport screen = ui.getCurrentViewport();
		Viewport rv = popup.resolveLocationRef().getViewport();
		int x = rv.x;
		int y = rv.y;
		int w = rv.width;
		int h = rv.height;
		int pw = popup.getWidthOnScreen();
		int ph = popup.getHeightOnScreen();
		// A scroll pane is measured from its contents rather than its current size, so the popup
		// can grow or shrink to fit them.
		ScrollPane scrollPopup = (popup instanceof ScrollPane) ? (ScrollPane) popup : null;
		if (scrollPopup != null) {
			pw = scrollPopup.getViewportBorderWidth() + scrollPopup.getContents().getWidthOnScreen();
			// With a positive request height the height is the border plus min(request, contents).
			// If the contents are taller, say 500 against a request of 200, the vertical scroll
			// bar width is added to pw.
			if (scrollPopup.getContentsRequestHeight() > 0) {
				ph = scrollPopup.getViewportBorderHeight() +
					MathFunc.min(scrollPopup.getContentsRequestHeight(),
						scrollPopup.getContents().getHeightOnScreen());
				if (scrollPopup.getContentsRequestHeight() <
						scrollPopup.getContents().getHeightOnScreen())
				{
					pw += scrollPopup.getVerticalScroll().getWidthOnScreen();
				}
			} else {
				ph = scrollPopup.getViewportBorderHeight() + scrollPopup.getContents().getHeightOnScreen();
			}
			if (scrollPopup.getMaxWidth() > 0) {
				pw = MathFunc.min(pw, scrollPopup.getMaxWidth());
			}
			if (scrollPopup.getMaxHeight() > 0) {
				ph = MathFunc.min(ph, scrollPopup.getMaxHeight());
			}
		}
		// Both values are the room left after placing the popup; a negative spaceTop means ph does
		// not fit in the y pixels before the reference.
		int spaceTop = y - ph;
		int spaceBot = screen.height - (y + h + ph);
		if (strategy == Strategy.UNDER_OR_ABOVE_ON_LEFT || strategy == Strategy.UNDER_OR_ABOVE_ON_RIGHT) {
			Anchor anchor;
			// The flipped placement pins the popup's bottom anchor to the reference's top anchor.
			// It is used only when the popup does not fit before the reference and the other side
			// has more room.
			boolean flip = (spaceTop < 0) && (spaceBot > spaceTop);
			int vbw = 0;
			// Reserve room for the vertical scroll bar.
			if (scrollPopup != null) {
				if (flip) {
					// The vertical scroll bar width is reserved only when the chosen side is too
					// short for ph, since the popup will then be capped and scroll.
					if (y + h + ph > screen.height) {
						vbw = scrollPopup.getVerticalScroll().getWidthOnScreen();
					}
				} else {
					if (ph > y) {
						vbw = scrollPopup.getVerticalScroll().getWidthOnScreen();
					}
				}
			}
			pw += vbw;
			int posX;
			int posY = 0;
			if (strategy == Strategy.UNDER_OR_ABOVE_ON_LEFT) {
				if (flip) {
					anchor = Anchor.BotLeft;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.TopLeft);
				} else {
					anchor = Anchor.TopLeft;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.BotLeft);
				}
				// posX pulls the popup back when it would pass the right edge, never by more than
				// x. With screen width 800, x 700 and pw 200 it gives -100, which lies inside
				// [-700, 0].
				int min = -MathFunc.max(x, 0);
				int max = 0;
				posX = screen.width - (x + pw);
				posX = MathFunc.clamp(posX, min, max);
			} else {
				if (flip) {
					anchor = Anchor.BotRight;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.TopRight);
				} else {
					anchor = Anchor.TopRight;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.BotRight);
				}
				int min = 0;
				int max = MathFunc.max(screen.width - (x + w), 0);
				// With x 10, w 50 and pw 200 this gives 140, which is inside [0, 740] for a screen
				// 800 wide.
				posX = -(x + w - pw);
				posX = MathFunc.clamp(posX, min, max);
			}
			popup.setLocation(posX, posY);
		}
		else if (strategy == Strategy.ON_SIDE) {
			Anchor anchor;
			int spaceRight = screen.width - (x + w + pw);
			// The popup goes to the left side only when it does not fit on the right and x - pw is
			// larger than the room on the right.
			boolean flipH = (spaceRight < 0) && ((x - pw) > spaceRight);
			boolean flipV = (spaceTop < 0) && (spaceBot > spaceTop);
			// The horizontal scroll bar height is added when the chosen side is narrower than pw.
			if (scrollPopup != null) {
				if (flipH) {
					if (pw > x) {
						ph += scrollPopup.getHorizontalScroll().getHeightOnScreen();
					}
				} else {
					// Reserve room for the horizontal scroll bar.
					if ((x + w + pw) > screen.width) {
						ph += scrollPopup.getHorizontalScroll().getHeightOnScreen();
					}
				}
			}
			int posX = 0;
			int posY;
			if (flipV) {
				if (flipH) {
					anchor = Anchor.BotRight;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.BotLeft);
				} else {
					anchor = Anchor.BotLeft;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.BotRight);
				}
				int min = -MathFunc.max(y, 0);
				int max = 0;
				// As in the vertical case, posY is clamped to [-max(y,0), 0], and posX stays 0.
				posY = screen.height - (y + ph);
				posY = MathFunc.clamp(posY, min, max);
			} else {
				if (flipH) {
					anchor = Anchor.TopRight;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.TopLeft);
				} else {
					anchor = Anchor.TopLeft;
					popup.setLocationAnchor(anchor);
					popup.setLocationRefAnchor(Anchor.TopRight);
				}
				int min = 0;
				int max = MathFunc.max(screen.height - (y + h), 0);
				posY = -((y + h) - ph);
				posY = MathFunc.clamp(posY, min, max);
			}
			popup.setLocation(posX, posY);
		} else {
			// A null strategy ends here, leaving the location, the anchors and the max size
			// untouched.
			return;
		}

		// Limit the max size to the space left on screen.
		Anchor anchor = popup.getLocationAnchor();
		// A null anchor is treated as BotLeft for the size limits.
		if (anchor == null) {
			anchor = Anchor.BotLeft;
		}
		Viewport sv = ui.getCurrentViewport();
		Viewport pv = popup.getViewport();
		int maxWidth;
		// Left-aligned popups may reach the right edge, and right-aligned ones the left edge. A
		// centered popup gets twice its center's distance to the nearer edge, so a center at 300
		// on an 800-wide screen gives 600.
		if (anchor.isLeftAlign()) {
			maxWidth = sv.width - pv.x;
		} else if (anchor.isRightAlign()) {
			maxWidth = pv.x + pv.width;
		} else {
			int center = pv.x + (pv.width / 2);
			maxWidth = 2 * MathFunc.min(center, sv.width - center);
		}
		int maxHeight;
		// The height limit uses the same rule on the vertical axis: bottom-aligned measures from
		// pv.y to the screen height, and top-aligned from 0 to pv.y + pv.height.
		if (anchor.isBotAlign()) {
			maxHeight = sv.height - pv.y;
		} else if (anchor.isTopAlign()) {
			maxHeight = pv.y + pv.height;
		} else {
			int center = pv.y + (pv.height / 2);
			maxHeight = 2 * MathFunc.min(center, sv.height - center);
		}
		popup.setMaxSize(maxWidth, maxHeight);
	}

	/**
	 * The UI supplies the current viewport to the instance methods.
	 */
	public PopupLayout(UI ui) {
		this.ui = ui;
	}

}
