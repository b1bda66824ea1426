/*
 * Lays out a table's title labels and cell widgets as children of one grid panel, and limits
 * per-frame work to the rows that intersect the table's visible viewport. Moves and resizes set
 * the table's syncRange flag. The next update of a visible grid clears that flag and recomputes
 * firstVisibleRow and lastVisibleRow, which updateChilds and renderGL then use as loop bounds.
 * Children are stored flat: the first columnCount are titles, followed by each row's cells in
 * column order.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;

import java.util.Arrays;

final class TableGrid extends Panel implements IScrollable
{
	private final Table table;
	/**
	 * Clamped to 0..rowCount-1 at each sync; both start at 0, so before the first sync only row 0
	 * and the titles are updated and drawn.
	 */
	private volatile int firstVisibleRow, lastVisibleRow; 					// extreme (without checking visibility) visible row (for culling)
	protected final int rowCount, columnCount;
	/**
	 * Null when the grid was built without row visibility control; every loop then treats all rows
	 * as visible.
	 */
	protected final boolean rowVisible[];
	private boolean columnVisible[];

	public TableGrid(final Table table, final int numRows, final int numColumns, final boolean visibleControlable)
	{
		this.table = table;
		rowCount = numRows;
		columnCount = numColumns;
		rowVisible = (visibleControlable) ? new boolean[numRows] : null;
		columnVisible = new boolean[numColumns];
		if (rowVisible != null) Arrays.fill(rowVisible, true);
		Arrays.fill(columnVisible, true);
		setInsets(0, 0, 0, 0);
		setLayout(new GridLayout());

		final Constraint grc = getConstraint();
		grc.fillWidth = true;
		grc.fillHeight = true;
		grc.anchor = Anchor.TopCenter;
	}

	@Override
	protected final void notifyEvent(final UI ui, final NotifyEvent notify)
	{
		super.notifyEvent(ui, notify);
		// Only moved and resized events set the flag, and |= keeps a request left pending by an
		// earlier event.
		table.syncRange |= (notify == NotifyEvent.moved || notify == NotifyEvent.resized);
	}

	@Override
	protected final void onMove(final int screenX, final int screenY)
	{
		doMoveOpti(screenX, screenY);

		final Widget parent;
		if ((parent = getParent()) != null) parent.delayNotifyEvent(NotifyEvent.resizeSync);
		// Moving shifts every row against the clip, so the visible range must be recomputed on the
		// next update.
		table.syncRange = true;
	}

	@Override
	public final void update(final UI ui, final long millis)
	{
		// A hidden grid leaves syncRange set, so the range is recomputed once it is shown again.
		if (!isVisibleHerited()) return;
		super.update(ui, millis);
		if (table.syncRange)
		{
			table.syncRange = false;
			// Runs after the children have updated, so the range is computed from their current
			// viewports.
			syncVisibleRange();
		}
	}

	@Override
	protected final void updateChilds(final UI ui, final long millis)
	{
		final int childWidth = getWidthOnScreen();
		int childHeight = 0;

		Widget widget;
		int r, c, firstVisible;
		// Titles are only updated while the range starts at row 0, that is while the top of the
		// grid is in view.
		if ((firstVisible = MathFunc.max(0, firstVisibleRow)) == 0) // label in first row
			for (c = 0; c < columnCount; c++)
				if ((widget = getTitle(c)) != null && columnVisible[c])
					widget.update(ui, millis);
		for (r = firstVisible; (r <= lastVisibleRow && r < rowCount); r++)
			if (rowVisible == null || rowVisible[r])
				for (c = 0; c < columnCount; c++)
					if ((widget = getElement(r, c)) != null && columnVisible[c])
					{
						widget.update(ui, millis);
						// Keeps the height of the last updated cell; the selection overlays get
						// the grid's width and that height, or 0 when no cell was updated.
						childHeight = widget.getHeightOnScreen();
					}

		table.selection.setSizeOnScreen(childWidth, childHeight);
		table.preSelection.setSizeOnScreen(childWidth, childHeight);
		table.selection.update(ui, millis);
		table.preSelection.update(ui, millis);
	}

	@Override
	protected final void renderGL(final UI ui)
	{
		Widget widget;
		int r, c, firstVisible;
		if ((firstVisible = MathFunc.max(0, firstVisibleRow)) == 0 && table.isShowTitles()) // label in first row
			for (c = 0; c < columnCount; c++)
				if ((widget = getTitle(c)) != null && columnVisible[c])
					widget.render(ui);

		for (r = firstVisible; (r <= lastVisibleRow && r < rowCount); r++)
		{
			if (rowVisible == null || rowVisible[r])
			{
				final boolean selectedLine, preSelectedLine;
				// The selected row takes precedence: preSelectedRow is only compared when the row
				// is not selected.
				if (!(selectedLine = table.selectedRow == r) && !(preSelectedLine = table.preSelectedRow == r))
				{
					for (c = 0; c < columnCount; c++)
						if ((widget = getElement(r, c)) != null && columnVisible[c])
							widget.render(ui);
				}
				else
				{
					// Cells of a highlighted row are drawn in two passes around the highlight,
					// first with foreground off and then with background off, so the highlight
					// sits between cell backgrounds and cell content.
					RENDER_FOREGROUND = false;
					for (c = 0; c < columnCount; c++)
						if ((widget = getElement(r, c)) != null && columnVisible[c])
							widget.render(ui);
					RENDER_FOREGROUND = true;

					if (selectedLine) table.selection.render(ui);
					else table.preSelection.render(ui);

					RENDER_BACKGROUND = false;
					for (c = 0; c < columnCount; c++)
						if ((widget = getElement(r, c)) != null && columnVisible[c])
							widget.render(ui);
					RENDER_BACKGROUND = true;
				}
			}
		}
	}

	@Override
	public final int getStepForHorizontalScrolling() { return -1; }

	@Override
	public final int getStepForVerticalScrolling()
	{
		if (rowCount <= 0) return -1;
		// One vertical step is the screen height of the first cell of row 0.
		return getElement(0, 0).getHeightOnScreen();
	}
	protected final Label getTitle(final int column)
	{
		return (Label)getWidget(column);
	}

	protected final Widget getElement(final int row, final int column)
	{
		// Skips the columnCount title slots; e.g. with 3 columns, row 2 column 1 maps to child
		// (2+1)*3+1 = 10.
		return getWidget((row + 1) * columnCount + column);
	}

	protected final void onVisibilityChanged()
	{
		for (int c = 0; c < columnCount; c++)
			for (int r = 0; r <= rowCount; r++)
			{
				final Widget w;
				// A cell is shown only when its column is visible and its row is visible, or
				// rowVisible is null.
				if ((w = getElement(r, c)) != null) w.setVisible((rowVisible == null || rowVisible[r]) && columnVisible[c]);
			}
	}

	protected final void syncVisibleRange()
	{
		if (rowCount <= 0) return;

		// Clamping keeps the cached rows valid indices even after a search returned -1 or
		// rowCount.
		firstVisibleRow = MathFunc.clamp(firstVisibleRow, 0, rowCount - 1);
		lastVisibleRow = MathFunc.clamp(lastVisibleRow, 0, rowCount - 1);

		final Viewport vptClip = table.getViewportVisible();

		// check first row of range
		int iRow;
		// If the cached first row still intersects the clip, the backward scan finds the nearest
		// earlier row that does not, and the range starts one after it; reaching the top gives -1
		// + 1 = 0.
		final Widget wFirst = getElement(firstVisibleRow, 0);
		final Widget wLast = getElement(lastVisibleRow, 0);

		// find first visible row
		if (vptClip.intersectStrictWith(wFirst.getViewport()))
			firstVisibleRow = findVisibleRowBackward(vptClip, firstVisibleRow, false) + 1;
		else
		{
			// Otherwise the forward scan starts at row 0, or just after the cached row when its y
			// is greater than the clip's y2; it yields rowCount if no row intersects.
			iRow = 0;
			if (wFirst.getViewport().y > vptClip.getY2()) iRow = firstVisibleRow + 1;
			firstVisibleRow = findVisibleRowForward(vptClip, iRow, true);
		}

		// find last visible row
		if (vptClip.intersectStrictWith(getElement(lastVisibleRow, 0).getViewport()))
			lastVisibleRow = findVisibleRowForward(vptClip, lastVisibleRow, false) - 1;
		else
		{
			// An intersecting cached last row leads to a forward scan for the first row that does
			// not, minus one (rowCount - 1 if none); otherwise the backward scan starts at the
			// last row, or just before the cached row when its y2 is less than the clip's y, and
			// yields -1 if none intersects.
			iRow = rowCount - 1;
			if (wLast.getViewport().getY2() < vptClip.y) iRow = lastVisibleRow - 1;
			lastVisibleRow = findVisibleRowBackward(vptClip, iRow, true);
		}

		Widget ri;
		// Titles are culled as soon as row 0 leaves the range, matching the row-0 check in
		// updateChilds and renderGL.
		for (int c = 0; c < columnCount; c++)
			if ((ri = getTitle(c)) != null) ri.culled = firstVisibleRow > 0;
		// Every cell outside firstVisibleRow..lastVisibleRow is flagged culled, whether or not it
		// is visible.
		for (int r = 0; r < rowCount; r++)
			for (int c = 0; c < columnCount; c++)
				if ((ri = getElement(r, c)) != null) ri.culled = (r < firstVisibleRow) || (r > lastVisibleRow);
	}

	/**
	 * Tests only column 0, skips null or hidden rows, and returns the first row whose intersection
	 * with the clip equals visibility, or rowCount.
	 */
	private final int findVisibleRowForward(final Viewport vptClip, int iRow, final boolean visibility)
	{
		for ( ; iRow < rowCount; iRow++)
		{
			final Widget widget = getElement(iRow, 0);
			if (widget == null) continue;
			if (!widget.isVisibleHerited()) continue;
			final Viewport vptRow = widget.getViewport();
			if (vptClip.intersectStrictWith(vptRow) == visibility) return iRow;
		}
		return rowCount;
	}

	/**
	 * Same test going toward lower indices; returns -1 when no row matches.
	 */
	private final int findVisibleRowBackward(final Viewport vptClip, int iRow, final boolean visibility)
	{
		for ( ; iRow >= 0; iRow--)
		{
			final Widget widget = getElement(iRow, 0);
			if (widget == null) continue;
			if (!widget.isVisibleHerited()) continue;
			final Viewport vptRow = widget.getViewport();
			if (vptClip.intersectStrictWith(vptRow) == visibility) return iRow;
		}
		return -1;
	}

}
