/*
 * A scrollable popup list of menu rows, where each added widget is wrapped in an Item row that the
 * popup tracks in a list parallel to the panel rows. Showing the popup places it in a
 * MenuContainerWrapper handed to the UI. Later update calls then re-anchor it against the viewport
 * and cap its size. Keys and mouse hover move a shared selected index, and selecting a row whose
 * widget is a non-empty Menu opens that Menu's popup beside the row. Drag state from the popup
 * suppresses item actions on release.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.util.Array;

import java.util.HashMap;

/**Scrollable popup that lists menu items and other widgets.*/
public class MenuPopup extends ScrollPane{
	/**Contents of the popup*/
	protected final Panel menuPanel;
	
	/**
	 * Created lazily by showPopup; it is what the UI holds as the popup, and it stays null until
	 * the first show.
	 */
	protected Panel menuContainer;
	
	/** A Menu is set only if the MenuPopup represents a Menu */
	protected final Menu menu;
	
	/**
	 * One entry per added widget, in add order; an index here is what selectedIndex refers to, not
	 * a panel index.
	 */
	private final Array<Item> items;
	/**
	 * Kept in -1..items.size()-1 by setSelectedIndex; -1 only when there are no items.
	 */
	private int selectedIndex;
	/**
	 * Set while a press turns into a handled drag, so the following release does not trigger an
	 * item.
	 */
	private boolean dragged;
	private boolean adjustLocationAndAnchor;
	/**
	 * Captured the first time adjusting runs, so later adjustments always start from the original
	 * anchor and not one chosen by an earlier adjustment.
	 */
	private Anchor defaultLocationAnchor;
	
	/**The width of the last displayed viewport*/
	protected int lastViewportWidth;
	/**The height of the last displayed viewport*/
	private int lastViewportHeight;
	
	/**Constructor of the Popup, The default behavior is that the position is readjusted automatically before popup display.*/
	public MenuPopup() {
		// The popup starts hidden; only this public form enables viewport adjustment, while
		// Menu-owned popups use the submenu placement in update instead.
		this(null);
		setVisible(false);
		setAdjustLocationAndAnchor(true);
	}
	
	/**Internal constructor to initialise the menu panel.*/
	MenuPopup(Menu menu) {
		this.menu = menu;
		items = new Array<>();
		
		// Panel
		menuPanel = new Panel();
		menuPanel.setStyle("list-default");
		menuPanel.setLayout(new GridLayout());
		menuPanel.setInsets(0, 0, 0, 0);
		
		// The panel fills the scroll pane so rows stretch to the popup width.
		Constraint menuPanelConst = menuPanel.getConstraint();
		menuPanelConst.fillWidth = true;
		menuPanelConst.fillHeight = true;
		
		menuPanel.moveDragUncatchable = true;
		
		this.setInsets(0, 0, 0, 0);
		this.setLocation(0, 0);
		this.setLocationAnchor(Anchor.TopLeft);
		this.setLocationRefAnchor(Anchor.BotLeft);
		this.setContents(menuPanel);
		this.setVerticalScrollPercent(1);
		this.setAutoPack(true);
		this.setFocusable(true);
	}
	
	/**Check if this popup contains any items*/
	protected final boolean hasSubmenu() {
		// True as soon as one item is added; Item uses this on a Menu to decide whether it shows
		// an arrow and opens on selection.
		if(items.isEmpty())
			return false;
		else
			return true;
	}
	
	/**Obtain the grid row for the next widget added to the menu panel.*/
	protected final int getNextGridY() {
		// Negated widget count, so each new row gets a lower value than every earlier one.
		// Example: the first item gets 0; its three panel widgets make the next item -3, then a
		// separator -6 and an item after it -7.
		return -menuPanel.getNumWidgets();
	}
	
