package com.gallavio.ui.share

import androidx.core.content.res.ResourcesCompat
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.android.TintHelper
import com.gallavio.zefiro.R

/**
 * Shows each entry as a card. An entry whose isVisible returns true gets an accent-tinted
 * icon and no action button or more-info section.
 */
class ShareAdapter(
        private val shareCards: List<ShareEntry>,
        private val context: Context) : RecyclerView.Adapter<ShareViewHolder>() {

    /**
     * The accent tint marks an active entry. Inactive entries use the very light foreground color.
     */
    private fun getIconColor(activeCallback: Boolean) =
            when (activeCallback) {
                true -> context.resources.getColor(R.color.accent)
                else -> context.resources.getColor(R.color.custom_main_foreground_very_light_color)
            }

    private fun getImage(shareEntry: ShareEntry, activeCallback: Boolean): Drawable {
        val image = ResourcesCompat.getDrawable(
                context.resources,
                shareEntry.iconResId,
                null)
        val drawable: Drawable = TintHelper.tintDrawable(image, getIconColor(activeCallback))
        return drawable
    }

    /**
     * attachToRoot is false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_share_card, parent, false)

        return ShareViewHolder(view)
    }

    private fun onMoreInfoClicked(
            description: TextView,
            moreToggleText: TextView,
            moreToggleIcon: ImageView) {

        // The description's visibility is the only toggle state. Anything other than VISIBLE,
        // including INVISIBLE, counts as collapsed and expands on click.
        if (description.getVisibility() == View.VISIBLE) {
            description.setVisibility(View.GONE)
            // "show more" icon
            moreToggleIcon.setImageResource(2131230823)
            moreToggleText.setText(R.string.common_more)
        } else {
            description.setVisibility(View.VISIBLE)
            // "show less" icon
            moreToggleIcon.setImageResource(2131230824)
            moreToggleText.setText(R.string.common_less)
        }
    }

    class ActionClickListener(private val shareEntry: ShareEntry) : View.OnClickListener {
        override fun onClick(v: View) {
            shareEntry.onClick.invoke()
        }
    }

    override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
        val shareEntry = shareCards[position]
        // isVisible runs on every bind, so the card reflects its result at bind time rather
        // than a cached value.
        val androidJoinedOk = shareEntry.isVisible.invoke()

        holder.title.text = shareEntry.title
        holder.entryImage.setImageDrawable(getImage(shareEntry, androidJoinedOk))

        // Holders are recycled, so both branches must set visibility. Otherwise a reused card
        // would keep the previous entry's state.
        if (androidJoinedOk) {
            holder.actionButton.visibility = View.GONE
            holder.moreInfoLayout.visibility = View.GONE
        } else {
            holder.actionButton.visibility = View.VISIBLE
            holder.moreInfoLayout.visibility = View.VISIBLE
        }

        // the description starts collapsed
        holder.description.visibility = View.GONE
        // "show more" icon
        holder.moreInfoIcon.setImageResource(2131230823)
        holder.moreInfoButton.setText(R.string.common_more)

        holder.actionButton.text = shareEntry.actionLabel
        holder.description.text = shareEntry.subtitle
        // The whole card runs onClick, not just the action button. Rebinding replaces the
        // listener, so a recycled card never fires an old entry.
        holder.rootView.setOnClickListener(ShareAdapter.ActionClickListener(shareEntry))

        // The icon and the text drive the same toggle. Both read the live description visibility,
        // which stays in step with the collapse on bind.
        holder.moreInfoIcon.setOnClickListener {
            onMoreInfoClicked(holder.description, holder.moreInfoButton, holder.moreInfoIcon)
        }
        holder.moreInfoButton.setOnClickListener {
            onMoreInfoClicked(holder.description, holder.moreInfoButton, holder.moreInfoIcon)
        }
    }

    override fun getItemCount(): Int {
        return shareCards.size
    }
}
