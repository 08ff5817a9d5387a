/*
 * Runs a carousel of marketing slides in a ViewPager, with each page showing one image and one
 * text from the fixed slides list, and a dots indicator bound to the pager. onViewCreated installs
 * an inline PagerAdapter that inflates and attaches one page per position. It also adds a
 * page-change listener that logs each selected slide and swaps the Next button for the gallery
 * button on the last slide. Next moves forward one page, back moves back one page until the first
 * page, and the gallery button logs the main action and asks the controller's sync manager to open
 * the home screen with the gallery widget.
 */
package com.gallavio.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.android.activities.MarketingFrameActivity
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MainScreenController
import com.gallavio.zefiro.R
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

import app.analytics.AnalyticsHolder
import analytics.monitor.AnalyticsExtras

class MarketingFramesFragment : MarketingFrameActivity(R.layout.fragment_marketing_frames_multiple_page){

    /**
     * Data class representing a single slide in the marketing frames carousel.
     * Holds both the image and text string that will be displayed in the slide.
     *
     * @param imageResId The resource ID of the image to be displayed in the slide.
     * @param textResId The the resource ID of the text to be displayed in the slide.
     */
    private data class Slide(
        val imageResId: Int,
        val textResId: Int
    )

    /**
     * List order is page order: pager position n shows slides[n], and getCount, the last-slide
     * check and the button swap all depend on this list's size.
     */
    private val slides = listOf(
        Slide(2131232334, R.string.marketing_frames_activity_multiple_page_slide_1),
        Slide(2131232335, R.string.marketing_frames_activity_multiple_page_slide_2),
        Slide(2131232336, R.string.marketing_frames_activity_multiple_page_slide_3),
        Slide(2131232337, R.string.marketing_frames_activity_multiple_page_slide_4),
    )

    /**
     * Steps the pager one page left with animation and returns true; on the first page it returns
     * false to report that back was not handled here.
     */
    override fun onBackPressed(): Boolean {
        val viewPager = requireView().findViewById<ViewPager>(R.id.marketing_frames_slides)
        return if (viewPager.currentItem > 0) {
            viewPager.setCurrentItem(viewPager.currentItem - 1, true)
            true
        } else {
            false
        }
    }

    /**
     * Sets the button listeners and updates the action button visibility according to the slides number.
     * @param view Fragment's view
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager = view.findViewById<ViewPager>(R.id.marketing_frames_slides)

        // Each page is a plain inflated view that also serves as its own key object, which is why
        // isViewFromObject compares the view with the key and destroyItem casts the key back to a
        // View.
        viewPager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun getCount(): Int {
                return slides.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Inflated with attachToRoot false and then added by hand, because instantiateItem
                // must both add the page to the container and return it.
                val layout = LayoutInflater.from(requireContext()).inflate(
                    R.layout.fragment_marketing_frames_carousel_page,
                    container,
                    false
                )
                container.addView(layout)
                val slideModel = slides[position]
                layout.findViewById<ImageView>(R.id.marketing_frames_carousel_image).setImageResource(slideModel.imageResId)
                layout.findViewById<TextView>(R.id.marketing_frames_carousel_text).setText(slideModel.textResId)
                return layout
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                trackSlide(position)
                // On the last position (index 3 with four slides) only the gallery button shows,
                // and every other position shows only Next; both branches set both buttons so that
                // swiping back from the last page restores Next.
                if (position == slides.size - 1) {
                    view.findViewById<View>(R.id.fragment_marketing_frames_next_button).visibility = View.GONE
                    view.findViewById<View>(R.id.fragment_marketing_frames_go_to_gallery_button).visibility = View.VISIBLE
                } else {
                    view.findViewById<View>(R.id.fragment_marketing_frames_next_button).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.fragment_marketing_frames_go_to_gallery_button).visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        val dots = view.findViewById<DotsIndicator>(R.id.marketing_frames_dots_layout)
        dots.setViewPager(viewPager)

        // Set up the button to take user to Home Screen -> Gallery Screen.
        view.findViewById<Button>(R.id.fragment_marketing_frames_go_to_gallery_button).setOnClickListener {
                trackMarketingMainAction()
                Controller.getInstance().syncManager.showScreenBundle(
                    Controller.ScreenID.HOME_SCREEN_ID,
                    Bundle().apply { putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.GALLERY_WIDGET) }
                )
        }

        view.findViewById<Button>(R.id.fragment_marketing_frames_next_button).setOnClickListener {
            // ViewPager clamps the index to the page count, and Next is hidden on the last page in
            // any case.
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
    }

    override fun setupFrames() {
        // Logs the first slide directly because the page-change listener only reports pages that
        // are selected afterwards; trackSlide turns index 0 into slide "1".
        trackSlide(0)
    }

    /**
     * Track user's view of each slide in the marketing frames carousel.
     *
     * @param index position of the slide to be tracked.
     */
    private fun trackSlide(index: Int) {
        // Slide numbers are sent one-based as strings, so position 0 is logged as "1" and position
        // 3 as "4".
        AnalyticsHolder.monitor.trackEvent(
            Event.MARKETING_FRAMES_CAROUSEL_SCREEN,
            AnalyticsExtras().apply {
                this.putString(ExtraKey.SLIDE, (index+1).toString())
            })
    }
}
