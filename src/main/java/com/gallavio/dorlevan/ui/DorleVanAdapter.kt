/*
 * Binds a list of MediaSharedLink models to RecyclerView rows. Each row shows a localized item
 * count, a single date or a date range, a cover image and an overflow menu. A row tap goes to
 * clickCallback, which gets the date text as the title. A menu choice goes to menuCallback as a
 * delete or a share. The list is replaced only through setItems, which redraws every row, or
 * through replaceItemsAndNotifyRemoved, which animates the removal of one row.
 */
package com.gallavio.dorlevan.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import views.ItemImageHelper
import support.CardMenuInflater
import com.gallavio.client.customization.Customization
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ThumbnailUrlSource
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.zefiro.R
import messages.MessageLookup
import org.joda.time.DateTime

class DorleVanAdapter(
        dorleVan: List<MediaSharedLink>,
        private val context: Context,
        private val imageLoader: ImageLoader,
        private val imageUrlProvider: ThumbnailUrlSource,
        private val customization: Customization,
        private val localization: MessageLookup,
        sharedMediaLinkMenuCallback: MediaSharedLinkMenuListener,
        clickLinkCallback: MediaSharedLinkClickCallback,
        itemImageHelper: ItemImageHelper
) : RecyclerView.Adapter<SharedLinkViewHolder>() {

//region Properties

    val menuCallback = sharedMediaLinkMenuCallback
    val clickCallback = clickLinkCallback
    private val itemImageHelper = itemImageHelper

    /**
     * The setter is private, so each swap goes through a method that pairs it with a RecyclerView
     * notify call.
     */
    var items = dorleVan
        private set

    //endregion

//region Adapter

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharedLinkViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.shared_link_view, parent, false)
        return SharedLinkViewHolder(v)
    }

    override fun onBindViewHolder(holder: SharedLinkViewHolder, position: Int) {

        val sharedLink = items[position]

        holder.itemsCountText.text = localization.getIndexedMessage("shared_link_items_count",
                sharedLink.itemsCount)

        holder.apply {

            var dateText: String
            // Both ends are cut to the start of their day in the default time zone, so only the
            // calendar day is compared. For example, 09:00 and 18:00 on the same day give one date
            // with its weekday, while different days give a range message.
            dateText = if (DateTime(sharedLink.itemsDateFrom).withTimeAtStartOfDay() == DateTime(sharedLink.itemsDateTo).withTimeAtStartOfDay()) {
                localization.formatDateWithWeekday(sharedLink.itemsDateTo)
            } else {
                localization.getRangeMessage(sharedLink.itemsDateFrom, sharedLink.itemsDateTo)
            }

            dateRangeText.text = dateText

            // The listener is set again on every bind, so a recycled holder always reports the
            // link now at this position. The shown date text is passed on as the title.
            rootView.setOnClickListener {
                clickCallback.handleClick(sharedLink, dateText)
            }

            itemImageHelper.bindCover(sharedLink.cover.itemId, sharedLink.cover.itemName, sharedLink.cover.itemMediaType, "",
                    image)

            bindMenu(itemMenu, sharedLink)
        }

    }

    /**
     * The caller must pass a list that already lacks the removed entry, so that its size is one
     * less than before; otherwise the notify call disagrees with getItemCount.
     */
    fun replaceItemsAndNotifyRemoved(newDorleVan: List<MediaSharedLink>, position: Int) {
        items = newDorleVan
        notifyItemRemoved(position)
    }

    private fun bindMenu(view: ActionMenuView, sharedLink: MediaSharedLink) {

        // Recycled holders keep the previous row's menu items, so the menu is emptied before
        // inflating to avoid duplicate entries.
        view.menu.clear()

        val inflater = CardMenuInflater(context)
        inflater.inflate(R.menu.menu_media_shared_link, view.menu)

        // The callback captures this row's sharedLink and is replaced on every bind.
        view.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.menuid_delete_media_shared_link ->
                        return menuCallback.onDeleteClicked(sharedLink)
                    R.id.menuid_share_media_shared_link ->
                        return menuCallback.onShareClicked(sharedLink)
                }
                // Any other menu id is left unhandled.
                return false
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
    }

    override fun getItemCount() = items.size

    /**
     * This rebinds every row without item animations.
     */
    fun setItems(newDorleVan: List<MediaSharedLink>) {
        items = newDorleVan
        notifyDataSetChanged()
    }

    //endregion

}
