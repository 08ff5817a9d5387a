/*
 * Supplies at most one item, a puzzle card, as a child of a CompositeAdapter, and the lazily
 * created PuzzleCardState decides whether it shows. Binding wires both the card and its play
 * button to open the puzzle screen and logs a show event. The holder's bound flag limits this to
 * once per holder. dismiss() on the holder logs the dismissal and passes it to the state.
 */
package com.gallavio.android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapter.CompositeAdapter
import app.analytics.AnalyticsHolder
import app.wiring.AppFactory
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.zefiro.R
import puzzle.PuzzleCardState

class PuzzleCardViewAdapter : CompositeAdapter.ChildAdapter<PuzzleCardViewAdapter.CardViewHolder>() {
    /**
     * Created through AppFactory on first access, from getItemCount or onCreateViewHolder,
     * whichever runs first.
     */
    private val customization: PuzzleCardState by lazy { AppFactory.createSyncSettings() }

    override fun getItemCount() = if (customization.shouldShowCard) 1 else 0

    override fun getViewTypes()
            = CompositeAdapter.ViewTypeSet(mapOf("puzzle_view_type" to PUZZLE_VIEW_TYPE))

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        // A rebound holder keeps its listeners, so returning here avoids logging PUZZLE_CARD_SHOW
        // again for the same holder.
        if (holder.isBound()) {
            return
        }
        try {
            holder.itemView.setOnClickListener { openPuzzleScreen() }
            holder.itemView
                .findViewById<View>(R.id.puzzle_card_play_button)
                .setOnClickListener { openPuzzleScreen() }

            AnalyticsHolder.monitor.trackEvent(Event.PUZZLE_CARD_SHOW)
        } finally {
            holder.markBound()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.vw_puzzle_card, parent, false
        )

        return CardViewHolder(view, customization)
    }

    override fun getItemViewType(position: Int) = PUZZLE_VIEW_TYPE

    private companion object {
        const val PUZZLE_VIEW_TYPE = 12
    }

    private fun openPuzzleScreen() {
        AnalyticsHolder.monitor.trackEvent(Event.PUZZLE_CARD_OPEN)
        Controller.getInstance().syncManager.showScreenById(Controller.ScreenID.PUZZLE_SCREEN_ID)
    }

    init {
        setHasStableIds(true)
    }

    class CardViewHolder(view: View, private val customization: PuzzleCardState) : RecyclerView.ViewHolder(view) {
        private var bound = false

        fun dismiss() {
            AnalyticsHolder.monitor.trackEvent(Event.PUZZLE_CARD_DISMISS)
            customization.dismiss()
        }

        fun markBound() {
            bound = true
        }

        fun isBound(): Boolean {
            return bound
        }
    }
}
