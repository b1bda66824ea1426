/*
 * Builds one tree row: a grid panel with an expand check box in column 0, a thumbnail button in
 * column 1 and a title label stretched across column 2. The label shows this item's toString,
 * which by default is the node's value. Expansion state lives in the check box; clicking the
 * thumbnail toggles it for nodes with children, and the check box's own changes are routed back
 * through setExpanded. Enter on the focused label or a double click calls the abstract onAction,
 * and styles follow the expandable, expanded and selected states.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.util.Tree;

import java.util.Objects;

/**
 * Resume: Render a Tree element with expand button, thumbnail button and label button.
 * It is a button that can be expanded to display Tree children.
 */
public abstract class TreeItem<T> extends Panel implements ChangeListener, MouseListener
{
	protected final Tree<T> tree;
	protected final Panel rowPanel;
	/**
	 * Its selected state is the expanded flag; no separate field holds it.
	 */
	private final CheckButton expandCheck;
	private final Button thumbnailButton;
	private final Label titleLabel;
	private boolean selected;

	public TreeItem(final Tree<T> tree)
	{
		this.tree = tree;

	// expand check box
		expandCheck = new CheckButton();
		expandCheck.setStyle(null);
		expandCheck.addChangeListener(this);

		final Constraint expandCheckConstraint = expandCheck.getConstraint();
		expandCheckConstraint.gridX = 0;
		expandCheckConstraint.fillWidth = true;
		expandCheckConstraint.fillHeight = true;	// same size of other widgets
		expandCheckConstraint.anchor = Anchor.Center;

	// thumbnail button
		thumbnailButton = new Button();
		thumbnailButton.setStyle(null);
		thumbnailButton.setInsets(0, 0, 0, 0);
		thumbnailButton.setAutoPack(true);
		// Leaf nodes ignore the thumbnail click.
		thumbnailButton.addActionListener(e ->
		{
			if (isExpandable()) setExpanded(!isExpanded());
		});
		thumbnailButton.addMouseListener(this);

		final Constraint thumbnailButtonConstraint = thumbnailButton.getConstraint();
		thumbnailButtonConstraint.gridX = 1;
		thumbnailButtonConstraint.fillWidth = true;
		thumbnailButtonConstraint.fillHeight = true;	// same size of other widgets
		thumbnailButtonConstraint.anchor = Anchor.Center;

	// title label button
		titleLabel = new Label();
		titleLabel.setFocusable(true);
		titleLabel.setStyle("labelTree-default");
		// The label renders this item, so its text is whatever toString returns.
		titleLabel.setTextObject(this);
		titleLabel.addKeyListener(new KeyListener() {
			@Override
			public final boolean keyPressed(final KeyEvent e)
			{
				if (e.getKeyCode() == 10) return onAction(); // enter key
				return false;
			}
		});
		titleLabel.addMouseListener(this);

		final Constraint titleLabelConstraint = titleLabel.getConstraint();
		titleLabelConstraint.gridX = 2;
		titleLabelConstraint.weightX = 1;
		titleLabelConstraint.fillHeight = true;
		titleLabelConstraint.anchor = Anchor.Left;

	// expand row panel
		rowPanel = new Panel();
		rowPanel.setLayout(new GridLayout());
		rowPanel.setInsets(0, 0, 0, 0);
		rowPanel.setCatchChildEvents(true);
		rowPanel.add(expandCheck);
		rowPanel.add(thumbnailButton);
		rowPanel.add(titleLabel);

		final Constraint rowPanelConstraint = rowPanel.getConstraint();
		rowPanelConstraint.gridY = 0;
		rowPanelConstraint.weightX = 1;
		rowPanelConstraint.fillWidth = true;
		rowPanelConstraint.fillHeight = true;

		setInsets(0, 0, 0, 0);
		setLayout(new GridLayout());
		add(rowPanel);
		setSelected(false);
		// Sets the check box and thumbnail styles, replacing the null styles given above.
		updateStyles();
	}

/* *****************************************************************************
 * Getters / Setters
 **************************************************************************** */
	protected final int getItemHeight()
	{
		// The expand check box is not included in the height.
		final int bh = MathFunc.max(thumbnailButton.getHeightOnScreen(), titleLabel.getHeightOnScreen());
		return bh;
	}

	@Override
	public final boolean equals(final Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Items are equal when they are the same class and wrap the same Tree instance; hashCode
		// uses the tree's own hash, which equal items share.
		if (tree == ((TreeItem<?>)o).tree) return true;
		return false;
	}

	@Override
	public String toString()
	{
		return Objects.toString(tree.get());
	}

	@Override
	public final int hashCode() { return tree.hashCode(); }

	@Deprecated
	protected final void setSelected(final boolean selected)
	{
		if (this.selected != selected)
		{
			this.selected = selected;
			// Only a real change swaps the label style.
			titleLabel.setStyle((selected) ? "labelTreeSelected-default" : "labelTree-default");
		}
	}

	protected final boolean isSelected() { return selected; }

	protected void setExpanded(final boolean expanded) { expandCheck.setSelected(expanded); }

	protected final boolean isExpanded() { return expandCheck.isSelected(); }

	/**
	 * Expandable means the node has at least one child, whatever its expanded state.
	 */
	protected final boolean isExpandable() { return (tree.getNumChilds() > 0); }

/* *****************************************************************************
 * Style
 **************************************************************************** */
	protected final void updateStyles()
	{
		expandCheck.setStyle((isExpandable()) ? "treeNodeSelected-default" : "treeNode-default");
		thumbnailButton.setStyle(getThumbnailStyle());
	}

	protected String getThumbnailStyle()
	{
		// Leaf, open folder or closed folder; subclasses may override this to supply other styles.
		if (!isExpandable()) return "treeFile-default";
		if (isExpanded()) return "treeFolderOpen-default";
		return "treeFolderClose-default";
	}

/* *****************************************************************************
 * Events
 **************************************************************************** */
	@Override
	public final void stateChanged(final ChangeEvent e)
	{
		// Only value-adjusting changes are forwarded, so overrides of setExpanded also run when
		// the check box is clicked.
		if (expandCheck.isValueAdjusting()) setExpanded(expandCheck.isSelected());
	}

	public abstract boolean onAction();

	@Override
	public boolean mouseClicked(final MouseEvent e)
	{
		// Button 1 with two clicks runs onAction and button 3 with one click shows the popup;
		// anything else is left unconsumed.
		if (e.getButton() == 1 && e.getClickCount() == 2) return onAction();

		if (e.getButton() == 3 && e.getClickCount() == 1) return dispatchShowPopup(UI.getIfCurrent(), e);

		return false;
	}
}