	@Override
	public void update(final UI ui, final long time) {
		if(!isVisibleHerited())
			return;
		
		super.update(ui, time);
		
		// -1 is a sentinel set by showPopup and by resize or move notifications; placement is
		// redone only then, not every frame.
		if (lastViewportWidth < 0) { // location needs to be recalculated
			if(menu == null) {
				adjustLocationAndAnchorInViewport(ui);
			}else {
				final Viewport viewport = ui.getCurrentViewport();
				final Widget locationRef2 = getLocationRef2();
				
				final int locX = locationRef2.getLocationXOnScreen();
				final int locY = locationRef2.getLocationYOnScreen();
				final int locW = locationRef2.getWidthOnScreen();
				final int locH = locationRef2.getHeightOnScreen();
				
				// Sizes include the pane insets so the placement tests use the full popup extent.
				final int menuWidth = getInsetsWidth() + menuPanel.getWidthOnScreen();
				final int menuHeight = getInsetsHeight() + menuPanel.getHeightOnScreen();
				
				final int yAbove = locY - menuHeight;
				final int yBelow = viewport.height - (locY + locH + menuHeight);
				
				if(menu.isRoot()) {
					// Example: a viewport 800 wide with locX 700 and menuWidth 150 gives xRight
					// -50, so the popup is moved 50 pixels left; with room to spare, min keeps 0.
					final int xRight = viewport.width - (locX + menuWidth);
					// Flip to the other side of the reference when yAbove is negative and yBelow is larger.
					if(yAbove < 0 && yBelow > yAbove) {
						setLocationAnchor(Anchor.BotLeft);
						setLocationRefAnchor(Anchor.TopLeft);
					}
					// Shift left by the amount the popup overflows the right edge.
					setLocation(MathFunc.min(xRight, 0), 0);
				}else {
					final int xLeft = locX - menuPanel.getWidthOnScreen();
					final int xRight = viewport.width - (locX + locW + menuPanel.getWidthOnScreen());
					
					// A submenu opens on the left of its row only if it overflows the right edge
					// and the left side has more room.
					final boolean moveLeft = xRight < 0 && xLeft > xRight;
					final boolean moveUp = yAbove < 0 && yBelow > yAbove;
					
					// Vertical room is measured with the horizontal scrollbar added when it shows,
					// since it adds to the popup height.
					int yMoveRoot = menuHeight;
					if(getHorizontalScroll().isVisibleAndEnabledHerited())
						yMoveRoot += getHorizontalScroll().getHeightOnScreen();
					
					int y = 0;
					if(moveUp) {
						if(moveLeft) {
							setLocationAnchor(Anchor.BotRight);
							setLocationRefAnchor(Anchor.BotLeft);
						} else {
							setLocationAnchor(Anchor.BotLeft);
							setLocationRefAnchor(Anchor.BotRight);
						}
						// Example: viewport height 600, locY 500, yMoveRoot 200 gives min(-100, 0)
						// = -100, and max(-100, -500) keeps -100; the -locY floor stops the shift
						// above the viewport top.
						y = MathFunc.max(MathFunc.min(viewport.height - (locY + yMoveRoot), 0), -locY);
					}else {
						if(moveLeft) {
							setLocationAnchor(Anchor.TopRight);
							setLocationRefAnchor(Anchor.TopLeft);
						} else {
							setLocationAnchor(Anchor.TopLeft);
							setLocationRefAnchor(Anchor.TopRight);
						}
						
						final int yBelowBottom = locY + locationRef2.getHeightOnScreen();
						// Example: locY 20, row height 20, yMoveRoot 100 gives yBelowBottom 40 and
						// max(60, 0) = 60, which stays under the cap 600 - 40 = 560.
						y = MathFunc.min(MathFunc.max(yMoveRoot - yBelowBottom, 0), viewport.height - yBelowBottom);
					}
					
					setLocation(0, y);
				}
			}
		}
		final Viewport viewport = ui.getCurrentViewport();
		// After a placement pass lastViewportWidth is -1, which differs from any real width, so
		// the size limits below are recomputed right after every re-anchoring as well as on
		// viewport changes.
		if(lastViewportWidth != viewport.width 
				|| lastViewportHeight != viewport.height 
				|| getHorizontalScroll().isVisibleHerited()
				|| getVerticalScroll().isVisibleHerited()) {
			lastViewportWidth = viewport.width;
			lastViewportHeight = viewport.height;
			
			final Viewport popupViewport = ui.getCurrentViewport();
			
			int maxWidth = 0;
			int maxHeight = 0;
			// The width limit is the smaller of the popup's right edge and the space from its left
			// edge to the viewport edge; a result of zero or less leaves the limit at 0.
			int w = MathFunc.min(getLocationXOnScreen() + MathFunc.max(getContents().getWidthOnScreen(), getWidthOnScreen()), 
					popupViewport.width - getLocationXOnScreen());
			
			if(w > 0) {
				maxWidth = w;
			}
			int h;
			// A top-aligned popup is limited by its own bottom edge, otherwise by the space below
			// its location.
			if (getLocationAnchor().isTopAlign()) {
				h = getLocationYOnScreen() + MathFunc.max(getContents().getHeightOnScreen(), getHeightOnScreen());
			} else {
				h = popupViewport.height - getLocationYOnScreen();
			}
			if (h > 0) {
				maxHeight = h;
			}
			setMaxSize(maxWidth, maxHeight);
			
			// Scrolling moves one row at a time, using the first item's height, and half the
			// container viewport sideways; with no items the steps are left as they were.
			if(items.size() != 0) {
				int verticalStep = 1;
				final Item item = items.get(0);
				if(item != null)
					verticalStep = item.getHeightOnScreen();
				setVerticalScrollStep(verticalStep);
				setHorizontalScrollStep(getContainter().getViewport().width / 2);
			}
		}
	}
	
