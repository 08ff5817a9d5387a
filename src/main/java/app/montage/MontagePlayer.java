/*
 * Turns a picked label or list of item ids into a story and plays it in the story SDK's player.
 * Each request starts a fresh AsyncTask: onPreExecute shows a progress dialog, doInBackground
 * loads MediaItems through a local or remote source, and onPostExecute dismisses the dialog and
 * validates the list before building a Story and handing it to playStory2. The player created
 * there is kept in the player field so that later activity results reach it. Its completion
 * handler passes a saved story video to MovieSaveHandler. initSdk sets up the SDK's logging and
 * key, separately from this per-request flow.
 */
package app.montage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import app.platform.ServiceLocator;

import app.analytics.AnalyticsHolder;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.controller.AppStatus;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.Log;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.SdkOptionsUtil;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryPlayerResponse;
import com.altarel.realtimes.StoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.media2.LocalMediaItemSource;
import app.media2.MediaItemFilter;
import app.media2.MediaItemSource;
import app.media2.RemoteMediaItemSource;
import app.media2.StoryFactory;

import app.labels.LabelStoreImpl;
import app.labels.RemoteItemsProvider;

import app.media.save.MovieSaveHandler;

import messages.MessageLookup;

import app.sync.refresh.RefreshablePlugin;

import providers.ActivityContextProvider;
import providers.ContextProvider;
import providers.FragmentContextProvider;

import keys.KeyAssembler;

import common.Optional;

/**
 * Handles user selections and launches the RealTimes story player, either for the
 * items of a selected label or for an "ad-hoc" selection of items.
 */
public class MontagePlayer implements LabelCallback {

    /**
     * Logged along with the exception when creating or starting the player throws.
     */
    static final String LABEL_PLAY_ERROR_MSG = "Failed to play Story";
    /**
     * Upper bound on a selection: more than 100 ids are rejected, and the same number is passed as
     * the index argument of the too-many toast message.
     */
    static final int TOO_MANY_ITEMS_ERROR = 100;
    /**
     * Lower bound: fewer than 2 ids are rejected, and confirmInvalidItems offers to drop invalid
     * items only when at least 2 valid ones would remain.
     */
    static final int TOO_FEW_ITEMS_ERROR = 2;

    /**
     * Wraps either an Activity or a Fragment host and supplies the Context, view and player
     * factory used by every step below.
     */
    private final ContextProvider contextProvider;
    /**
     * Empty until playStory2 succeeds in creating a player; each play replaces it, so only the
     * most recent player receives activity results.
     */
    private Optional<StoryPlayer> player = Optional.empty();

    public static boolean isSupported() {
        return true;
    }

    private MontagePlayer(Activity context) {
        contextProvider = new ActivityContextProvider(context);
    }

    private MontagePlayer(Fragment parentFragment) {
        contextProvider = new FragmentContextProvider(parentFragment);
    }

    /**
     * Registers the log adapter, then decodes the three Base64 fields of the key (flag 0 is
     * Base64.DEFAULT), passes them to KeyAssembler and gives the resulting bytes, read as a
     * String, to the SDK's initialize. Any failure, bad Base64 included, is rethrown as
     * IllegalArgumentException with the cause attached.
     */
    public static void initSdk(Context appContext, AppStatus key) {
        try {
            RealTimesSDK.initLog(new RtLogAdapter());
            RealTimesSDK.initialize(appContext, new String(KeyAssembler.assemble(
                    Base64.decode(key.encodedData, 0),
                    Base64.decode(key.encodedKey, 0),
                    Base64.decode(key.encodedIv, 0))));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Invalid RT SDK key", exception);
        }
    }

    /**
     * Both factories return the instance typed only as LabelCallback.
     */
    public static LabelCallback forActivity(Activity activity) {
        return new MontagePlayer(activity);
    }

    public static LabelCallback forFragment(Fragment parentFragment) {
        return new MontagePlayer(parentFragment);
    }

