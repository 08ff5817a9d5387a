package com.altarel.IMP.ui.menu;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;
import com.altarel.util.URL;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * A class that represents a menu item, i.e. the smallest selectable component in a menu.
 */

public class MenuItem
{
	// members

	private Menu menu;   // parent menu
	private int listLayoutRes;   // layout resource for an item in a list menu
	private int popupLayoutRes;   // layout resource for an item in a popup menu
	private CharSequence title;   // item's title
	private TextUtils.TruncateAt ellipsize;   // item ellipsize policy
	private boolean checkable;   // indicates whether the item is check-able and can be checked
	private boolean checked;   // indicates whether the menu is currently checked (if check-able)
	private boolean enabled;   // indicates whether the item is enabled and selectable
	private Object data;   // the arbitrary data object associated with this item.
	private int commandId;   // the command identifier of the item
	/**
	 * title and titleRes are exclusive. Setting either one clears the other (title becomes "",
	 * titleRes becomes 0).
	 */
	private int titleRes;   // the menu title resource, or 0 if not a resource

	// Image management attributes and constants

	private static final int OFF = 0;   // the item's default state image
	/**
	 * hasImage reads indices 0 to RING-1 of every non-null image array, so each such array needs
	 * at least RING entries.
	 */
	private static final int RING = 3;   // the number of image ID states

	private Bitmap[] images;   // the menu item images
	private URL[] imageUrls;   // the menu item image URLs
	private int[] imageResIds;   // the image resources associated with the item
	private Bitmap placeholderImage;
	private boolean maskImage;   // whether the image view should apply a mask

	// user interface support

	private View view;   // base view retained for convenience
	private ImageView imageView;   // the image view retained from the item's view


	// ----------------------------------------------------- public methods

	/**
	 * Constructs a menu item.
	 *
	 * @param listLayoutRes The layout resource for the item in a list menu.
	 * @param popupLayoutRes The layout resource for the item in a popup menu.
	 */

	MenuItem(int listLayoutRes, int popupLayoutRes)
	{
		// The title stays null until setTitle or setTitleRes is called. bindView reads its length,
		// so the factory methods always set one.
		this.listLayoutRes = listLayoutRes;
		this.popupLayoutRes = popupLayoutRes;
		ellipsize = TextUtils.TruncateAt.END;
		enabled = true;
	}

	/**
	 * Creates a menu item with a given title.
	 *
	 * @param title The item title.
	 * @return The menu item.
	 */

	public static MenuItem createWithTitle(CharSequence title)
	{
		MenuItem item = new MenuItem(LayoutIds.vertical_menu_item,LayoutIds.popup_menu_item);

		item.setTitle(title);

		return item;
	}

	/**
	 * Creates a menu item with a title obtained from a string resource.
	 *
	 * @param titleRes The title resource identifier.
	 * @return The menu item.
	 */

	public static MenuItem createWithTitleRes(int titleRes)
	{
		MenuItem item = new MenuItem(LayoutIds.vertical_menu_item,LayoutIds.popup_menu_item);

		item.setTitleRes(titleRes);

		return item;
	}

	/**
	 * Sets the checked state of the item. Has no effect unless the item is check-able.
	 *
	 * @param checked True if the item should be checked, otherwise false.
	 */

	public void setChecked(boolean checked)
	{
		// Has no effect on a non-checkable item, and no notification is sent when the value is
		// unchanged.
		if(isCheckable() && this.checked != checked)
		{
			this.checked = checked;
			notifyMenuChanged();
		}
	}

	/**
	 * Sets whether the item is enabled or disabled. This state controls the menu item's selectable state.
	 *
	 * @param enabled True if the menu item should be enabled, otherwise false.
	 */

	public void setEnabled(boolean enabled)
	{
		if(this.enabled != enabled)
		{
			this.enabled = enabled;
			notifyMenuChanged();
		}
	}

	/**
	 * Sets the ellipsizing mode for the item.
	 *
	 * @param ellipsize The TextUtils.TruncateAt value that specifies the ellipsize mode for the item (such as
	 * TextUtils#TruncateAt.END).
	 */

	public void setEllipsize(TextUtils.TruncateAt ellipsize)
	{
		this.ellipsize = ellipsize;
	}

	/**
	 * Assigns the menu's title.
	 *
	 * @param title The menu's title.
	 */

	public void setTitle(CharSequence title)
	{
		// A null title is stored as "", so bindView can test its length.
		this.title = (title == null ? "" : title);
		titleRes = 0;

		notifyMenuChanged();
	}

	/**
	 * Assigns the given title resource to the menu.
	 *
	 * @param titleRes The title resource identifier.
	 */

	public void setTitleRes(int titleRes)
	{
		this.titleRes = titleRes;
		title = "";

		notifyMenuChanged();
	}

	/**
	 * Sets the item's command identifier.
	 *
	 * @param commandId The commandId to associate with the item.
	 */

	public void setId(int commandId)
	{
		this.commandId = commandId;
	}

	/**
	 * Returns the item's command identifier.
	 *
	 * @return The command identifier.
	 */

	public int getId()
	{
		return commandId;
	}

	/**
	 * Associates the given data object with the item.
	 *
	 * @param data The data object to associate with the menu item.
	 */

	public void setData(Object data)
	{
		this.data = data;
	}

	/**
	 * Returns whether the item is enabled.
	 *
	 * @return True if the menu item is enabled, otherwise false.
	 */

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Returns whether the menu item is check-able.
	 *
	 * @return True if the menu item is check-able, otherwise false.
	 */

	public boolean isCheckable()
	{
		return checkable;
	}

