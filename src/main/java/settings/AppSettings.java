package settings;

import android.content.Context;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.AppState;
import com.gallavio.zefiro.R;

import java.io.File;

import logging.Logger;

/**
 * The settings of the story, collage and photo screens. Server addresses come from the
 * app_server_* strings; files live under the application's files and cache folders. The build
 * has no licence, so exports stay in trial mode: watermarked and limited.
 */
public final class AppSettings implements AppConfig {

    private static final AppSettings instance = new AppSettings();

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static AppConfig getConfig() {
        return instance;
    }

    private static Context context() {
        return AppState.getInstance().getApplicationContext();
    }

    private static String serverUrl(String path) {
        Context c = context();
        return c.getString(R.string.app_server_scheme) + "://" + c.getString(R.string.app_server_host) + ":"
                + c.getString(R.string.app_server_port) + path;
    }

    private static File dir(File parent, String name, boolean create) {
        File dir = new File(parent, name);
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    // ---- servers

    public String getCloudUrl() {
        return serverUrl("/rtacloud");
    }

    public String getStickerServiceUrl() {
        return serverUrl("/stickers/");
    }

    public String getStickerBaseUrl() {
        return serverUrl("/stickers/");
    }

    public String getFeaturedTracksBaseUrl() {
        return serverUrl("/featuredtracks/");
    }

    // ---- folders

    @Override
    public File getCacheDirectory(Context context, boolean create) {
        return dir(context.getCacheDir(), "stories", create);
    }

    public File getAppSandboxDir(Context context, boolean create) {
        return dir(context.getFilesDir(), "sandbox", create);
    }

    public File getAppTransientDir(Context context, boolean create) {
        return dir(context.getCacheDir(), "transient", create);
    }

    public File getAssetCacheDir(Context context, boolean create) {
        return dir(context.getCacheDir(), "assets", create);
    }

    public File getTempDirectory(Context context, boolean create) {
        return dir(context.getCacheDir(), "temp", create);
    }

    public File getStorageDirectory(Context context, boolean create) {
        return dir(context.getFilesDir(), "storage", create);
    }

    public File getUserDirectory(Context context, boolean create) {
        return dir(context.getFilesDir(), "user", create);
    }

    @Override
    public File getTemplateUsageFile(Context context) {
        return new File(context.getFilesDir(), "template_usage.json");
    }

    @Override
    public String getDefaultExportDirectoryName() {
        return "Stories";
    }

    @Override
    public String getExifUserComment() {
        return "Zefiro";
    }

    @Override
    public String getStoryType() {
        return "Story";
    }

    public String getCompletionMessage() {
        return context().getString(R.string.stories_completion_message);
    }

    // ---- switches

    public boolean isCloudEnabled() {
        return true;
    }

    public boolean isOfflineOnly() {
        return false;
    }

    public boolean isShareStoryEnabled() {
        return true;
    }

    public boolean isEmbedThumbnailEnabled() {
        return true;
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return false;
    }

    @Override
    public boolean isOriginalDateOverwriteEnabled() {
        return false;
    }

    @Override
    public boolean isWatermarkEnabled() {
        return true;
    }

    @Override
    public String getWatermarkFileName() {
        return "stories_watermark.png";
    }

    @Override
    public com.altarel.realtimes.StoryPlayer.StoryWatermarkPosition getWatermarkPosition() {
        return com.altarel.realtimes.StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT;
    }

    /** The background asset of story thumbnails without a picture; none ships, so a colour is used. */
    public String getThumbnailBackgroundPath() {
        return null;
    }

    @Override
    public boolean shouldSaveExportsToVideo() {
        return true;
    }

    @Override
    public boolean isExternalPlayer() {
        return false;
    }

    @Override
    public boolean isShareEnabled() {
        return true;
    }

    @Override
    public boolean isUnlimitedExport() {
        return false;
    }

    @Override
    public boolean isTrialMode() {
        return true;
    }

    @Override
    public boolean isAdSupported() {
        return false;
    }

    @Override
    public boolean isRemoteConfigured() {
        return false;
    }

    @Override
    public boolean isRtsEnabled() {
        return true;
    }

    @Override
    public boolean shouldShowContextBeforeFirstRun() {
        return true;
    }

    /**
     * Runs at once: the settings need no loading.
     */
    public void runWhenReady(Runnable task) {
        task.run();
    }

    @Override
    public void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error("RP-Application", "Task failed", e);
        }
    }

    /**
     * Resolves the story's playable composition and hands it on ("story.play", sender the story);
     * drawing it needs the GL player's surface.
     */
    @Override
    public void playStory(com.altarel.IMP.medialibrary.RealTimesGroup group, android.app.Activity activity) {
        group.resolvePlayableComposition((g, phase, value) -> { },
                (g, composition, error) -> {
                    if (error != null) {
                        Logger.error("RP-Application", "Story can't play", error);
                    } else {
                        common.EventBus.getInstance().postNotification("story.play", composition, g);
                    }
                }, activity);
    }

    /**
     * Sets up an item shared from another app by URL: it plays from there, with its artwork. The
     * URL is of the user's cloud library, so the item is the cloud device's, which fetches it.
     */
    public void setupExternalItem(com.altarel.IMP.medialibrary.MediaItem item, com.altarel.util.URL assetUrl,
            com.altarel.util.URL artworkUrl) {
        item.setAssetUrl(assetUrl);
        item.setArtworkURL(artworkUrl);
        item.setDeviceID(DeviceManager.getInstance().findDeviceByType(Device.DEV_CLOUD).getDeviceId());
    }

    /** A photo or video scene can be edited in the story (a video trimmed, a photo edited). */
    public boolean canEditMedia(com.altarel.IMP.medialibrary.MediaItem item) {
        return item != null && (item.isPhoto() || item.isVideo());
    }
}
