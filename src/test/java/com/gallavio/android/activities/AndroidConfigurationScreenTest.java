package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configuration page lists its pages and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class AndroidConfigurationScreenTest {

    static View entry(RecyclerView list, String title) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.configuration_page_entry_text);
            if (title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void listsItsPagesAndOpensTheOneTapped() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            AndroidConfigurationScreen screen = ScreenRoute.<AndroidConfigurationScreen>open(
                    Controller.ScreenID.CONFIGURATION_SCREEN_ID, null).get();
            RecyclerView list = screen.findViewById(R.id.configuration_page_recyclerview);
            SignedInApp.await(() -> list.getAdapter().getItemCount() > 0, "the page entries");
            assertNotNull(entry(list, screen.getString(R.string.type__contacts)));
            assertNotNull(entry(list, screen.getString(R.string.menu_settings)));
            ScreenRoute.forgetStarted();

            entry(list, screen.getString(R.string.menu_about)).performClick();

            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
