/*
 * Arranges child widgets as tabs, with their titles in a horizontally scrolling strip above a
 * content area, on a left or right column of a grid layout. Each tab sits both in the panel's own
 * list, which selectedIndex counts in, and in one side group, which owns that side's title strip
 * and content panel. Selection goes through setTabSelected, which refreshes the selected tab's
 * group; the group shows one content, and updateTabVisibility then hides the other contents and
 * reapplies title styles. A group's panes stay in the panel only while it holds tabs.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.util.Array;

import java.util.function.Predicate;

/**
 * Tab panel: panel-like widget that allows tabbed contents views.<p/>
 * Tabs can be placed on the left or right side.<p/>
 * CTRL-TAB can be used to cycle through tabs.
 */
public class TabPanel extends Panel
{
	//tabs assigned
	private final Array<Tab> tabs = new Array<>();
	/**
	 * Index 0 is the left side and index 1 the right; each group places its panes in the grid
	 * column equal to its index.
	 */
	private final TabSideGroup[] sides;

	/**
	 * Index into tabs, which is in insertion order across both sides, or -1 while nothing is
	 * selected.
	 */
	private int selectedIndex = -1;

	private String tabTitleStyle = "tabPaneTitle-default";
	private String tabTitleSelectedStyle = "tabPaneTitleSelected-default";
	private String tabContentsStyle = "tabPaneContents-default";

	/**
	 * Tabs side position
	 */
	public enum TabSide
	{
		LEFT, RIGHT
	}

	public TabPanel()
	{
		this.sides = new TabPanel.TabSideGroup[]{new TabPanel.TabSideGroup(this, 0), new TabPanel.TabSideGroup(this, 1)};
		setLayout(new GridLayout());
	}

	@Override
	protected void notifyEvent(UI ui, NotifyEvent notify)
	{
		super.notifyEvent(ui, notify);

		switch (notify)
		{
		// Posted with a delay by setTabSelected; scrolls the selected tab's own title strip so its
		// title comes into view.
		case ensureVisible:
			Tab tab;
			if ((tab = getSelectedTab()) != null)
			{
				tab.group.scrollPane.ensureVisible(tab);
			}
			break;
		}
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event)
	{
		boolean consumed = super.onKeyPressed(ui, event);
		if (tabs.size() > 1)
		{
			//9: tab key
			if (event.getKeyCode() == 9 && event.isControlDown())
			{
				// Cycling follows the left tabs and then the right tabs, which can differ from the
				// order of the panel's tabs list.
				Array<Tab> tabs = new Array<>();
				for (TabSideGroup sideGroup : sides)
				{
					tabs.addAll(sideGroup.tabs);
				}
				// Adding num before the modulo keeps the index non-negative: with 3 tabs and the
				// first one selected, CTRL-SHIFT-TAB gives (0 - 1 + 3) % 3 = 2, the last tab.
				int d = event.isShiftDown() ? -1 : 1;
				int num = tabs.size();
				selectTab(tabs.get((tabs.indexOf(getSelectedTab()) + d + num) % num));
				consumed = true;
			}
		}
		return consumed;
	}

	final void updateTabVisibility()
	{
		for (int i = 0, num = tabs.size(); i < num; i++)
		{
			final Tab tab = tabs.get(i);
			// A content counts as shown only while its group's content panel holds it.
			final boolean vis = tab.group != null && tab.group.contentPanel.contains(tab.content);
			// A tab may have no content (a title only).
			if (tab.content != null) tab.content.setVisible(vis);
		}
		applyTabStyles();
	}

	private void applyTabStyles()
	{
		for (int i = 0, num = tabs.size(); i < num; i++)
		{
			Tab tab = tabs.get(i);
			// Only the tab at selectedIndex gets the selected style, even when a tab on the other
			// side also has its content shown.
			if (i == selectedIndex)
			{
				tab.setStyle(tabTitleSelectedStyle);
			}
			else
			{
				tab.setStyle(tabTitleStyle);
			}
		}
	}

