package app.thumbnail.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * ThumbnailHostFragment hands the activity results it gets on to its child fragments; a result
 * that arrives while it is paused reaches them when it resumes. (No screen of the first commit
 * hosts it, so a plain FragmentActivity does.)
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailHostFragmentTest {

    public static class Child extends Fragment {
        Intent received;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            received = data;
        }
    }

    @Test
    public void handsAResultOnToItsChildrenWhenResumed() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        ThumbnailHostFragment host = new ThumbnailHostFragment();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        Child child = new Child();
        host.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();

        screen.pause();
        Intent data = new Intent("picked");
        host.onActivityResult(7, Activity.RESULT_OK, data);
        assertNull(child.received);

        screen.resume();
        assertEquals(data, child.received);
    }
}
