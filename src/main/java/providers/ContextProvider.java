package providers;

import com.altarel.realtimes.StoryPlayer;

import ui.ViewProvider;

/**
 * The screen a montage is played from: its context and view, and a story player bound to it.
 */
public interface ContextProvider extends ViewProvider {
    StoryPlayer createPlayer(StoryPlayer.PlaybackCompletionHandler handler);
}