	/**Keeps a popup without a menu inside the viewport, if adjusting is enabled.*/
	private void adjustLocationAndAnchorInViewport(final UI ui) {
		// Does nothing when adjusting is off, which is the case for popups built through the Menu
		// constructor.
		if(!adjustLocationAndAnchor)
			return;
		
		if(defaultLocationAnchor == null)
			defaultLocationAnchor = getLocationAnchor();
		setLocationAndAnchorInViewport(getLocationX(), getLocationY(), defaultLocationAnchor, null,
				ui.getCurrentViewport());
	}
	
	@Override
	protected void notifyEvent(final UI ui, NotifyEvent event) {
		super.notifyEvent(ui, event);
		
		// Any resize or move invalidates the placement, so the next update re-anchors the popup.
		if(event == NotifyEvent.resized || event == NotifyEvent.moved)
			lastViewportWidth = -1; // will be recalculated in update
		
	}
	
	@Override
	protected void onMouseEntered(final UI ui, final MouseEvent event) {
		super.onMouseEntered(ui, event);
		// Hovering gives this popup the focus, so arrow keys act on the menu under the pointer.
		requestFocus();
	}
	
	@Override
	protected boolean onMousePressed(final UI ui, final MouseEvent event) {
		final boolean handle = super.onMousePressed(ui, event);
		
		// Each press starts with no drag, so only a drag within this press blocks the release
		// action.
		dragged = false;
		return handle;
	}
	
	@Override
	protected boolean onMouseDragged(final UI ui, final MouseEvent event) {
		final boolean handle = super.onMouseDragged(ui, event);

		if(handle) {
			dragged = true;
		}
		
		return handle;
	}
	
	@Override
	protected boolean onKeyPressed(final UI ui, final KeyEvent event) {
		boolean handle = super.onKeyPressed(ui, event);
		
		switch(event.getKeyCode()) {
		case 10: // enter
		case 39: // right
			// Confirms the selected row, opening its submenu with focus; a selection of -1 does
			// nothing.
			if(selectedIndex >= 0 && selectedIndex < items.size()) {
				final Item item = items.get(selectedIndex);
				item.selectItem(true);
				handle = true;
			}
			break;
		case 37: // left
			if(menu == null)
				break;
			
			final Menu parentMenu = menu.getParentMenu();
			if(parentMenu != null) {
				// Closes the open submenu under the parent and hands focus back to the parent
				// popup; a root menu has no parent, so the key does nothing there.
				Menu.setSubMenu(parentMenu, null);
				parentMenu.menuPopup.requestFocus();
				handle = true;
			}
			break;
		case 38: // up
			// setSelectedIndex clamps the value, so pressing up on the first row or down on the
			// last row keeps the selection where it is.
			setSelectedIndex(selectedIndex - 1);
			handle = true;
			break;
		case 40: // down
			setSelectedIndex(selectedIndex + 1);
			handle = true;
			break;
				
		default: break;
				
		}
		return handle;
	}
	
	/**
	 * Add a horizontal line separator into the menu.
	 * @return whether the separator was added
	 */
	public final boolean addSeparator() {
		// A separator is one panel widget spanning both columns; it is not put in items, so arrow
		// keys skip it.
		final Button separator = new Button();
		separator.setStyle("menuSeparator-default");
		
		final Constraint separatorConst = separator.getConstraint();
		separatorConst.gridX = 0;
		separatorConst.gridY = getNextGridY();
		separatorConst.weightX = 1;
		separatorConst.gridWidth = 2;
		separatorConst.fillWidth = true;
		
		return menuPanel.add(separator);
	}
	
