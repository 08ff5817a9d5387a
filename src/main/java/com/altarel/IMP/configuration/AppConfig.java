package com.altarel.IMP.configuration;

import android.content.Context;

import java.io.File;

/**
 * What the story, collage and photo screens may do and where they keep their files.
 */
public interface AppConfig {

    File getCacheDirectory(Context context, boolean create);

    File getTemplateUsageFile(Context context);

    String getDefaultExportDirectoryName();

    String getExifUserComment();

    /**
     * The word that starts an exported story's file name.
     */
    String getStoryType();

    boolean isAnalyticsEnabled();

    boolean isOriginalDateOverwriteEnabled();

    boolean isWatermarkEnabled();

    /** The watermark picture (an asset path) drawn over exported stories, and where it goes. */
    String getWatermarkFileName();

    com.altarel.realtimes.StoryPlayer.StoryWatermarkPosition getWatermarkPosition();

    boolean shouldSaveExportsToVideo();

    boolean isExternalPlayer();

    boolean isShareEnabled();

    boolean isUnlimitedExport();

    boolean isTrialMode();

    boolean isAdSupported();

    boolean isRemoteConfigured();

    boolean isRtsEnabled();

    boolean shouldShowContextBeforeFirstRun();

    /**
     * Runs task, logging instead of throwing what it throws.
     */
    void runSafely(Runnable task);

    /** Plays the story in the activity (the story editor's play from the SDK). */
    void playStory(com.altarel.IMP.medialibrary.RealTimesGroup group, android.app.Activity activity);

    /** The signed-in user's subscriber id (owner of the stories the user makes). */
    static String getSubscriberId() {
        return com.gallavio.client.controller.Controller.getInstance().getConfiguration().getAccountInfo()
                .getSubscriberId();
    }
}
