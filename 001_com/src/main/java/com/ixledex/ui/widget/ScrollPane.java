/*
 * A panel built on a GridLayout with three children: an internal container that holds a single
 * contents widget, a vertical scrollbar beside it and a horizontal scrollbar in the container's
 * column. Each update of a visible pane refreshes the container's minimum size, lets the panel
 * update, then sizes the pane from its contents and passes the contents size and the visible size
 * to the scrollbars. It then places the contents from the scrollbar percentages and the contents
 * anchor. While the dirty flag is set, it also resizes the contents and decides which scrollbars
 * are shown. ensureVisible moves the scrollbars at once, while ensureRangeVisible stores a
 * vertical range that the next visible update scrolls to.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.ILayout;

/**
 * A panel showing its contents inside an internal container, with a horizontal and a vertical scrollbar that become visible when
 * the contents exceed the visible area.
 *
 */
public class ScrollPane extends Panel
{
	/** Holds the contents added to this widget. */
	private Widget contents;
	
	/** Internal container holding the contents. */
	private final ScrollPaneContainer container;
	
	/** Scrollbars used internally for panning */
	private final ScrollBar verticalScroll, horizontalScroll;
	
	/** Whether the container minimal size and the scrollbar visibility have to be recomputed. */
	protected boolean dirty;
	
	/** Make sure this coordinate is visible after the next layout. */
	protected int ensureRangeFrom, ensureRangeTo;
	
	/**
	 * Space reserved for each bar, set by updateContainerMinSize: 0 when that bar is disabled, its
	 * minimum size when it is visible and still a child of the pane, and otherwise the last value
	 * kept.
	 */
	private int verticalScrollWidth, horizontalScrollHeight;
	
	/**
	 * Last minimum size given to the container; updateContainerMinSize compares new values with
	 * these, so the container gets a minSync only when either dimension changes.
	 */
	protected int containerMinW, containerMinH;
	
	public ScrollPane()
	{
		container = new ScrollPaneContainer(this);
		
		{
			// The container takes cell (0,0), fills it and has weight 1 on both axes.
			final Constraint c = container.getConstraint();
			c.gridX = 0;
			c.gridY = 0;
			c.fillWidth = true;
			c.fillHeight = true;
			c.weightX = 1f;
			c.weightY = 1f;
		}
		
		horizontalScroll = new ScrollBar();
		horizontalScroll.setOrientation(Orientation.horizontal);
		horizontalScroll.setInsets(0, 0, 0, 0);
		
		{
			// The horizontal bar shares the container's column and stretches with it horizontally
			// (weightX 1).
			final Constraint c = horizontalScroll.getConstraint();
			c.gridX = 0;
			c.gridY = -1;
			c.fillWidth = true;
			c.fillHeight = true;
			c.weightX = 1f;
		}
		
		verticalScroll = new ScrollBar();
		verticalScroll.setOrientation(Orientation.vertical);
		verticalScroll.setInsets(0, 0, 0, 0);
		
		{
			// The vertical bar sits in column 1 beside the container and stretches vertically
			// (weightY 1).
			final Constraint c = verticalScroll.getConstraint();
			c.gridX = 1;
			c.gridY = 0;
			c.fillWidth = true;
			c.fillHeight = true;
			c.weightY = 1f;
		}
		
		setInsets(0, 0, 0, 0);
		
		// The super calls are needed here: this class's setLayout throws and its add replaces the
		// contents, so neither could build the grid.
		super.setLayout(new GridLayout());
		super.add(container);
		super.add(verticalScroll);
		super.add(horizontalScroll);
		
		setContents(null);
		
		// Set so the first visible update computes the container minimum and the scrollbar
		// visibility.
		dirty = true;
	}
	
