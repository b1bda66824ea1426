package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;

/**
 * Table visualizes a 2D-grid table of {@link Widget} elements retrieved directly from a {@link TableModel} interface.
 */
public class Table extends ScrollPane implements IScrollable
{
	/**
	 * Row -1 means no selection or pre-selection. Each overlay is hidden while its row is -1.
	 */
	protected final Label selection;
	protected final Label preSelection;
	protected int selectedRow = -1, preSelectedRow = -1;

	private TableGrid grid;
	private boolean showOverlay = true;
	private boolean showTitles = true;

	private TableModel tableModel;

	/**
	 * Set by resize and viewport callbacks; the grid's visible range is synced on the next update.
	 */
	protected volatile boolean syncRange;

	public Table()
	{
		// selection overlay
		{
			selection = new Label();
			selection.setStyle("menuBack-default");
			selection.setVisible(false);

			//constraint
			final Constraint c = selection.getConstraint();
			c.gridX = 0;
			c.fillWidth = true;
			c.fillHeight = true;
		}

		// pre-selection overlay
		{
			preSelection = new Label();
			preSelection.setStyle("menuBack-default");
			preSelection.setVisible(false);

			//constraint
			final Constraint c = preSelection.getConstraint();
			c.gridX = 0;
			c.fillWidth = true;
			c.fillHeight = true;
		}

		//contents (grid)
		{
			// `grid` is still null here. rebuild installs the real grid.
			setContents(grid);

			final Constraint c = getConstraint();
			c.gridY = -1;
			c.weightX = 1f;
			c.weightY = 1f;
			c.fillWidth = true;
			c.fillHeight = true;
		}
		rebuild();
	}

	//show table title panel
	public final void setShowTitles(boolean showTitles)
	{
		this.showTitles = showTitles;

		if (grid != null)
		{
			for (int i = 0; i < grid.columnCount; i++)
			{
				grid.getTitle(i).setVisible(showTitles);
			}
		}
	}

	//select row
	public void setSelectedRow(int row)
	{
		if (this.selectedRow == row)
		{
			return;
		}
		this.selectedRow = row;

		selection.setVisible(selectedRow >= 0);
		// The pre-selection overlay is hidden once it lands on the selected row.
		preSelection.setVisible(preSelection.isVisible() && preSelectedRow != selectedRow);

		Widget selRef = null;
		if (grid != null && selectedRow >= 0)
		{
			selRef = grid.getElement(selectedRow, 0);
		}
		// Overlays anchor to the row's column-0 cell. A null anchor is used when there is no row.
		selection.setLocationRef2(selRef);
		selection.dispatchNotifyEvent(NotifyEvent.moveSync);
	}

	//pre-select row
	public void setPreSelectedRow(int row)
	{
		if (this.preSelectedRow == row)
		{
			return;
		}
		this.preSelectedRow = row;

		preSelection.setVisible(preSelectedRow >= 0 && preSelectedRow != selectedRow);

		Widget selRef = null;
		if (grid != null && preSelectedRow >= 0)
		{
			selRef = grid.getElement(preSelectedRow, 0);
		}
		preSelection.setLocationRef2(selRef);
		preSelection.dispatchNotifyEvent(NotifyEvent.moveSync);
	}

	@Override
	public void update(UI ui, long elapsedTime)
	{
		// While hidden, the update is skipped, and a pending range sync waits until the table is
		// visible.
		if (!isVisibleHerited())
		{
			return;
		}
		super.update(ui, elapsedTime);

		final TableGrid grid = this.grid;
		if (syncRange && grid != null)
		{
			//max row visible
			grid.syncVisibleRange();
		}
	}

	@Override
	protected void onMouseExited(UI ui, MouseEvent event)
	{
		super.onMouseExited(ui, event);
		setPreSelectedRow(-1);
	}

	@Override
	protected void updateMinViewport(Viewport viewportMinDefault)
	{
		super.updateMinViewport(viewportMinDefault);

		//minimum viewport height to display the title and [0,0] cell element
		if (grid != null && grid.columnCount > 0)
		{
			int h;

			//title height
			h = grid.getTitle(0).getMinHeightLayout();

			//element cell height
			if (grid.rowCount > 0)
			{
				h = MathFunc.max(h, grid.getElement(0, 0).getMinHeightLayout());
			}

			//total required
			viewportMinDefault.height = MathFunc.max(viewportMinDefault.height, h);
		}
	}

	@Override
	protected void notifyEvent(UI ui, NotifyEvent notify)
	{
		super.notifyEvent(ui, notify);

		switch (notify)
		{
		case resizeSync:
			syncRange = true;
			break;
		}
	}

	@Override
	protected void onViewportVisibleChanged()
	{
		super.onViewportVisibleChanged();

		//sync range upon resizing display
		syncRange = true;
	}

	public final void setTableModel(TableModel model)
	{
		//assign new model
		this.tableModel = model;

		//rebuild contents
		rebuild();
	}

