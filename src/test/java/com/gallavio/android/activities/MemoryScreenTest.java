/*
 * Starts the memory screen and dismisses the dialog it shows at start. It then walks the view tree
 * to gather the clickable card images, grouped by their Integer tag, and expects ten pairs. Both
 * cards of each pair are clicked in turn with the main looper drained, so every pair is matched at
 * first try. When the info panel appears after a match, a tap closes it so play goes on, and the
 * final dialog must report a full score.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The memory game (the about screen's easter egg): turning every pair at first try scores 100%. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoryScreenTest {

    @Test
    public void matchingEveryPairAtFirstTryEndsTheGameWithAFullScore() {
        // The intent the about screen starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidMemoryScreen.class);
        AndroidMemoryScreen screen = Robolectric.buildActivity(AndroidMemoryScreen.class, intent).setup().get();
        // The dialog shown at setup is closed here, before any card is clicked.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Map<Object, List<View>> pairs = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order, so pairs are played in the order their first
        // card appears in the tree.
        ViewCollector.collect(screen.findViewById(android.R.id.content), pairs);
        assertEquals(10, pairs.size());
        View infoPanel = screen.findViewById(R.id.memory_layinfopanel);
        for (List<View> pair : pairs.values()) {
            // A tag found on exactly two views is what makes them a pair; any other count fails
            // here.
            assertEquals(2, pair.size());
            pair.get(0).performClick();
            pair.get(1).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (infoPanel.getVisibility() == View.VISIBLE) {
                // A matched team card shows who it is; closing the panel goes on with the game.
                assertTrue(((TextView) screen.findViewById(R.id.memory_txtinfopanel)).getText().length() > 0);
                infoPanel.performClick();
            }
        }

        AlertDialog score = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your score: 100%", Shadows.shadowOf(score).getMessage().toString());
    }

    /** Gathers the game's card views by the card each hides (their tag). */
    private static final class ViewCollector {
        static void collect(View v, Map<Object, List<View>> pairs) {
            // Only clickable ImageViews with an Integer tag are counted; views with another tag or
            // no tag are skipped.
            if (v instanceof ImageView && v.getTag() instanceof Integer && v.isClickable()) {
                pairs.computeIfAbsent(v.getTag(), k -> new ArrayList<>()).add(v);
            }
            // Recursion goes depth first through every child of each ViewGroup.
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    collect(((android.view.ViewGroup) v).getChildAt(i), pairs);
                }
            }
        }
    }
}