	/**
	 * Add a menu item into the menu.
	 * @param widget Any class including {@link Menu}
	 * @return true
	 */
	@Override
	public final boolean add(final Widget widget) {
		// Each call adds three panel widgets on one grid row: the Item background, the wrapped
		// widget and the submenu arrow button.
		final Item item = new Item(this, widget);
		items.add(item);
		menuPanel.add(item);
		menuPanel.add(item.widget);
		menuPanel.add(item.submenuButton);
		return true;
	}
	
	@Override
	public final void removeAll() {
		// Leaves selectedIndex unchanged; the next setSelectedIndex call brings it back into
		// range.
		items.clear();
		menuPanel.removeAll();
	}
	
	@Override
	public final boolean remove(final Widget widget) {
		for(int i=0; i<items.size(); i++) {
			final Item item = items.get(i);
			if(item.widget == widget) {
				items.remove(i);
				menuPanel.remove(item);
				menuPanel.remove(item.widget);
				menuPanel.remove(item.submenuButton);
				// Keeps the selection valid after removal; removing the last item sets it to -1.
				if(selectedIndex >= items.size())
					setSelectedIndex(items.size() - 1);
				return true;
			}
		}
		// A widget that is not a wrapped item, such as a separator, is removed directly from the
		// panel.
		return menuPanel.remove(widget);
	}
	
	/**
	 * Copies the entries of this popup into a new {@code Menu}
	 * @return Menu
	 */
	public final Menu toMenu() {
		// Translation of entries
		final Menu newMenu = new Menu();
		final HashMap<Widget, Widget> itemHash = new HashMap<>();
		// Walks the panel in row order, so the copy keeps the row sequence, separators included.
		for(int i=0; i<menuPanel.getNumWidgets(); i++) {
			final Widget widget = menuPanel.getWidget(i);
			if(widget.getClass() == Item.class) {
				final Item oldItem = (Item)widget;
				// The new Item wraps the same widget object, which is added next; its grid row is
				// computed from the new panel, which matches the order of insertion.
				final Item item = new Item(newMenu.menuPopup, oldItem.widget);
				newMenu.menuPopup.items.add(item);
				itemHash.put(oldItem, item);
				// The old arrow button is mapped to the new Item's arrow, so the copy never reuses
				// the old popup's Items or buttons.
				itemHash.put(oldItem.submenuButton, item.submenuButton);
			}
			
			final Widget newWidget = itemHash.get(widget);
			newMenu.menuPopup.menuPanel.add(newWidget != null ? newWidget : widget);
		}
		return newMenu;
	}
	
	/**
	 * Selects the item at the given index, clamped to the item range, and closes the open submenu when the selection changes.
	 * @param index Index of the item
	 */
	protected final void setSelectedIndex(final int index) {
		final int size = items.size();
		// Example with 3 items: -1 becomes 0 and 5 becomes 2; with no items the result is -1.
		final int newIndex = size > 0 ? MathFunc.clamp(index, 0, size - 1) : -1;
		
		if(selectedIndex != newIndex) {
			selectedIndex = newIndex;
			if(menu != null) {
				// Changing the selection closes any submenu opened from this menu.
				Menu.setSubMenu(menu, null);
			}
		}
	}
	
	public final boolean isAdjustLocationAndAnchor() {
		return adjustLocationAndAnchor;
	}
	
	public final void setAdjustLocationAndAnchor(final boolean adjustLocationAndAnchor) {
		this.adjustLocationAndAnchor = adjustLocationAndAnchor;
	}
	
	public boolean showPopup(final UI ui, final Point popupLocation) {
		// Returns false when the popup is disabled or has no rows at all, separators included.
		if(!isEnabledHerited() || menuPanel.getNumWidgets() == 0)
			return false;
		
		// Forces placement to be redone on the next update.
		lastViewportWidth = -1;
		if(menuContainer == null) {
			menuContainer = new MenuContainerWrapper();
			menuContainer.setInsets(0, 0, 0, 0);
		}
		// The wrapper holds only this popup.
		menuContainer.removeAll();
		menuContainer.add(this);
		setLocation(popupLocation.x, popupLocation.y);
		menuContainer.setVisible(true);
		// Closes any submenu left open from an earlier show.
		Menu.setSubMenu(menuContainer, null);
		ui.setPopup(menuContainer);
		return true;
	}
	