    /**
     * Returns true only when the intent carries a shared story video and the save call returned
     * normally; a null item or any Throwable, Errors included, gives false.
     */
    public static boolean handleSharedStoryIntent(Intent intent) {
        try {
            MediaItem sharedItem = StoryUtil.getSharedStoryVideo(intent);
            if (null == sharedItem) {
                return false;
            }
            // No context provider is passed here, unlike the save made after playback in
            // PlaybackHandler.
            new MovieSaveHandler().saveMediaItem(sharedItem, Optional.empty());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void forwardActivityResult(int requestCode, int resultCode, Intent data, StoryPlayer player) {
        player.onActivityResult(requestCode, resultCode, data);
    }

    private void showTooFewItemsToast() {
        Controller.getInstance().getSyncManager().postToast(Controller.getInstance().getSourceManager().getIndexedMessage("ad_hoc_movie_too_few_items_selected_toast", TOO_FEW_ITEMS_ERROR));
    }

    private void showTooManyItemsToast() {
        Controller.getInstance().getSyncManager().postToast(Controller.getInstance().getSourceManager().getIndexedMessage("ad_hoc_movie_too_many_items_selected_toast", TOO_MANY_ITEMS_ERROR));
    }

    /**
     * Source for non-shared labels and for id selections, combining the label store and the remote
     * items provider over the same media cache.
     */
    private MediaItemSource createSelectionLoader() {
        return new LocalMediaItemSource(new LabelStoreImpl(getMediaCache()), new RemoteItemsProvider(getMediaCache()));
    }

    /**
     * Source for shared labels, reading only through the remote items provider.
     */
    private MediaItemSource createLabelLoader() {
        return new RemoteMediaItemSource(new RemoteItemsProvider(getMediaCache()));
    }

    private RefreshablePlugin getMediaCache() {
        // Looked up again by the fixed id 2048 each time a loader is created.
        return Controller.getInstance().getConnector().getSourceById(2048);
    }

    private void showPlayError() {
        Controller.getInstance().getSyncManager().postToast(Controller.getInstance().getSourceManager().getMessage("montage_play_error"));
    }

    /* Forward activity results to the story player, if one was started. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing until playStory2 has stored a player.
        player.ifPresent(p -> forwardActivityResult(requestCode, resultCode, data, p));
    }

    @Override
    public void onLabelSelected(Label label) {
        // A null label is ignored without any toast.
        if (null == label) {
            return;
        }
        // A new task per request, since an AsyncTask instance can run only once; execute must be
        // called on the UI thread.
        LabelMovieTask labelTask = new LabelMovieTask(label);
        labelTask.execute();
    }

    /* Builds an ad-hoc movie from the selected items, notifying the user and aborting
     * if the selection has fewer than 2 or more than 100 items. The items are loaded
     * and played asynchronously. */
    @Override
    public boolean playSelectionMontage(List<Long> labeledIds, RefreshablePlugin mediaCache) {
        // Example: 101 ids give the too-many toast and false, 1 id gives the too-few toast and
        // false, and 2 to 100 ids start the task and return true before any item is loaded.
        if (labeledIds.size() > TOO_MANY_ITEMS_ERROR) {
            showTooManyItemsToast();
            return false;
        } else if (labeledIds.size() < TOO_FEW_ITEMS_ERROR) {
            showTooFewItemsToast();
            return false;
        } else {
            // Uses the caller's mediaCache for the id lookup rather than the one from
            // getMediaCache.
            SelectionMovieTask labelerTask = new SelectionMovieTask(labeledIds, mediaCache);
            labelerTask.execute();
            return true;
        }
    }

    /**
     * Shared load-then-play flow; subclasses supply doInBackground, validateResult and
     * onItemsLoaded. onPostExecute runs on the UI thread, so validation toasts, dialogs and
     * playback all start there.
     */
    private abstract class BaseMovieTask extends AsyncTask<Void, Integer, List<MediaItem>> {
        /**
         * Fetched when the task is constructed, on the thread that creates it.
         */
        final ScreenNavigator notifier = Controller.getInstance().getSyncManager();
        final MessageLookup strings = Controller.getInstance().getSourceManager();

        /**
         * Set in onPreExecute and dismissed in onPostExecute, which relies on onPreExecute having
         * run first.
         */
        DialogManager.ProgressHandle progressDialog;

        public BaseMovieTask() {}

        /**
         * Returns true only when no item is invalid; otherwise it returns false after either a
         * dialog or a toast. Example: 5 items with 2 invalid leave 3, so the dialog appears and
         * its positive choice plays those 3; 3 items with 2 invalid leave 1, so only the toast is
         * shown. Playback after the dialog runs from the button callback, not from onPostExecute.
         */
        protected boolean confirmInvalidItems(List<MediaItem> items) {
            List<MediaItem> invalidItems = MediaItemFilter.filterInvalidItems(items);
            if (!invalidItems.isEmpty()) {
                if ((items.size() - invalidItems.size()) >= TOO_FEW_ITEMS_ERROR) {
                    ServiceLocator.getDialogManager().showTwoButtonDialog((ScreenView)contextProvider.getView(),
                            strings.getMessage("movie_invalid_items_dialog_title"),
                            strings.getMessage("movie_invalid_items_dialog_message"),
                            strings.getMessage("movie_invalid_items_dialog_positive_choice"),
                            () -> removeInvalidItems(items, invalidItems),
                            strings.getMessage("movie_invalid_items_dialog_negative_choice"),
                            () -> {}
                    );
                } else {
                    notifier.postToast(strings.getMessage("movie_invalid_items_toast_message"));
                }
                return false;
            }
            return true;
        }

        private void removeInvalidItems(List<MediaItem> items, List<MediaItem> invalidItems) {
            // Copies the list so the loaded list is left unchanged; removeAll matches by equals,
            // so every element equal to an invalid item is dropped.
            List<MediaItem> validItems = new ArrayList<>(items);
            validItems.removeAll(invalidItems);
            onItemsLoaded(validItems);
        }

        protected abstract boolean validateResult(List<MediaItem> items);

        protected abstract void onItemsLoaded(List<MediaItem> items);

        @Override
        protected void onPreExecute() {
            DialogManager platformInfo = ServiceLocator.getDialogManager();
            DialogManager.ProgressConfig config = new DialogManager.ProgressConfig();
            config.message = strings.getMessage("get_content_preparing_message");
            config.delayMillis = 500L;
            progressDialog = platformInfo.showProgressDialogForContext(contextProvider.getContext(), config);
        }

        @Override
        protected void onPostExecute(List<MediaItem> result) {
            // Dismissed for every result, null included, before validation can show anything.
            progressDialog.dismiss();
            if (validateResult(result)) {
                onItemsLoaded(result);
            }
        }
    }

    private class LabelMovieTask extends BaseMovieTask {

        final Label label;

        public LabelMovieTask(Label label) {
            this.label = label;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // Shared-origin labels load through the remote source; any other origin, a null one
            // included, goes through the selection source.
            if (Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                return createLabelLoader().getLabelItems(label);
            } else {
                return createSelectionLoader().getLabelItems(label);
            }
        }

        @Override
        protected boolean validateResult(List<MediaItem> items) {
            // Null and empty results get the same failure toast.
            if (null == items || items.isEmpty()) {
                notifier.postToast(strings.getMessage("get_content_preparing_failed_message"));
                return false;
            }
            return confirmInvalidItems(items);
        }

        @Override
        protected void onItemsLoaded(List<MediaItem> items) {
            playLabelItems(items, label.getName());
        }

    }

    private class SelectionMovieTask extends BaseMovieTask {

        final List<Long> itemIds;
        final RefreshablePlugin mediaCache;

        public SelectionMovieTask(List<Long> itemIds, RefreshablePlugin mediaCache) {
            this.itemIds = itemIds;
            this.mediaCache = mediaCache;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            return createSelectionLoader().getItemsByIds(itemIds, mediaCache);
        }

        @Override
        protected boolean validateResult(List<MediaItem> items) {
            // A count different from the id count means some ids did not resolve to items; for
            // example, 4 ids returning 3 items gives the still-uploading toast and no playback.
            if (null == items || (items.size() != itemIds.size())) {
                String message = strings.getMessage("common_the_items_you_selected_are_still_uploading_try_again_later");
                notifier.postToast(message);
                return false;
            }
            return confirmInvalidItems(items);
        }

        @Override
        protected void onItemsLoaded(List<MediaItem> items) {
            // Ad-hoc stories get the default title message instead of a label name.
            playSelectedItems(items, strings.getMessage("ad_hoc_movie_title_default"));
        }

    }

    private class PlaybackHandler implements StoryPlayer.PlaybackCompletionHandler {
        @Override
        public void onPlaybackCompleted(Story story, boolean networkRequired, StoryPlayerResponse response, Exception exception) {
            // If the story video was saved, hand it off to the movie saving logic.
            if (null != response && null != response.getSavedStoryVideoItems()) {
                List<MediaItem> items = response.getSavedStoryVideoItems();
                if (!items.isEmpty()) {
                    MediaItem storyVideo = items.get(0);
                    // The context provider goes along here, unlike the save made for a shared
                    // intent.
                    new MovieSaveHandler().saveMediaItem(storyVideo, Optional.of(contextProvider));
                }
            }
        }
    }

    private void playLabelItems(List<MediaItem> items, String labelName) {
        Story selectedStory = StoryFactory.createStory(items, labelName);
        playStory2(selectedStory);
    }

    private void playSelectedItems(List<MediaItem> items, String adHocName) {
        Story adHocStory = StoryFactory.createAdHocStory(items, adHocName);
        playStory2(adHocStory);
    }

    /**
     * Records the play event, builds the options map and plays through a newly created player.
     * Both saved videos and story media go to the host's cache directory. Any exception from
     * creating the player or starting playback is logged and shown as a toast rather than thrown.
     */
    private void playStory2(Story story) {
        AnalyticsHolder.monitor.trackEvent(Event.MONTAGE_PLAY, null);
        HashMap<String, Object> playOptions = new HashMap<>();
        playOptions.put("option_native_sharing", true);
        playOptions.put("option_saved_videos_directory", getCacheDirectory());
        playOptions.put("option_story_media_directory", getCacheDirectory());
        playOptions.put("option_generate_thumbnail", true);
        playOptions.put("option_exit_story_editor_after_save", true);
        playOptions.put("option_show_toast_after_story_save", false);
        playOptions.put("option_embed_thumbnail", true);
        // Optional extra features, added only when their resources are present in the app.
        addSoundtrackOptions(playOptions);
        addPostrollOptions(playOptions);
        addWatermarkOptions(playOptions);
        try {
            // Stored before playStory, so if playStory throws the new player stays stored; if
            // createPlayer throws, the previous player is kept.
            player = Optional.of(contextProvider.createPlayer(new PlaybackHandler()));
            player.get().playStory(story, playOptions, 1233);
        } catch (Exception exception) {
            Log.logError("MontagePlayer", () -> LABEL_PLAY_ERROR_MSG, exception);
            showPlayError();
        }
    }

    private File getCacheDirectory() {
        return contextProvider.getContext().getCacheDir();
    }

    /**
     * Adds the default audio track only when all four string resources exist and the cover string
     * names an existing drawable; getIdentifier returns 0 for a missing name, so any gap leaves
     * the option out.
     */
    private void addSoundtrackOptions(HashMap<String, Object> options) {
        Context appContext = contextProvider.getContext();
        int assetResId = appContext.getResources().getIdentifier("realtimes_default_soundtrack_asset", "string", appContext.getPackageName());
        int titleResId = appContext.getResources().getIdentifier("realtimes_default_soundtrack_title", "string", appContext.getPackageName());
        int artistResId = appContext.getResources().getIdentifier("realtimes_default_soundtrack_artist", "string", appContext.getPackageName());
        int coverResId = appContext.getResources().getIdentifier("realtimes_default_soundtrack_cover_drawable", "string", appContext.getPackageName());
        // Two-step lookup: the string resource holds a drawable name, which is then resolved among
        // drawables; with no cover string the second lookup is skipped and the id stays 0.
        int drawableResId = (0 < coverResId)
                ? appContext.getResources().getIdentifier(appContext.getString(coverResId), "drawable", appContext.getPackageName())
                : 0;
        if (assetResId > 0 && drawableResId > 0 && titleResId > 0 && artistResId > 0) {
            options.put("option_default_audio_track", SdkOptionsUtil.defaultAudioConfiguration(
                    appContext.getString(assetResId),
                    drawableResId,
                    appContext.getString(titleResId),
                    appContext.getString(artistResId)));
        }
    }

    private void addPostrollOptions(HashMap<String, Object> options) {
        Context appContext = contextProvider.getContext();
        int assetResId = appContext.getResources().getIdentifier("realtimes_postroll_asset", "string", appContext.getPackageName());
        // The postroll is enabled only when the asset-name string resource exists.
        if (assetResId > 0) {
            options.put("option_enable_story_postroll_video", true);
            options.put("option_story_postroll_video_asset_name", appContext.getString(assetResId));
        }
    }

    private void addWatermarkOptions(HashMap<String, Object> options) {
        Context appContext = contextProvider.getContext();
        int assetResId = appContext.getResources().getIdentifier("realtimes_watermark_asset", "string", appContext.getPackageName());
        int drawableResId = appContext.getResources().getIdentifier("realtimes_watermark_drawable", "string", appContext.getPackageName());
        int drawableId = (0 < drawableResId)
                ? appContext.getResources().getIdentifier(appContext.getString(drawableResId), "drawable", appContext.getPackageName())
                : 0;
        // Both the asset-name string and the drawable named by the drawable string must exist, or
        // neither watermark option is added.
        if (assetResId > 0 && drawableId > 0) {
            options.put("option_encoded_watermark_asset_name", appContext.getString(assetResId));
            options.put("option_player_watermark_drawable_id", drawableId);
        }
    }

}