	private final void rebuild()
	{
		//model
		TableModel model = this.tableModel;

		//rows & grid size
		int rows = model != null ? model.getNumRows() : 0, columns = model != null ? model.getNumColumns() : 0;

		//new table
		this.grid = null;

		//contents (grid)
		TableGrid grid;
		{
			setContents(null);

			setSelectedRow(-1);
			setPreSelectedRow(-1);
		}

		//extended TableModel ?
		final boolean extention = model instanceof TableModelExt;

		//grid
		grid = new TableGrid(this, rows, columns, extention);

		//title row
		for (int col = 0; col < columns; col++)
		{
			Label label;
			{
				label = new Label();
				label.setStyle("tabPaneTitle-default");
				label.setTextObject(model.getTitle(col));
				label.setTextAnchor(Anchor.Center);

				label.setVisible(showTitles);

				//constraint
				final Constraint c = label.getConstraint();
				c.gridX = col;
				c.gridY = 1;
				c.weightX = 1f;
				c.fillWidth = true;
				c.fillHeight = true;
			}
			grid.add(label);
		}

		//each row
		for (int row = 0; row < rows; row++)
		{
			Label toolTip = null;

			//select row on mouse press, pre-select row on mouse enter
			final int rowCopy = row;
			final MouseListener rowTriggers = new MouseListener()
			{
				@Override
				public final boolean mousePressed(MouseEvent event)
				{
					setSelectedRow(rowCopy);
					return false;
				}

				@Override
				public final void mouseEntered(MouseEvent event)
				{
					setPreSelectedRow(rowCopy);
				}
			};

			for (int col = 0; col < columns; col++)
			{
				Widget ref = null;

				//custom widget via model
				if (extention)
				{
					final TableModelExt tabModelExt = (TableModelExt) model;
					ref = tabModelExt.createWidget(row, col);
				}

				//not custom ?
				if (ref == null)
				{
					ref = new TextField();
				}

				//text-field specific
				if (ref instanceof TextField)
				{
					TextField textField = (TextField) ref;

					//set model value
					refreshField(textField, row, col);

					//model set on change
					final boolean editable = model.isElementEditable(row, col);
					textField.setEditable(editable);
					if (editable)
					{
						bindField(textField, row, col);
					}
				}

				//paddings remove
				ref.setInsets(0, 0, 0, 0);

				//mouse interactions (row selection)
				ref.addMouseListener(rowTriggers);

				//tool-tips
				Object oTip = model.getTooltip(row, col);
				{
					Widget tip = null;
					if (oTip instanceof Widget)
					{
						tip = (Widget) oTip;
					}
					else
					{
						// A null tooltip reuses the label made for an earlier cell in the same
						// row. toolTip starts as null for each row.
						if (oTip == null)
						{
							//retain
							tip = toolTip;
						}
						else if (oTip != null)
						{
							toolTip = new Label();
							toolTip.setStyle("labelWithBorder-default");
							toolTip.setTextObject(oTip);
							tip = toolTip;
						}
					}
					//set tooltip
					ref.setTooltip(tip);
				}

				//constraint
				final Constraint c = ref.getConstraint();
				c.gridX = col;
				c.gridY = -row;
				c.weightX = 1f;
				c.fillWidth = true;
				c.fillHeight = true;

				//add element
				grid.add(ref);
			}

		}

		//commit grid
		setContents(grid);
		// The selection is reset after this so the overlays anchor to cells of the new grid.
		this.grid = grid;

		//pre-select row selection overlay (requires contents built)
		setSelectedRow(-1);
		setPreSelectedRow(-1);

		//set visible rows
		syncRange = true;
	}

	private final void refreshField(TextField textField, int row, int col)
	{
		Object value;
		// A null model value clears the text.
		textField.setText((value = tableModel.getElement(row, col)) != null ? value.toString() : null);
	}

	//set model value on change
	private final void bindField(TextField textField, int row, int col)
	{
		textField.addChangeListener((event) ->
		{
			String mText = textField.getText();
			tableModel.setElement(row, col, mText);

			//read as model may apply override
			refreshField(textField, row, col);
		});
	}

	protected final void onVisibilityChanged()
	{
		//grid null while not built
		if (grid == null)
		{
			return;
		}

		//show/hide individual cells
		grid.onVisibilityChanged();
	}

	protected final boolean[] getRowVisibility()
	{
		// This is null until a grid is built.
		return grid == null ? null : grid.rowVisible;
	}

	@Override
	public int getStepForHorizontalScrolling()
	{
		return -1;
	}

	@Override
	public int getStepForVerticalScrolling()
	{
		return -1;
	}

	/**
	 * Returns the current selected row.
	 * 
	 * @return Current selected row
	 */
	protected int getSelectedRow()
	{
		return selectedRow;
	}

	/**
	 * Returns the current pre-selected row.
	 * 
	 * @return Current pre-selected row
	 */
	protected int getPreSelectedRow()
	{
		return preSelectedRow;
	}

	public boolean isShowOverlay()
	{
		return showOverlay;
	}

	/**
	 * Sets the show-overlay flag for the pre-selection and selection overlays.
	 * 
	 * @param showOverlay Whether or not to show the overlays
	 */
	public void setShowOverlay(boolean showOverlay)
	{
		this.showOverlay = showOverlay;
	}

	public boolean isShowTitles()
	{
		return showTitles;
	}

	public TableModel getTableModel()
	{
		return tableModel;
	}

}