	/**
	 * Returns whether the menu item is checked.
	 *
	 * @return True if the menu item is checked, otherwise false.
	 */

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * Returns the menu's image for a given state.
	 *
	 * @param state An identifier indicating the state whose image should be returned.
	 * @return The image, or null if there is none.
	 */

	public Bitmap getImage(int state)
	{
		// When images is set, state must lie in 0..RING-1. The same holds for the resource and URL
		// getters.
		return (images != null ? images[state] : null);
	}

	/**
	 * Returns the menu's image resource for a given state.
	 *
	 * @param state An identifier indicating the state whose image should be returned.
	 * @return The image resource identifier, or 0 if there is none.
	 */

	public int getImageResId(int state)
	{
		return (imageResIds != null ? imageResIds[state] : 0);
	}

	/**
	 * Returns the URL of the menu's image for a given state.
	 *
	 * @param state An identifier indicating the state whose image URL should be returned.
	 * @return The menu's image URL, or null if there is none.
	 */

	public URL getImageUrl(int state)
	{
		return (imageUrls != null ? imageUrls[state] : null);
	}

	/**
	 * Notifies the parent menu, if any, that the item has changed.
	 */

	final void notifyMenuChanged()
	{
		// An item without a menu only stores the change, and it appears once the item is bound.
		if(menu != null)
			menu.onItemUpdated(this);
	}

	/**
	 * Returns the item's associated data object.
	 *
	 * @return The item's data object.
	 */

	public Object getData()
	{
		return data;
	}

	/**
	 * Assigns the menu to the item.
	 *
	 * @param menu The item's parent menu.
	 */

	public void setMenu(Menu menu)
	{
		this.menu = menu;
	}

	/**
	 * Returns the menu item's item layout resource.
	 *
	 * @return The layout resource suitable for an item in a Menu.
	 */

	final int getLayoutRes()
	{
		// Before the item is added to a menu, the list layout is used.
		return (isInPopupMenu() ? popupLayoutRes : listLayoutRes);
	}

	/**
	 * Returns the menu that owns this item.
	 *
	 * @return The menu that owns this item.
	 */

	public Menu getMenu()
	{
		return menu;
	}

	/**
	 * Binds the item to its inflated view and fills in the view's title and image.
	 *
	 * @param view The item's base view.
	 */

	void bindView(View view)
	{
		this.view = view;

		imageView = (ImageView)view.findViewById(ResourceIds.ItemImage);

		TextView text = (TextView)view.findViewById(ResourceIds.ItemText);

		if(text != null)
		{
			if(titleRes != 0)
				text.setText(titleRes);
			else
				text.setText(title);

			// The text view is hidden when there is neither a resource nor a non-empty title.
			text.setVisibility(title.length() > 0 || titleRes != 0 ? View.VISIBLE : View.GONE);
			text.setEllipsize(ellipsize);
		}

		if(imageView != null)
		{
			imageView.setContentMode(1);
			imageView.setPlaceholderContentMode(1);
			imageView.setMaskType(maskImage ? 1 : 0);
		}

		// A freshly bound view always shows the default (OFF) state image.
		updateImage(OFF);

		this.view.setEnabled(enabled);
		// The selected state shows the check mark only for checkable items.
		this.view.setSelected(checkable && checked);
	}

	/*
	 * Determines whether the item appears in a popup menu.
	 *
	 * @return True if the item is a popup menu, otherwise false.
	 */

	private boolean isInPopupMenu()
	{
		return (menu != null && menu.isPopup());
	}

	/*
	 * Removes all view references from the menu item.
	 */

	void clearViews()
	{
		imageView = null;
		view = null;
	}

	/*
	 * Updates the menu item's image (whether it is an image or placeholder).
	 *
	 * @param state An identifier indicating the state whose image should be displayed.
	 */

	void updateImage(int state)
	{
		// Unbound items ignore image updates, because bindView calls this again when a view is
		// attached.
		if(view == null)   // ignore if view not bound
			return;

		if(imageView != null)
		{
			if(hasImage())
			{
				Bitmap image = getImage(state);
				int imageResId = getImageResId(state);
				URL imageUrl = getImageUrl(state);

				// Each source falls back on its own. For example, if state 2 has only a resource
				// while OFF has a bitmap, the OFF bitmap is filled in and wins, because bitmaps
				// take priority over resources, and resources over URLs.
				if(state != OFF)   // perform fallback processing if the state is something other than default
				{
					if(image == null)
						image = getImage(OFF);
					if(imageResId == 0)
						imageResId = getImageResId(OFF);
					if(imageUrl == null)
						imageUrl = getImageUrl(OFF);
				}

				if(image != null)
					imageView.setImage(image);
				else if(imageResId != 0)
					imageView.setImageResource(imageResId);
				else if(imageUrl != null)
					imageView.setImageURL(imageUrl);
				else
					imageView.setImage(null);

				// The placeholder is set even when a real image exists.
				imageView.setPlaceholderImage(getPlaceholderImage());
				imageView.setVisibility(View.VISIBLE);
			}
			else
			{
				imageView.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Determines whether the item has any kind of image or placeholder.
	 *
	 * @return True if the item has an image, otherwise false.
	 */

	final boolean hasImage()
	{
		// determine whether the item has any kind of image

		int i;

		for(i = 0; i < RING; i++)
		{
			if(images != null && images[i] != null)
				return true;
			if(imageUrls != null && imageUrls[i] != null)
				return true;
			if(imageResIds != null && imageResIds[i] != 0)
				return true;
		}

		// A placeholder alone counts as an image, so the image view stays visible to show it.
		return placeholderImage != null;
	}

	/*
	 * Returns the item's placeholder image.
	 *
	 * @return The placeholder image, or null if there is none.
	 */

	public Bitmap getPlaceholderImage()
	{
		return placeholderImage;
	}
}