	@Override
	public void update(UI ui, long tick)
	{
		// only update if visible
		if (!isVisibleHerited())
		{
			return;
		}
		
		// Refreshing before super.update lets the layout use current minimums; it runs again in
		// the dirty block below, after the layout and the pane resize.
		if (dirty)
			updateContainerMinSize(ui);
		
		super.update(ui, tick);
		
		if (contents != null)
		{
			// size the pane from its contents where the contents fill it
			{
				final Constraint c = contents.getConstraint();
				
				int w = -1;
				// The width is computed only when the contents fill the width and horizontal
				// scrolling is off or auto-pack is on; otherwise it stays -1. Example: contents
				// minimum 200, visible vertical bar 12, border 4 gives 216, capped to 150 when
				// maxWidth is 150.
				if (c.fillWidth && (!isHorizontalScrollEnabled() || isAutoPackWidth()))
				{
					int contentsMinW = contents.getMinWidthWidget();
					// contains() is false once hideVerticalScroll has removed the bar, so a
					// removed bar adds no width.
					if (isVerticalScrollVisible() && contains(verticalScroll))
						contentsMinW += verticalScroll.getWidthOnScreen();
					w = contentsMinW + getViewportBorderWidth();
					final int maxWidth = getMaxWidth();
					if (maxWidth > 0 && maxWidth < w)
						w = maxWidth;
				}
				
				int h = -1;
				if (c.fillHeight && (!isVerticalScrollEnabled() || isAutoPackHeight()))
				{
					int contentsMinH = contents.getMinHeightWidget();
					if (isHorizontalScrollVisible() && contains(horizontalScroll))
						contentsMinH += horizontalScroll.getHeightOnScreen();
					h = contentsMinH + getViewportBorderHeight();
					final int maxHeight = getMaxHeight();
					if (maxHeight > 0 && maxHeight < h)
						h = maxHeight;
				}
				
				setSize(w, h);
			}
			
			// sync content position with scrollbars change
			{
				final Viewport vp0 = container.getViewportInternal();
				final Viewport vp1 = contents.getViewport();
				
				// Each shown bar gets the full contents size as its maximum and the container's
				// visible size as its visible portion.
				if (horizontalScroll.isVisibleHerited())
				{
					horizontalScroll.setMaxValue(vp1.width);
					horizontalScroll.setVisiblePortion(vp0.width);
				}
				
				if (verticalScroll.isVisibleHerited())
				{
					verticalScroll.setMaxValue(vp1.height);
					verticalScroll.setVisiblePortion(vp0.height);
				}
			}
			
			final Anchor anchor = contents.getLocationAnchor();
			
			// With right-aligned contents the horizontal bar runs in reverse, and with top-aligned
			// contents the vertical bar does.
			final boolean invertHorizontal = anchor.isRightAlign();
			final boolean invertVertical = anchor.isTopAlign();
			
			horizontalScroll.setOrientation(invertHorizontal ? Orientation.horizontalLeft : Orientation.horizontal);
			verticalScroll.setOrientation(invertVertical ? Orientation.verticalDown : Orientation.vertical);
			
			// set position of contents
			{
				final Viewport vp0 = container.getViewportInternal();
				final Viewport vp1 = contents.getViewport();
				
				final boolean horizontalVisible = isHorizontalScrollVisible();
				final boolean verticalVisible = isVerticalScrollVisible();
				
				// Position is (align * percent - bias) * (visible - contents). Example: visible
				// 100 and contents 300 give -200; at percent 0.25 a left anchor gives x = -50, a
				// right anchor (align -1) gives 50, a centred anchor (bias 0.5) gives 50.
				float alignHorizontal = 1f;
				float xbias = 0f;
				switch (anchor)
				{
					// Any anchor not named in this switch falls through to the left case: align 1
					// and bias 0.
					default:
					
					case TopLeft:
					case Left:
						break;
					case TopRight:
					case Right:
					case BotRight:
						alignHorizontal = -1f;
						break;
					case TopCenter:
					case Center:
					case BotCenter:
						xbias = 0.5f;
						break;
				}
				
				float alignVertical = 1f;
				float ybias = 0f;
				// Top anchors reverse the vertical direction, middle anchors get a 0.5 bias, and
				// all others keep align 1 with no bias.
				switch (anchor)
				{
					case TopRight:
					case TopCenter:
					case TopLeft:
						alignVertical = -1f;
						break;
					case Right:
					case Center:
					case Left:
						ybias = 0.5f;
						break;
					default:
						break;
				}
				
				int x = 0, y = 0;
				// A hidden bar leaves that coordinate at 0.
				if (horizontalVisible)
					x = (int) ((alignHorizontal * horizontalScroll.getPercent() - xbias) * (vp0.width - vp1.width));
				if (verticalVisible)
					y = (int) ((alignVertical * verticalScroll.getPercent() - ybias) * (vp0.height - vp1.height));
				
				// The move and the discardState notification happen only when the location
				// actually changes.
				if (contents.getLocationX() != x || contents.getLocationY() != y)
				{
					contents.setLocation(x, y);
					contents.dispatchNotifyEvent(NotifyEvent.discardState);
				}
			}
			
			// sync scrollbar value with scrollable elements
			{
				// Step sizes come from IScrollable contents; a value of 0 or less keeps the bar's
				// current step.
				final Widget contents = getContents();
				if (contents instanceof IScrollable)
				{
					final IScrollable scrollable = ((IScrollable) contents);
					
					final int vsteps = scrollable.getStepForVerticalScrolling();
					final int hsteps = scrollable.getStepForHorizontalScrolling();
					
					if (vsteps > 0)
						setVerticalScrollStep(vsteps);
					if (hsteps > 0)
						setHorizontalScrollStep(hsteps);
				}
			}
		}
		
		if (dirty)
		{
			// The flag is cleared first; the rest of this block recomputes the minimum, the
			// contents size and the scrollbar visibility.
			dirty = false;
			
			updateContainerMinSize(ui);
			
			// adjust container size if needed
			if (contents != null)
			{
				final Constraint contentsConstraint = contents.getConstraint();
				
				final boolean inW = contentsConstraint.fillWidth;
				final boolean inH = contentsConstraint.fillHeight;
				
				if (inW || inH)
				{
					final Viewport vpi = container.getViewportInternal();
					
					final int contentsMinW = contents.getMinWidth();
					final int contentsMinH = contents.getMinHeight();
					
					int w = -1;
					int h = -1;
					
					// Filled contents are stretched to at least the visible area. Example:
					// viewport 100 with contents minimum 300 gives 300, and with minimum 80 gives
					// 100.
					if (inW)
						w = MathFunc.max(vpi.width, contentsMinW);
					if (inH)
						h = MathFunc.max(vpi.height, contentsMinH);
					
					contents.setSize(w, h);
				}
			}
			
			// compute scrollbar width and/or height
			{
				boolean horizontalScrollVisible = false;
				boolean verticalScrollVisible = false;
				
				if (contents != null)
				{
					final Constraint c = contents.getConstraint();
					// On a filled axis the contents' minimum size is used; on other axes their
					// current on-screen size is used.
					final int contentsMinW = c.fillWidth ? contents.getMinWidthWidget() : contents.getWidthOnScreen();
					final int contentsMinH = c.fillHeight ? contents.getMinHeightWidget() : contents.getHeightOnScreen();
					
					int width = MathFunc.max(getWidthOnScreen(), this.getMaxWidth());
					int height = MathFunc.max(getHeightOnScreen(), this.getMaxHeight());
					
					// A positive requested height caps the available height at that request plus
					// the reserved horizontal bar height.
					if (getContentsRequestHeight() > 0)
					{
						height = MathFunc.min(height, getContentsRequestHeight() + horizontalScrollHeight);
					}
					
					// First pass: a bar is needed when the contents exceed the available size on
					// its axis.
					horizontalScrollVisible = this.isHorizontalScrollEnabled() && contentsMinW > width;
					verticalScrollVisible = this.isVerticalScrollEnabled() && contentsMinH > height;
					
					// enabled but not needed so far
					boolean horizontalScrollDisabled = !horizontalScrollVisible && this.isHorizontalScrollEnabled();
					boolean verticalScrollDisabled = !verticalScrollVisible && this.isVerticalScrollEnabled();
					
					// If one bar is enabled but not needed while the other is shown or disabled,
					// test again after removing the other bar's reserved space. Example: contents
					// 190 wide, width 200 and vertical bar 12: 190 > 188, so the horizontal bar is
					// shown.
					if (horizontalScrollDisabled && !verticalScrollDisabled)
					{
						if (this.isVerticalScrollEnabled())
							width -= verticalScrollWidth;
						horizontalScrollVisible = contentsMinW > width;
					}
					if (verticalScrollDisabled && !horizontalScrollDisabled)
					{
						if (this.isHorizontalScrollEnabled())
							height -= horizontalScrollHeight;
						verticalScrollVisible = contentsMinH > height;
					}
				}
				horizontalScroll.setVisible(horizontalScrollVisible);
				verticalScroll.setVisible(verticalScrollVisible);
			}
		}
		
		// process ensure visible
		if (ensureRangeFrom != -1)
		{
			int x1 = ensureRangeFrom;
			int x2 = ensureRangeTo;
			ensureRangeFrom = -1;
			ensureRangeTo = -1;
			
			final int scrollY = (int) verticalScroll.getValue();
			final int height = verticalScroll.getVisiblePortion();
			
			final int top = scrollY;
			final int bottom = scrollY + height;
			
			// This can only scroll to fit either the top or bottom, not both.
			if (x1 < top || x2 > bottom)
			{
				final int diff1 = x1 - top;
				final int diff2 = x2 - bottom;
				
				if (MathFunc.abs(diff1) < MathFunc.abs(diff2))
					verticalScroll.setValue(top + diff1);
				else
					verticalScroll.setValue(top + diff2);
			}
		}
	}
	
