package com.altarel.IMP.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.view.PanelLayout;
import com.altarel.IMP.ui.view.PopupPanel;

import res.DimenIds;
import app.res.ResourceIds;
import app.res.StyleIds;

import common.EventBus;
import logging.Logger;

/**
 * MenuController instances coordinate the display of a Menu in a popup panel.
 */

public final class MenuController implements View.OnClickListener, View.OnKeyListener, PopupPanel.PopupPanelListener
{
	// completion listener

	public interface MenuCompletionListener
	{
		/**
		 * Sent to the delegate at the conclusion of an menu-driven operation. If one of the menu's commands was
		 * selected, the command parameter identifies the command; in this case the status is MENU_COMPLETED_OK.
		 * Otherwise, command will be null and the status is MENU_COMPLETED_CANCELLED.
		 *
		 * @param controller The menu controller where the item was selected.
		 * @param command The command that was selected, or null if no command was selected.
		 * @param cancelled The completion status.
		 */

		void menuControllerDidComplete(MenuController controller, MenuItem command, int cancelled);
	}

	// attributes

	private Menu menu;   // the menu to display
	/**
	 * Non-null only between showPanel and complete. isShowing and complete both test it to tell
	 * whether a menu is up.
	 */
	private PopupPanel panel;   // the panel if the menu is a popup menu
	private MenuCompletionListener listener;   // the completion listener
	private boolean centerItem;   // flag indicating whether a menu item should be centered
	/**
	 * Set on the first completion so that later dismiss or panel callbacks do nothing. This
	 * matters when the listener itself calls dismiss().
	 */
	private boolean completed;   // whether the menu has been completed


	// ----------------------------------------------------- public methods

	/**
	 * Constructs a new controller for a given menu. The completion listener is set afterwards when the menu
	 * is displayed.
	 *
	 * @param menu The menu that will be displayed.
	 */

	public MenuController(Menu menu)
	{
		if(menu == null)
			throw new IllegalArgumentException();

		this.menu = menu;
	}

	/**
	 * Shows the menu with its center item aligned to the given position.
	 *
	 * @param anchor The anchor view; must not be null.
	 * @param xOffset The x offset of the popup window.
	 * @param yOffset The y offset of the popup window.
	 * @param gravity The gravity.
	 * @param listener The menu completion listener.
	 */

	public void showAtPosition(View anchor, int xOffset, int yOffset, int gravity, MenuCompletionListener listener)
	{
		showPanel(anchor,xOffset,yOffset,gravity,true,listener);
	}

	/**
	 * Shows the receiver menu. The receiver will appear with its top-left corner aligned with the given offsets.
	 *
	 * @param anchor The anchor view; must not be null.
	 * @param xOffset The x offset of the popup window.
	 * @param yOffset The y offset of the popup window.
	 * @param listener The menu completion listener.
	 */

	public void showAtGravity(View anchor, int xOffset, int yOffset, MenuCompletionListener listener)
	{
		showPanel(anchor,xOffset,yOffset,Gravity.LEFT | Gravity.TOP,false,listener);
	}

	/**
	 * Shows the receiver menu with a given anchor view.
	 *
	 * @param anchor The anchor view; must not be null.
	 * @param listener The menu completion listener.
	 */

	public void show(View anchor, MenuCompletionListener listener)
	{
		showAtGravity(anchor,0,0,listener);
	}

	/**
	 * Dismisses the menu. This will cause a cancel event to be delivered to the controller's completion listener.
	 */

	public final void dismiss()
	{
		complete(null,MENU_COMPLETED_CANCELLED);
	}

	/**
	 * Returns whether the menu is currently being shown.
	 *
	 * @return True if the menu is being shown, otherwise false.
	 */

	public final boolean isShowing()
	{
		return panel != null && panel.isShowing();
	}


	// ----------------------------------------------------- private methods

