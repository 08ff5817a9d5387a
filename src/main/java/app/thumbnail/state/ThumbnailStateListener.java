/*
 * State callbacks shared by each state view and its broadcaster.
 */
package app.thumbnail.state;

public interface ThumbnailStateListener {
    void setSyncing(boolean newState);

    void setPaused(boolean newState);

    void clearStates();
}