	private final void updateContainerMinSize(UI ui)
	{
		final boolean scrollEnabledV = isVerticalScrollEnabled();
		final boolean scrollEnabledH = isHorizontalScrollEnabled();
		
		final boolean scrollVisibleV = isVerticalScrollVisible() && contains(verticalScroll);
		final boolean scrollVisibleH = isHorizontalScrollVisible() && contains(horizontalScroll);
		
		// When a bar is enabled but not shown, or has been removed, its last reserved size is
		// kept.
		if (!scrollEnabledH)
			horizontalScrollHeight = 0;
		else if (scrollVisibleH)
			horizontalScrollHeight = horizontalScroll.getMinHeightWidget();
		
		if (!scrollEnabledV)
			verticalScrollWidth = 0;
		else if (scrollVisibleV)
			verticalScrollWidth = verticalScroll.getMinWidthWidget();
		
		int containerMinW = 0, containerMinH = 0;
		
		if (contents != null)
		{
			final int contentsPrefW = contents.getWidthOnScreen();
			final int contentsPrefH = contents.getHeightOnScreen();
			
			// The minimum starts at the reserved bar sizes; for an enabled bar that is not shown,
			// both values are capped by the contents' on-screen size.
			containerMinW = verticalScrollWidth;
			containerMinH = horizontalScrollHeight;
			
			if (scrollEnabledH && !scrollVisibleH)
			{
				containerMinW = MathFunc.min(containerMinW, contentsPrefW);
				containerMinH = MathFunc.min(containerMinH, contentsPrefH);
			}
			if (scrollEnabledV && !scrollVisibleV)
			{
				containerMinW = MathFunc.min(containerMinW, contentsPrefW);
				containerMinH = MathFunc.min(containerMinH, contentsPrefH);
			}
			
			final Constraint c = contents.getConstraint();
			
			// On an axis with scrolling off, filled contents raise the minimum to their layout
			// minimum, since the contents cannot be panned there.
			if (!isHorizontalScrollEnabled())
				containerMinW = c.fillWidth ? MathFunc.max(contents.getMinWidthLayout(), containerMinW) : containerMinW;
			if (!isVerticalScrollEnabled())
				containerMinH = c.fillHeight ? MathFunc.max(contents.getMinHeightLayout(), containerMinH) : containerMinH;
		}
		
		if (containerMinW != this.containerMinW || containerMinH != this.containerMinH)
		{
			this.containerMinW = containerMinW;
			this.containerMinH = containerMinH;
			container.notifyEvent(ui, NotifyEvent.minSync);
		}
	}
	
	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event)
	{
		// The panel handles the key first; while either bar has focus, only that result is
		// returned.
		boolean captured = super.onKeyPressed(ui, event);
		if (horizontalScroll.hasFocus() || verticalScroll.hasFocus())
		{
			return captured;
		}
		
		switch (event.getKeyCode())
		{
			// Left and right go to the horizontal bar, and the remaining keys go to the vertical
			// bar, each only when that bar is rendering and enabled; the results are ORed into
			// captured.
			case 37: // left
			case 39: // right
			{
				if (horizontalScroll.isRenderingAndEnabled())
				{
					captured |= horizontalScroll.onKeyPressed(ui, event);
				}
				
				break;
			}
			
			case 38: // up
			case 40: // down
			case 34: // page down
			case 33: // page up
			{
				if (verticalScroll.isRenderingAndEnabled())
				{
					captured |= verticalScroll.onKeyPressed(ui, event);
				}
				
				break;
			}
		}
		
		return captured;
	}
	
	/**
	 * ensure the specified {@link Widget} is visible on the {@link ScrollPane} by adjusting the scrollbar values.
	 */
	public final void ensureVisible(Widget widget)
	{
		if (contents == null || widget == null)
			return;
		
		// The visible span starts at the container's internal viewport origin and spans each bar's
		// visible portion.
		final Viewport vpi = container.getViewportInternal();
		
		final int visibleSizeX = horizontalScroll.getVisiblePortion();
		final int visibleSizeY = verticalScroll.getVisiblePortion();
		
		final int scrollX1 = vpi.x;
		final int scrollX2 = vpi.x + visibleSizeX;
		
		final int scrollY1 = vpi.y;
		final int scrollY2 = vpi.y + visibleSizeY;
		
		final Viewport vp = widget.getViewport();
		
		final int widgetX1 = vp.x;
		final int widgetX2 = vp.x + vp.width;
		final int widgetY1 = vp.y;
		final int widgetY2 = vp.y + vp.height;
		
		// A positive leftDelta scrolls back so the widget's start is visible. Otherwise the view
		// scrolls forward by the overflow, but never past the widget's start. Example: view 0..100
		// and widget 150..230 give min(130, 150) = 130; widget 90..400 gives 90, which aligns its
		// start.
		int leftDelta = scrollX1 - widgetX1;
		int rightDelta = widgetX2 - scrollX2;
		int delta = MathFunc.min(rightDelta, -leftDelta);
		// A reversed bar flips the sign of the change.
		int dir = horizontalScroll.getOrientation() == Orientation.horizontalLeft ? -1 : 1;
		if (leftDelta > 0)
		{
			horizontalScroll.setValue(horizontalScroll.getValue() - leftDelta * dir);
		}
		else if (delta > 0)
		{
			horizontalScroll.setValue(horizontalScroll.getValue() + delta * dir);
		}
		
		leftDelta = scrollY1 - widgetY1;
		rightDelta = widgetY2 - scrollY2;
		delta = MathFunc.min(rightDelta, -leftDelta);
		// The vertical axis follows the same rules, reversed for verticalDown.
		dir = verticalScroll.getOrientation() == Orientation.verticalDown ? -1 : 1;
		if (leftDelta > 0)
		{
			verticalScroll.setValue(verticalScroll.getValue() - leftDelta * dir);
		}
		else if (delta > 0)
		{
			verticalScroll.setValue(verticalScroll.getValue() + delta * dir);
		}
	}
	
	/** After next layout, make sure the y range is visible. */
	protected final void ensureRangeVisible(int x1, int x2)
	{
		// Stored only; the update method compares the range with the vertical bar's value and
		// visible portion.
		this.ensureRangeFrom = x1;
		this.ensureRangeTo = x2;
	}
	
	/**
	 * @return {@link Viewport} of the visible area of the {@link ScrollPane}.
	 */
	public final Viewport getViewportVisible()
	{
		return container.getViewportInternal();
	}
	
	protected void onViewportVisibleChanged()
	{
		// child class defined
	}
	
	@Override
	public boolean add(Widget widget)
	{
		// Adding replaces the single contents widget and returns true in every case.
		setContents(widget);
		return true;
	}
	
	public final void setContents(Widget contents)
	{
		// The old contents leave the container before the new ones are stored; passing null just
		// empties it.
		if (this.contents != null)
		{
			container.remove(this.contents);
		}
		
		this.contents = contents;
		
		if (contents != null)
		{
			container.add(contents);
		}
	}
	
	protected final ScrollPaneContainer getContainter()
	{
		return container;
	}
	
	public int getContentsRequestHeight()
	{
		// The container's requested height; a positive value caps the height used to decide
		// scrollbar visibility.
		return container.requestedHeight;
	}
	
	public final void setVerticalScrollPercent(float value)
	{
		verticalScroll.setPercent(value);
	}
	
	public final float getVerticalScrollPercent()
	{
		return verticalScroll.getPercent();
	}
	
	public final void setHorizontalScrollPercent(float value)
	{
		horizontalScroll.setPercent(value);
	}
	
	public final float getHorizontalScrollPercent()
	{
		return horizontalScroll.getPercent();
	}
	
	public final void setVerticalScrollStep(int verticalSteps)
	{
		verticalScroll.setStep(verticalSteps);
	}
	
	public final float getVerticalScrollStep()
	{
		return verticalScroll.getStep();
	}
	
	public final void setHorizontalScrollStep(int horizontalSteps)
	{
		horizontalScroll.setStep(horizontalSteps);
	}
	
	public final float getHorizontalScrollStep()
	{
		return horizontalScroll.getStep();
	}
	
	public final void setVerticalScrollEnabled(boolean verticalScrollEnabled)
	{
		// Only a real change marks the pane dirty, so the next visible update decides bar
		// visibility again.
		if (verticalScroll.isEnabled() != verticalScrollEnabled)
		{
			verticalScroll.setEnabled(verticalScrollEnabled);
			dirty = true;
		}
	}
	
	public final boolean isVerticalScrollEnabled()
	{
		return verticalScroll.isEnabled();
	}
	
	public final boolean isVerticalScrollVisible()
	{
		return verticalScroll.isVisible();
	}
	
	public final void setHorizontalScrollEnabled(boolean horizontalScrollEnabled)
	{
		if (horizontalScroll.isEnabled() != horizontalScrollEnabled)
		{
			horizontalScroll.setEnabled(horizontalScrollEnabled);
			dirty = true;
		}
	}
	
	public final boolean isHorizontalScrollEnabled()
	{
		return horizontalScroll.isEnabled();
	}
	
	public final boolean isHorizontalScrollVisible()
	{
		return horizontalScroll.isVisible();
	}
	
	/**
	 * Opposed to disabling the scrollbar which still leaves space for computation, hiding the scrollbar totally gives more space to the
	 * content.
	 */
	public final void hideVerticalScroll()
	{
		// Once removed, contains() is false: the bar no longer adds to the pane's auto-size, and
		// its reserved size stops being refreshed.
		remove(verticalScroll);
	}
	
	/**
	 * Opposed to disabling the scrollbar which still leaves space for computation, hiding the scrollbar totally gives more space to the
	 * content.
	 */
	public final void hideHorizontalScroll()
	{
		remove(horizontalScroll);
	}
	
	@Override
	public void setLayout(@SuppressWarnings("unused") ILayout layout)
	{
		// The layout is fixed to the GridLayout set in the constructor through super.setLayout.
		throw new IllegalStateException();
	}
	
	public Widget getContents()
	{
		return contents;
	}
	
	public ScrollBar getVerticalScroll()
	{
		return verticalScroll;
	}
	
	public ScrollBar getHorizontalScroll()
	{
		return horizontalScroll;
	}
}
