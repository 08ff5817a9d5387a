/*
 * Adapts a fragment to ContextProvider and hands the fragment itself to the story player.
 */
package providers;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altarel.realtimes.StoryPlayer;

/**
 * A montage played from a fragment, so results come back to that fragment.
 */
public class FragmentContextProvider implements ContextProvider {
    private final Fragment fragment;

    public FragmentContextProvider(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Context getContext() {
        // Null while the fragment is not attached to a host.
        return fragment.getContext();
    }

    @Override
    public View getView() {
        // Null before the fragment creates its view and after that view is destroyed.
        return fragment.getView();
    }

    @Override
    public StoryPlayer createPlayer(StoryPlayer.PlaybackCompletionHandler handler) {
        return new StoryPlayer(fragment, handler);
    }
}