	/*
	 * Displays the receiver's menu.
	 *
	 * @param anchor The anchor view; must not be null.
	 * @param xOffset The x offset of the popup window.
	 * @param yOffset The y offset of the popup window.
	 * @param gravity The gravity.
	 * @param centerItem Centers the middle item in the menu's location.
	 * @param listener The menu completion listener.
	 */

	private void showPanel(View anchor, int xOffset, int yOffset, int gravity, boolean centerItem, MenuCompletionListener listener)
	{
		if(anchor == null)
			throw new IllegalArgumentException();

		// A second show while the menu is up is ignored, and its offsets and listener are
		// discarded.
		if(isShowing())   // ignore if already showing
			return;

		// publish "will show" event

		EventBus.getInstance().post("menucontroller.will.show",anchor,this);

		// create and configure panel

		completed = false;
		// Must be set before getCenterItem() is called when the panel is shown.
		this.centerItem = centerItem;
		this.listener = listener;
		// Attach before inflating, so that edits to the menu while it is visible reach
		// onMenuChanged.
		menu.setController(this);

		Context context = anchor.getContext();
		PanelLayout menuView = inflatePanel(menu,context);   // create the stack with the menu items

		Resources resources = anchor.getResources();
		// p pads the left and right sides and y pads the top and bottom.
		int p = resources.getDimensionPixelSize(DimenIds.GUTTER);
		int y = resources.getDimensionPixelOffset(DimenIds.PopupMenuYOffset);

		panel = new PopupPanel(context);
		panel.setStyle(StyleIds.UIPanel);
		panel.setBackgroundRes(menu.getStyleRes());
		panel.setPadding(p,y,p,y);
		panel.setListener(this);
		panel.setContentView(menuView);

		panel.show(anchor,xOffset,yOffset,gravity,getCenterItem());
	}

	/*
	 * Returns the view that represents the given menu.
	 *
	 * @param menu The menu to return a view for.
	 * @param context The context.
	 * @return The menu view.
	 */

