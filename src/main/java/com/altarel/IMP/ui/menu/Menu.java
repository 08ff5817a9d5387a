package com.altarel.IMP.ui.menu;

import java.util.ArrayList;

import app.res.DrawableIds;
import app.res.LayoutIds;

/**
 * Represents a menu that can be presented (shown) on the screen.
 */
public final class Menu
{
	// members

	private boolean popup;   // the type of menu (such as a popup menu, or list menu), supplied at creation
	/**
	 * Set by MenuController.showPanel and cleared when the menu completes, so it is null whenever
	 * the menu is not on screen.
	 */
	private MenuController controller;   // the menu's controller, assigned when it is shown
	private ArrayList<MenuItem> items;   // the items in the menu
	private boolean batching;   // flag indicating whether batching is in progress
	/**
	 * While batching is set, notifyChanged ORs each flag in here instead of calling the
	 * controller.
	 */
	private int changeFlags;   // the change flags that have been collected while batching


	// ----------------------------------------------------- public methods

	/**
	 * Constructs a new popup menu.
	 *
	 * @return The Menu object corresponding to the newly created menu.
	 */

	public static Menu createPopupMenu()
	{
		return new Menu(true);
	}

	/**
	 * Constructs a new menu.
	 *
	 * @return The Menu object corresponding to the newly created menu.
	 */

	public static Menu createMenu()
	{
		return new Menu(false);
	}

	/**
	 * Returns the item at the specified position.
	 *
	 * @param index The index of the item to retrieve.
	 * @return The MenuItem that represents the item at the array index.
	 */

	public MenuItem getItem(int index)
	{
		// Throws IndexOutOfBoundsException unless 0 <= index < getItemCount().
		return items.get(index);
	}

	/**
	 * Appends an item with a title obtained from a string resource to the menu.
	 *
	 * @param titleRes The resource identifier for the item title.
	 * @param id The command identifier for the item.
	 * @return The MenuItem object that was added to the menu.
	 */

	public MenuItem addResourceItem(int titleRes, int id)
	{
		MenuItem item = MenuItem.createWithTitleRes(titleRes);

		item.setId(id);
		appendItem(item);

		return item;
	}

	/**
	 * Appends an item with a given title to the menu.
	 *
	 * @param title The title for the item.
	 * @param id An int that uniquely identifies the item.
	 * @param data An arbitrary data object to associate with the item.
	 * @return The MenuItem object that was added to the menu.
	 */

	public MenuItem addTextItem(CharSequence title, int id, Object data)
	{
		MenuItem item = MenuItem.createWithTitle(title);

		item.setId(id);
		item.setData(data);
		appendItem(item);

		return item;
	}

	// ----------------------------------------------------- private methods

	/*
	 * Returns the layout resource of the menu, depending on whether it is a popup or a list menu.
	 *
	 * @return The layout resource.
	 */

	int getLayoutRes()
	{
		return (popup ? LayoutIds.menu_popup : LayoutIds.menu_list);
	}

	/*
	 * Returns the panel resource for the menu, depending on whether it is a popup or a list menu.
	 *
	 * @return The panel resource.
	 */

	int getStyleRes()
	{
		return (popup ? DrawableIds.PopupMenu : DrawableIds.ListMenu);
	}

	/*
	 * Constructs a menu of the given type.
	 *
	 * @param popup True for a popup menu, false for a list menu.
	 */

	private Menu(boolean popup)
	{
		this.popup = popup;

		items = new ArrayList<>();
	}

	/*
	 * Invokes the change event listener.
	 */

	void notifyChanged(int changeFlag, MenuItem item)
	{
		// While batching, changes are only collected and the controller is not called. With no
		// controller, meaning the menu is not shown, the change is dropped, because the panel is
		// built from the current items at the next show.
		if(batching)
			changeFlags |= changeFlag;
		else if(controller != null)
			controller.onMenuChanged(this, changeFlag, item);
	}

	/**
	 * Assigns the controller for this menu to the given one. This method is typically invoked by the controller.
	 *
	 * @param controller The controller that will hold this menu, or null to relinquish the current controller.
	 */

	public void setController(MenuController controller)
	{
		this.controller = controller;
	}

	/**
	 * Returns whether the menu is a popup menu.
	 *
	 * @return True if the menu is a popup menu, otherwise false.
	 */

	final boolean isPopup()
	{
		return popup;
	}

	/**
	 * Appends a menu item to the menu.
	 *
	 * @param item The item to append.
	 */

	public void appendItem(MenuItem item)
	{
		// Inserting at size() puts the item last.
		insertItem(item,items.size());
	}

	/**
	 * Inserts a menu item into the menu at a given position.
	 *
	 * @param item The item to insert.
	 * @param position The position (0 based) to insert the item at.
	 */

	public void insertItem(MenuItem item, int position)
	{
		if(item == null)
			throw new NullPointerException();
		// An item belongs to at most one menu. A second add throws before the list is touched, so
		// a failed insert leaves the menu unchanged.
		if(item.getMenu() != null)
			throw new IllegalArgumentException();

		// assigns the menu to the item

		items.add(position,item);
		// The back link lets the item report its own updates through onItemUpdated and choose its
		// popup or list layout.
		item.setMenu(this);

		// A content change makes a showing controller rebuild the whole panel.
		notifyChanged(MenuController.MENU_CHANGE_CONTENT,null);
	}

	/**
	 * Returns the number of items that the menu contains.
	 *
	 * @return The number of item.
	 */

	public int getItemCount()
	{
		return items.size();
	}


	// ----------------------------------------------------- listener methods

	/**
	 * Invoked by associated menu items whenever changes occur to the item's attributes.
	 *
	 * @param item The item that was modified.
	 */

	void onItemUpdated(MenuItem item)
	{
		notifyChanged(MenuController.MENU_CHANGE_ITEM, item);
	}
}