	public void hidePopup() {
		// Hiding the wrapper also hides this popup, through its setVisible override.
		if(menuContainer != null)
			menuContainer.setVisible(false);
		else
			setVisible(false);
	}
	
	public boolean isPopupVisible() {
		// A popup shown without the wrapper counts as not visible.
		return menuContainer != null && menuContainer.isVisible() ? true : false;
	}
	
	public static MenuPopup getCurrentMenuPopup(final UI ui) {
		final Widget popup = ui.getPopup();
		// Returns null when the current UI popup is not a menu popup wrapper.
		return (popup instanceof MenuContainerWrapper ? ((MenuContainerWrapper)popup).owner : null);
	}
	
	/**Menu row used internally*/
	static class Item extends Widget {
		private final MenuPopup menuPopup;
		/**
		 * True when the wrapped widget is a Menu; only such rows can open a submenu.
		 */
		private final boolean isSubmenu;
		private final Widget widget;
		private final Button submenuButton;
		
		Item(final MenuPopup menuPopup, final Widget widget){
			this.menuPopup = menuPopup;
			
			Constraint itemConst = getConstraint();
			itemConst.gridX = 0;
			// All three grid rows are read before any of the three widgets is added, so the
			// background, the widget and the arrow share one row.
			itemConst.gridY = menuPopup.getNextGridY();
			itemConst.weightX = 1;
			itemConst.gridWidth = 2;
			itemConst.fillWidth = true;
			itemConst.fillHeight = true;
			
			this.widget = widget;
			Constraint widgetConst = widget.getConstraint();
			widgetConst.gridX = 0;
			widgetConst.gridY = menuPopup.getNextGridY();
			widgetConst.weightX = 1;
			widgetConst.anchor = Anchor.Left;
			
			isSubmenu = widget instanceof Menu;
			if(isSubmenu) {
				final Menu subMenu = (Menu)widget;
				// The submenu popup is placed against this row's top-right corner, and update can
				// move it to the left side.
				subMenu.menuPopup.setLocationRef2(this);
				subMenu.menuPopup.setLocationRefAnchor(Anchor.TopRight);
			}
			
			submenuButton = new Button();
			final Constraint submenuButtonGc = submenuButton.getConstraint();
			submenuButtonGc.gridX =1;
			submenuButtonGc.gridY = menuPopup.getNextGridY();
			submenuButtonGc.anchor = Anchor.Center;
			
			setInsets(0, 0, 0, 0);
		}
		
		@Override
		public void update(final UI ui, final long time) {
			final boolean visible = widget.isVisible();
			// Skips the work while the row is hidden in the hierarchy and its visibility already
			// matches the wrapped widget; otherwise the row mirrors the widget's enabled and
			// visible state.
			if(!isVisibleHerited() && isVisible() == visible)
				return;
			final boolean enable = widget.isEnabled();
			setEnabled(enable);
			submenuButton.setEnabled(enable);
			setVisible(visible);
			
			String submenuButtonStyle = "menuNoSubmenu-default";
			if(isSubmenu) {
				final Menu subMenu = (Menu)widget;
				if(subMenu.hasSubmenu())
					submenuButtonStyle = "menuSubmenu-default";
			}
			submenuButton.setStyle(submenuButtonStyle);
			// The arrow shows only for a Menu that has at least one item.
			submenuButton.setVisible(visible && submenuButtonStyle != "menuNoSubmenu-default");
			
			// The row is highlighted while it leads to the focused popup.
			setStyle(hasKeyEventFocus() ? "menuBack-default" : "menuBackOff-default");
			super.update(ui, time);
		}
		
		@Override
		protected void onMouseEntered(final UI ui, final MouseEvent event) {
			super.onMouseEntered(ui, event);
			selectItem(false);
		}