	private PanelLayout inflatePanel(Menu menu, Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		PanelLayout panel = (PanelLayout)inflater.inflate(menu.getLayoutRes(),null);
		LinearLayout itemContainer = (LinearLayout)panel.findViewById(ResourceIds.ItemContainer);
		int l = menu.getItemCount();
		int i;

		for(i = 0; i < l; i++)
		{
			MenuItem item = menu.getItem(i);
			// attachToRoot is false so that the layout params come from the container while the
			// view is added explicitly below.
			View itemView = inflater.inflate(item.getLayoutRes(),itemContainer,false);

			item.bindView(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnKeyListener(this);
			// The tag is how onClick and onKey map a view back to its item.
			itemView.setTag(item);
			itemContainer.addView(itemView);
		}

		return panel;
	}

	/*
	 * Invoked when the user selects an item from the menu.
	 *
	 * @param item The selected item.
	 */

	private void onItemSelected(MenuItem item)
	{
		// A disabled item does nothing, and the menu stays open.
		if(!item.isEnabled())
			return;

		// The check state is toggled before completion, so the listener already sees the new
		// state.
		if(item.isCheckable())
			item.setChecked(!item.isChecked());

		complete(item,MENU_COMPLETED_OK);
	}

	/*
	 * Completes the menu operation, notifies the listener and hides the panel.
	 */

	private void complete(MenuItem item, int status)
	{
		// A null panel means the menu was never shown or has already been torn down. The flag
		// covers re-entry from inside the listener call below.
		if(panel == null || completed)   // ignore if not showing
			return;

		completed = true;

		if(listener != null)
		{
			try
			{
				// Listener exceptions are logged and swallowed, so the teardown below always runs.
				listener.menuControllerDidComplete(this,item,status);
			}
			catch(Exception e)
			{
				Logger.error("RP-Application",e.getMessage(),e);
			}
		}

		listener = null;
		releaseItemViews();
		menu.setController(null);

		// Captured before the panel reference is dropped, because the hide event needs the anchor.
		View anchorView = panel.getAnchorView();

		// Detach before dismissing, so this controller gets no further panel callbacks for this
		// panel.
		panel.setListener(null);
		panel.dismiss();
		panel = null;

		EventBus.getInstance().post("menucontroller.did.hide",anchorView,this);
	}

	/*
	 * Returns the item to center in the menu's location on screen.
	 *
	 * @return The center item.
	 */

	private MenuItem getCenterItem()
	{
		if(!centerItem)   // don't center unless requested
			return null;

		// return the item at the center position

		int l = menu.getItemCount();

		// Picks index l / 2. For example, 5 items give index 2, the exact middle. 4 items give
		// index 2, the lower of the two middle items. An empty menu gives no item.
		return (l > 0 ? menu.getItem(l / 2) : null);
	}

	/*
	 * Removes all references to associated item views in the menu (they will be rebuilt if the menu is ever
	 * presented again).
	 */

	private void releaseItemViews()
	{
		int l = menu.getItemCount();
		int i;

		for(i = 0; i < l; i++)
			menu.getItem(i).clearViews();
	}


	// ----------------------------------------------------- listener methods

	/**
	 * Invoked by the menu when changes occur to the menu or to one the menu's items.
	 *
	 * @param menu The menu that was modified.
	 * @param changeFlag The type of change (see the MENU_CHANGE constants below).
	 * @param affectedItem If the change is indicative of an item, that item.
	 */

	void onMenuChanged(Menu menu, int changeFlag, MenuItem affectedItem)
	{
		// An item-only change does not rebuild the panel. A content change re-inflates every item
		// view, which rebinds each item to its new view.
		if(isShowing() && changeFlag != MENU_CHANGE_ITEM)   // rebuild the panel unless only an item changed
		{
			PanelLayout menuView = inflatePanel(this.menu,panel.getContext());

			panel.setContentView(menuView);
		}
	}


	// ---------------------------------------------------------------------
	// PopupPanel.PopupPanelListener implementation
	// ---------------------------------------------------------------------

	/**
	 * Invoked when the panel has been dismissed on the user's behalf.
	 */

	@Override
	public void onPanelDismissed()
	{
		// A dismissal made on the user's behalf reaches the listener as MENU_COMPLETED_CANCELLED
		// with a null item.
		dismiss();
	}


	// ---------------------------------------------------------------------
	// View.OnClickListener implementation
	// ---------------------------------------------------------------------

	/**
	 * Callback method to be invoked when the view has been clicked.
	 *
	 * @param view The view that was clicked.
	 */

	@Override
	public void onClick(View view)
	{
		if(view.getTag() instanceof MenuItem)
			onItemSelected((MenuItem)view.getTag());
	}


	// ---------------------------------------------------------------------
	// View.OnKeyListener implementation
	// ---------------------------------------------------------------------

	/**
	 * Called when a hardware key is dispatched to a view. Releasing the enter or center key on an item view
	 * selects that item.
	 *
	 * @param view The view that currently has focus.
	 * @param keyCode The code for the physical key that was pressed.
	 * @param event The KeyEvent object containing full information about the event.
	 * @return True if the event was handled, otherwise false.
	 */

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		// Only key release acts, so one press selects the item once.
		if(event.getAction() == KeyEvent.ACTION_UP)
		{
			if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
				if(view.getTag() instanceof MenuItem)
				{
					onItemSelected((MenuItem)view.getTag());

					return true;
				}
			}
		}

		// Other keys and actions are left for the view to handle.
		return false;
	}


	// ----------------------------------------------------- public constants

	/**
	 * Indicates that a menu was completed successfully.
	 */

	public static final int MENU_COMPLETED_OK = 0;


	/**
	 * Indicates that a menu was completed due to being cancelled.
	 */

	public static final int MENU_COMPLETED_CANCELLED = 1;


	/**
	 * Flag indicating that the menu's contents have changed.
	 */

	public static final int MENU_CHANGE_CONTENT = 0x0001;


	/**
	 * Flag indicating that a menu item has changed.
	 */

	public static final int MENU_CHANGE_ITEM = 0x0002;
}
