/*
 * Opens the marketing frames screen through the test route helper and checks that its pager holds
 * four slides. It then taps the next button three times, draining the main looper after each tap,
 * and expects the last slide with the next button gone. Tapping the gallery button must start the
 * main screen with the gallery widget as its extra.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The marketing frames page through their slides; the last one leads to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MarketingFramesScreenTest {

    @Test
    public void pagesThroughTheSlidesAndOpensTheGallery() throws Exception {
        MarketingFramesScreen screen = ScreenRoute.<MarketingFramesScreen>open(Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID, null).get();
        ViewPager slides = screen.findViewById(R.id.marketing_frames_slides);
        // Four slides means three taps on next reach index 3, the last one.
        assertEquals(4, slides.getAdapter().getCount());

        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.fragment_marketing_frames_next_button).performClick();
            // Idling lets the page change queued by the click run before the next click or the
            // assertions below.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, slides.getCurrentItem());
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_marketing_frames_next_button).getVisibility());

        screen.findViewById(R.id.fragment_marketing_frames_go_to_gallery_button).performClick();

        Intent next = ScreenRoute.awaitNextStarted();
        assertEquals(AndroidMainScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(MainScreenController.WidgetId.GALLERY_WIDGET, next.getSerializableExtra("EXTRA_WIDGET_ID"));
    }
}