	@Override
	public WidgetTraversal.Status traverse(WidgetTraversal state)
	{
		WidgetTraversal.Status status = super.traverse(state);
		if (status == WidgetTraversal.Status.DEEP_TRAVERSAL)
		{
			// Contents of tabs other than the selected one are visited too, so widgets on hidden
			// tabs still take part; an END from any of them ends the whole traversal.
			tabs:
			for (int i = 0; i < tabs.size(); i++)
			{
				Tab tab = i != selectedIndex ? tabs.get(i) : null;
				if (tab != null && tab.content != null)
				{
					if (tab.content.traverse(state) == WidgetTraversal.Status.END)
					{
						status = WidgetTraversal.Status.END;
						break tabs;
					}
				}
			}
		}

		return status;
	}

	@Override
	public <W extends Widget> W find(Predicate<Widget> criteria)
	{
		Widget found;

		// Attached children are searched first, then the contents of the other tabs in list order.
		if ((found = super.find(criteria)) != null)
		{
			return (W) found;
		}
		else
		{
			for (int i = 0; i < tabs.size(); i++)
			{
				if (i != selectedIndex && tabs.get(i).content != null)
				{
					if ((found = tabs.get(i).content.find(criteria)) != null)
					{
						return (W) found;
					}
				}
			}
		}
		return (W) found;
	}

	//add tab
	@Override
	public boolean add(Widget child)
	{
		// A plain add becomes an untitled left tab, so side groups reach Panel's own add through
		// TabPanel.super.
		return addTab(child, null);
	}

	//create new tab (default: left side)
	public final boolean addTab(Widget child, String title)
	{
		return addTab(child, title, TabSide.LEFT);
	}

	//create new tab
	public final boolean addTab(Widget child, String title, TabSide orientation)
	{
		TabSideGroup sideGroup = orientation == TabSide.RIGHT ? sides[1] : sides[0];

		Tab tab = new Tab(this, title, child);
		sideGroup.attachTab(tab);
		tabs.add(tab);
		applyTabStyles();

		// The -1 is clamped to 0 by setTabSelected, so the first tab added, or else the first
		// enabled one, becomes selected.
		if (selectedIndex < 0)
		{
			setTabSelected(-1);
		}
		return true;
	}

	public void moveTabToSide(Widget child, TabSide orientation)
	{
		moveTabToSide(indexOfContent(child), orientation);
	}

	public void moveTabToSide(int tabIndex, TabSide orientation)
	{
		TabSideGroup sideGroup = orientation == TabSide.RIGHT ? sides[1] : sides[0];
		// attachTab moves the tab out of its current group; the tab keeps its index in tabs.
		sideGroup.attachTab(tabs.get(tabIndex));
	}

