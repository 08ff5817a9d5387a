package com.gallavio.android

import android.app.Activity
import android.view.View
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.AbstractSource
import com.gallavio.util.RxUtils
import com.gallavio.zefiro.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import it.sephiroth.android.library.tooltip.Tooltip
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Just In Time tips controller
 */
class JITTipsController {

    /**
     * Reserved tags for tip groups
     */
    enum class TipTag {
        SOURCEHOLDER_FRAGMENT,
        LABELS,
        FAMILY_FRAGMENT
    }

    /**
     * Reserved tags for individual tips
     */
    enum class Tip(val messageKey: String, val viewId: Int) {
        SOURCEHOLDER_FRAGMENT_SHARE("jit_tip_preview_share", R.id.menuid_fragment_share),
        SOURCEHOLDER_FRAGMENT_EDIT("jit_tip_preview_edit", R.id.menuid_fragment_edit),
        SOURCEHOLDER_FRAGMENT_FAVORITE("jit_tip_preview_favorite", R.id.menuid_fragment_mark_non_favorite),
        LABELS_FRAGMENT_ADD_LABEL("jit_tip_label_add_new_item", R.id.menuid_label_create),
        FAMILY_FRAGMENT_POST_TO_FAMILY("jit_tip_family_add_new_item", R.id.menuid_pin_to_family)
    }

    companion object {
        /**
         * Both delays are in milliseconds: the tip appears 1 s after scheduling and stays up for 8
         * s.
         */
        private const val showDelay = 1000
        private const val displayDuration = 8000
        /**
         * Held in the companion object, so it is shared by every controller instance, and
         * cancelScheduled on any instance disposes it.
         */
        private var subscription: Disposable? = null

        /**
         * The default and styled builders both go through here, so they always get the same
         * anchor, duration and balloon style.
         */
        private fun configureTooltip(view: View, message: String, builder: Tooltip.Builder): Tooltip.Builder {
            return builder
                .anchor(view, Tooltip.Gravity.TOP)
                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, displayDuration.toLong())
                .fitToScreen(true)
                .text(message)
                .withArrow(true)
                .withOverlay(true)
                .withStyleId(R.style.tool_tip_balloon_layout)
        }

        private fun createDefaultTooltip(view: View, message: String): Tooltip.Builder =
            configureTooltip(view, message, Tooltip.Builder())

        @JvmStatic
        fun createStyledTooltip(view: View, message: String, styleRes: Int): Tooltip.Builder =
            configureTooltip(view, message, Tooltip.Builder(styleRes))
    }

    /**
     * Returns true if the given milliTimestamp is more than 24 hours ago compared to current time
     */
    private fun isStale(milliTimestamp: Long): Boolean {
        val dayInMillis = 86400000L
        // abs means a timestamp more than 24 hours in the future also counts as stale. 86400000 =
        // 24 * 60 * 60 * 1000.
        return abs(System.currentTimeMillis() - milliTimestamp) > dayInMillis
    }

    /**
     * Each controller instance has its own store, unlike the subscription, which is shared.
     */
    private val store = JitTooltipStore()

    private fun getShownTips(): Single<HashSet<Tip>> = store.getShownTips()

    private fun recordTipShown(tip: Tip) {
        store.markShown(tip)
    }

    private fun getLastShownTime(tag: TipTag): Single<Long> = store.getTagTimestamp(tag)

    private fun recordTagShown(tag: TipTag) {
        store.recordTagTimestamp(tag)
    }

    private fun showTooltip(activity: Activity, tip: Tip, source: AbstractSource?, tag: TipTag) {
        // By the time the delay ends, the view may be gone or hidden. In that case nothing is
        // shown and the tag timestamp is left unchanged.
        activity.findViewById<View>(tip.viewId)
            ?.takeIf {
                it.visibility == View.VISIBLE
            }?.let {
                // Clear any previous tooltip being displayed for the activity
                Tooltip.removeAll(activity)
                val msgs = Controller.getInstance().sourceManager

                // With a source, the message is built from the key and the source name. Without
                // one, only the key is used.
                val text = if (source != null) {
                    msgs.getPairMessage(tip.messageKey, source.name)
                } else {
                    msgs.getMessage(tip.messageKey)
                }

                Tooltip.make(activity, createDefaultTooltip(it, text)).show()
                // The tag timestamp is recorded only after a tooltip is actually displayed.
                recordTagShown(tag)
            }
    }

    private fun scheduleTip(activity: Activity?, tip: Tip, source: AbstractSource?, tag: TipTag) {
        // With a null activity nothing is scheduled, and the previously held subscription stays in
        // place.
        activity ?: return
        // Only the latest scheduled tip is kept here; an earlier pending one is disposed first.
        subscription?.dispose()
        subscription = Observable
            .timer(showDelay.toLong(), TimeUnit.MILLISECONDS, Schedulers.io())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showTooltip(activity, tip, source, tag)
            }, { RxUtils.LOG_ERROR.accept(it) })
    }

    /**
     * Records that the list of given tips have all been shown
     */
    fun recordTipsShown(vararg tips: Tip) {
        // An empty vararg records nothing.
        tips.forEach { tip ->
            recordTipShown(tip)
        }
    }

    /**
     * Cancel any previous  scheduled tips that are still pending
     */
    fun cancelScheduled() {
        // This is a no-op when nothing was scheduled or the tip was already disposed.
        subscription?.dispose()
    }

    /**
     * Picks a random tip out of the given tips (used only when the tag's timestamp is more than 24
     * hours old) less the stored tips, and schedules it for display
     */
    fun showTips(activity: Activity, tag: TipTag, tips: Array<out Tip>, source: AbstractSource? = null) {
        // A timestamp 25 hours old makes the given tips candidates. One 2 hours old yields an
        // empty set.
        val preferences = getLastShownTime(tag)
            .filter {
                isStale(it)
            }.map { tips.toSet() }
            // Empty set when the timestamp is not stale
            .toSingle(HashSet())

        // If no given tip is left (the timestamp is not stale, or every given tip is stored as
        // shown), the filter drops the value and nothing is scheduled.
        Single.zip(preferences, getShownTips(), BiFunction<Set<Tip>, Set<Tip>, Set<Tip>> { tips_, shown ->
            tips_ subtract shown
        })
            .filter { it.isNotEmpty() }
            .map { it.random() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                scheduleTip(activity, it, source, tag)
            }, RxUtils.LOG_ERROR)
    }

    /**
     * Fetch tip various preferences before attempting to show one
     */
    fun displayTips(activity: Activity, tag: TipTag, vararg tips: Tip) = showTips(activity, tag, tips)

}
