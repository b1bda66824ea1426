package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * An entry of a menu. It holds a popup of entries (its submenu), shown under it when it is a root
 * menu and clicked, or beside its row when it is an entry of another menu and selected.
 */
public class Menu extends Label {

	/** The open submenu of each menu or popup container. */
	private static final Map<Widget, Menu> openSubMenus = new WeakHashMap<>();

	/** Entries of this menu. */
	final MenuPopup menuPopup;

	public Menu() {
		this(null);
	}

	public Menu(String text) {
		super(text);
		menuPopup = new MenuPopup(this);
		menuPopup.setVisible(false);
		menuPopup.setLocationRef2(this);
	}

	/** Adds an entry (a Menu, a check box...) to the submenu. */
	public boolean add(Widget widget) {
		return menuPopup.add(widget);
	}

	public final boolean addSeparator() {
		return menuPopup.addSeparator();
	}

	/** Whether the submenu has entries. */
	public final boolean hasSubmenu() {
		return menuPopup.hasSubmenu();
	}

	/** Whether this menu is not an entry of a popup. */
	public final boolean isRoot() {
		return enclosingPopup(this) == null;
	}

	/** Returns the menu of which this is an entry, or null. */
	public final Menu getParentMenu() {
		return getParentMenu(this);
	}

	/** Returns the menu of which widget is an entry, or null. */
	public static Menu getParentMenu(Widget widget) {
		final MenuPopup popup = enclosingPopup(widget);
		return popup != null ? popup.menu : null;
	}

	private static MenuPopup enclosingPopup(Widget widget) {
		for (Panel p = widget.getParent(); p != null; p = p.getParent()) {
			if (p instanceof MenuPopup) {
				return (MenuPopup) p;
			}
		}
		return null;
	}

	/**
	 * Closes the submenu open on owner (a menu, or the container of a popup) with the submenus
	 * open on it, then opens subMenu (if not null) in the same container.
	 */
	public static void setSubMenu(Widget owner, Menu subMenu) {
		final Panel container = owner instanceof Menu ? ((Menu) owner).menuPopup.getParent()
				: owner instanceof Panel ? (Panel) owner : null;
		synchronized (openSubMenus) {
			final Menu open = openSubMenus.get(owner);
			if (open != null && open == subMenu && subMenu.menuPopup.getParent() == container && subMenu.menuPopup.isVisible()) {
				return;
			}
			if (open != null) {
				openSubMenus.remove(owner);
				close(open);
			}
			if (subMenu != null && container != null) {
				container.add(subMenu.menuPopup);
				subMenu.menuPopup.setVisible(true);
				// placed again on the next update
				subMenu.menuPopup.lastViewportWidth = -1;
				openSubMenus.put(owner, subMenu);
			}
		}
	}

	private static void close(Menu menu) {
		setSubMenu(menu, null);
		menu.menuPopup.setVisible(false);
		final Panel container = menu.menuPopup.getParent();
		if (container != null) {
			container.remove(menu.menuPopup);
		}
	}

	/**
	 * A root menu opens or closes its submenu; an entry without submenu closes the popup it is in.
	 */
	@Override
	protected boolean onActionPerformed(UI ui, ActionEvent event) {
		boolean consumed = super.onActionPerformed(ui, event);
		if (isRoot()) {
			if (hasSubmenu()) {
				if (menuPopup.isPopupVisible()) {
					menuPopup.hidePopup();
				} else {
					menuPopup.showPopup(ui, new Point(0, 0));
					menuPopup.requestFocus();
				}
				consumed = true;
			}
		} else if (!hasSubmenu()) {
			final MenuPopup current = MenuPopup.getCurrentMenuPopup(ui);
			if (current != null) {
				current.hidePopup();
			}
		}
		return consumed;
	}
}