	private int indexOfContent(Widget child)
	{
		for (int i = 0, num = tabs.size(); i < num; i++)
		{
			final Tab tab = tabs.get(i);
			if (tab.content == child)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean remove(Widget child)
	{
		return removeTab(child);
	}

	public boolean removeTab(Widget child)
	{
		// True only when the removed tab's content is the same object as child.
		return removeTab(indexOfContent(child)) == child;
	}

	public final Widget removeTab(int tabIndex)
	{
		Tab tab;

		if ((tab = tabs.remove(tabIndex)) == null)
		{
			return null;
		}
		// The tab has already left tabs, so the refresh inside detachTab runs on the shortened
		// list before selectedIndex is corrected.
		tab.group.detachTab(tab);

		//ensure selection consistency
		if (selectedIndex >= tabIndex)
		{
			// With four tabs and tab 2 selected, removing tab 1 gives newIndex 1, the same tab at
			// its new position; removing tab 2 instead selects index 1, the tab that was before
			// it; removing a selected tab 0 gives -1, which is clamped to 0.
			final int newIndex = selectedIndex - 1;
			// A removed selection is cleared first so the new one always counts as a change.
			if (selectedIndex == tabIndex && !tabs.isEmpty())
			{
				selectedIndex = -1;
			}
			setTabSelected(newIndex);
		}
		return tab.content;
	}

	@Override
	public final boolean addChangeListener(ChangeListener I)
	{
		// Listeners hear fireChange each time setTabSelected changes selectedIndex, including the
		// shift after a removal.
		return super.addChangeListener(I);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener I)
	{
		return super.removeChangeListener(I);
	}

	public final int getNumTabs()
	{
		return tabs.size();
	}

	public final <T extends Widget> T getTabSelected()
	{
		return getTab(selectedIndex);
	}

	public final void setTabSelected(int tabIndex)
	{
		final int size = getNumTabs();
		// With four tabs a request for 7 becomes 3; a disabled result is replaced by the first
		// enabled tab, and the clamped index stays if none is enabled.
		if ((tabIndex = MathFunc.clamp(tabIndex, 0, size - 1)) >= 0 && !tabs.get(tabIndex).isEnabled())
		{
			//select first enabled tab
			for (int i = 0; i < size; i++)
			{
				if (tabs.get(i).isEnabled())
				{
					tabIndex = i;
					break;
				}
			}
		}
		if (selectedIndex != tabIndex)
		{
			selectedIndex = tabIndex;

			//update contents
			Tab sel;
			if ((sel = getSelectedTab()) != null)
			{
				// Only the selected tab's group is refreshed; the other side keeps showing its
				// current content.
				sel.group.updateContents();
			}

			//update
			delayNotifyEvent(NotifyEvent.ensureVisible);
			fireChange();
		}
	}

	private final void selectTab(Tab tab)
	{
		setTabSelected(tabs.indexOf(tab));
	}

	public final <T extends Widget> T getTab(int tabIndex)
	{
		return (T) getTabAt(tabIndex).content;
	}

	private Tab getTabAt(int tabIndex)
	{
		return tabs.get(tabIndex);
	}

	private Tab getSelectedTab()
	{
		int index;
		return (index = getTabSelectedIndex()) >= 0 && index < tabs.size() ? getTabAt(index) : null;
	}

	//tab title text
	public final String getTabTitle(int tabIndex)
	{
		return getTabAt(tabIndex).getText();
	}

	public final void setTabTitle(int tabIndex, Object value)
	{
		Tab tab = getTabAt(tabIndex);
		// Only a String goes to setText, any other object to setTextObject; value must be non-null
		// since its class is read.
		if (value.getClass() == String.class)
		{
			tab.setText((String) value);
		}
		else
		{
			tab.setTextObject(value);
		}
	}

	public final Label getTabTitleLabel(int tabIndex)
	{
		return getTabAt(tabIndex);
	}

	public final boolean isTabEnabled(int tabIndex)
	{
		return getTabAt(tabIndex).isEnabled();
	}

	public final void setTabEnabled(int tabIndex, boolean value)
	{
		//tab disabling
		getTabAt(tabIndex).setEnabled(value);

		//if selected tab disabled, re-inforce selection to enforce selected tab change
		if (!value && selectedIndex == tabIndex)
		{
			// Asking for the same index makes setTabSelected find the tab disabled and move to the
			// first enabled tab.
			setTabSelected(tabIndex);
		}
	}

	public boolean isTabsVisible()
	{
		return sides[0].scrollPane.isVisible();
	}

	public void setTabsVisible(boolean value)
	{
		for (TabSideGroup sideGroup : sides)
		{
			sideGroup.scrollPane.setVisible(value);
		}
	}

	public void setStyles(String titleStyle, String titleSelected, String content)
	{
		// A null argument keeps the current style for that part.
		if (titleStyle != null || titleSelected != null)
		{
			this.tabTitleStyle = titleStyle != null ? titleStyle : tabTitleStyle;
			this.tabTitleSelectedStyle = titleSelected != null ? titleSelected : tabTitleSelectedStyle;
			applyTabStyles();
		}
		if (content != null)
		{
			this.tabContentsStyle = content;
			for (TabSideGroup sideGroup : sides)
			{
				sideGroup.contentPanel.setStyle(tabContentsStyle);
			}
		}
	}

	public int getTabSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Tabs anchor side group (left or right)
	 */
	final class TabSideGroup
	{
		private final TabPanel owner;

		private final Panel tabList;
		final ScrollPane scrollPane;
		final Panel contentPanel;

		final Array<Tab> tabs = new Array<>();
		boolean attached;

		TabSideGroup(TabPanel owner, int sidePosIndex)
		{
			this.owner = owner;

			//tabs group scroll
			tabList = new Panel();
			tabList.setStyle("tabPaneTabs-default");
			tabList.setLayout(new LinearLayout(Orientation.horizontal));
			tabList.getConstraint().fillHeight = true; //might scroll horizontally

			//scroll panel
			scrollPane = new ScrollPane();
			scrollPane.setContents(tabList);
			// Titles scroll only horizontally and no horizontal bar is shown; the ensureVisible
			// notification brings the selected title into view.
			scrollPane.setVerticalScrollEnabled(false);
			scrollPane.hideHorizontalScroll();
			{
				final Constraint c = scrollPane.getConstraint();
				c.fillWidth = true;
				c.fillHeight = true;
				c.weightX = 1f;

				//attach on side constraint grid column
				c.gridX = sidePosIndex;
				c.gridY = 0;
			}

			//contents
			contentPanel = new Panel();
			contentPanel.setStyle(owner.tabContentsStyle);
			contentPanel.setLayout(new GridLayout());
			{
				final Constraint c = contentPanel.getConstraint();
				c.fillWidth = true;
				c.fillHeight = true;
				c.weightX = 1f;
				c.weightY = 1f;
				c.gridX = sidePosIndex;
				// Shares its side's column with the title strip, and unlike the strip it also
				// takes vertical weight.
				c.gridY = -1;
			}
		}

		final void attachTab(Tab tab)
		{
			if (tab.group == this)
			{
				return;
			}

			if (!attached)
			{
				attached = true;

				// The panes join the panel only when the group gets its first tab, through Panel's
				// add, because TabPanel.add would wrap them as new tabs.
				TabPanel.super.add(scrollPane);
				TabPanel.super.add(contentPanel);
			}

			if (tab.group != null)
			{
				// A tab belongs to one group at a time, so it leaves its old side first.
				tab.group.detachTab(tab);
			}

			//add to this group
			tab.group = this;
			tabs.add(tab);
			tabList.add(tab);

			//update contents
			if (tabs.size() == 1 || owner.getSelectedTab() == tab)
			{
				updateContents();
			}
		}

		final void detachTab(Tab tab)
		{
			Check.checkState(tab.group == this);

			tab.group = null;
			tabs.remove(tab);
			tabList.remove(tab);

			//update selected contents
			if (contentPanel.remove(tab.content))
			{
				updateContents();
			}

			if (tabs.isEmpty())
			{
				//detach from parent
				if (attached)
				{
					attached = false;

					// Panel's own remove bypasses TabPanel.remove, which would treat the pane as
					// tab content.
					TabPanel.super.remove(scrollPane);
					TabPanel.super.remove(contentPanel);
				}
			}
		}

		final void updateContents()
		{
			Tab sel;
			if ((sel = owner.getSelectedTab()) != null)
			{
				// The owner's selection counts only if it is on this side; otherwise the group's
				// first tab is shown.
				if (sel.group != this)
				{
					sel = null;
				}
			}
			if (sel == null && !tabs.isEmpty())
			{
				sel = tabs.get(0);
			}
			contentPanel.removeAll();
			if (sel != null && sel.content != null)
			{
				contentPanel.add(sel.content);
			}

			//update visibility of all tabs depending on active one
			owner.updateTabVisibility();
		}

	}

	/**
	 * Tab item (title)
	 */
	static final class Tab extends Label
	{
		private final TabPanel tabPanel;
		private TabSideGroup group;
		final Widget content;

		Tab(TabPanel tabPanel, String title, Widget content)
		{
			super(title);

			this.tabPanel = tabPanel;
			this.content = content;

			// pack
			{
				setAutoPackWidth(true);
			}

			//layout
			{
				final Constraint c = getConstraint();
				c.setFill(true, true);
				// Zero horizontal weight keeps titles at their packed width, while the content's
				// weight of 1 both ways makes it fill its panel.
				c.setWeight(0f, 1f);
			}

			//contents
			if (content != null)
			{
				final Constraint c = content.getConstraint();
				c.setWeight(1f, 1f);
			}
		}

		@Override
		protected final boolean onActionPerformed(UI ui, ActionEvent event)
		{
			boolean consumed = super.onActionPerformed(ui, event);
			// Only an action that Label leaves unconsumed selects this tab, and it is then marked
			// consumed.
			if (!consumed)
			{
				tabPanel.selectTab(this);
				consumed = true;
			}
			return consumed;
		}
	}
}