		/**
		 * Selects this item and opens its submenu, if it has one.
		 * @param setFocus whether the submenu popup requests the focus
		 */
		private final void selectItem(boolean setFocus) {
			// Moving the selection first closes any submenu opened from this popup, then the row's
			// own submenu, if any, is opened.
			menuPopup.setSelectedIndex(menuPopup.items.indexOf(this));
			
			Menu subMenu = null;
			if(isSubmenu) {
				final Menu menu = (Menu)widget;
				if(menu.hasSubmenu())
					subMenu = menu;
			}
			
			// The submenu is opened under the Menu that owns the wrapped widget, or under the
			// popup's container for a standalone popup.
			final Menu parentMenu = Menu.getParentMenu(widget);
			if(parentMenu != null)
				Menu.setSubMenu(parentMenu, subMenu);
			else {
				final Panel menuContainer = menuPopup.menuContainer;
				if(menuContainer != null) {
					Menu.setSubMenu(menuContainer, subMenu);
				}
			}
			if(isSubmenu && setFocus)
				((Menu)widget).menuPopup.requestFocus();
		}
		
		@Override
		protected boolean hasKeyEventFocus() {
			MenuPopup selectedPopup = menuPopup;
			Menu menu;
			boolean widgetChainsSelected = true;
			
			// Follow the selected submenus down to the focused popup.
			while (!selectedPopup.hasFocus()) {
				Item item;
				if(selectedPopup.selectedIndex < 0 || selectedPopup.selectedIndex >= selectedPopup.items.size() 
						|| !(item = selectedPopup.items.get(selectedPopup.selectedIndex)).isSubmenu 
						|| !(menu = (Menu)item.widget).hasSubmenu()) {
					widgetChainsSelected = false;
					break;
				}
				selectedPopup = menu.menuPopup;
			}
			
			// Only the selected row of its popup reports focus, so one row per level is
			// highlighted along the open chain.
			if(widgetChainsSelected && menuPopup.items.indexOf(this) == menuPopup.selectedIndex) {
				return true;
			}else {
				return false;
			}
		}
		
		@Override
		protected boolean onKeyReleased(final UI ui, final KeyEvent event) {
			final boolean handle = super.onKeyReleased(ui, event);
			// Keys the row does not handle go to the wrapped widget of a highlighted plain row.
			if(!isSubmenu && !handle && hasKeyEventFocus())
				widget.fireKeyEvent(ui, event);
			
			return handle;
		}
		
		@Override
		protected boolean onKeyPressed(final UI ui, final KeyEvent event) {
			boolean handle = super.onKeyPressed(ui, event);
			// Enter fires the row action unless the row opens a non-empty submenu, which is
			// handled by the popup's key handling instead.
			if(event.getKeyCode() == 10 && (!isSubmenu || !((Menu)widget).hasSubmenu())) {
				this.fireAction(ui, event, "KEY_ENTER");
				handle = true;
			}
			if(!isSubmenu && !handle && hasKeyEventFocus())
				widget.fireKeyEvent(ui, event);
			return handle;
		}
		
		@Override
		protected boolean onKeyTyped(UI ui, KeyEvent event) {
			final boolean handle = super.onKeyTyped(ui, event);
			if(!isSubmenu && !handle && hasKeyEventFocus())
				widget.fireKeyEvent(ui, event);
			
			return handle;
		}
		
		@Override
		protected boolean onActionPerformed(final UI ui, final ActionEvent event) {
			final boolean handle = super.onActionPerformed(ui, event);
			// Row actions reach the wrapped widget with the same command.
			widget.fireAction(ui, event, event.getCommand());
			return handle;
		}
		
		@Override
		protected boolean onMouseReleased(final UI ui, final MouseEvent event) {
			boolean handle = super.onMouseReleased(ui, event);
			// A release that ends a drag, such as dragging to scroll, never triggers the row.
			if(menuPopup.dragged)
				return handle;
			// Button 1 triggers the row only when released outside the wrapped widget itself, and
			// only for rows that open no submenu.
			if((!isSubmenu || !((Menu)widget).hasSubmenu()) && event.getButton() == 1
					&& !widget.isOver(event.getX(), event.getY())) {
				this.fireAction(ui, event, "MOUSE_RELEASE");
				handle = true;
			}
			return handle;
		}
	}
	
	/**
	 * The object the UI holds as the popup; it lets getCurrentMenuPopup recover its owner.
	 */
	final class MenuContainerWrapper extends Panel{
		private final MenuPopup owner = MenuPopup.this;
		
		private MenuContainerWrapper() {}

		@Override
		public final void setVisible(boolean visible) {
			// Keeps the popup's own visibility in step with the wrapper's.
			MenuPopup.this.setVisible(visible);
			super.setVisible(visible);
		}
		
	}
}
