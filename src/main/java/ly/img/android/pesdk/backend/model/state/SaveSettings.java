package ly.img.android.pesdk.backend.model.state;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ly.img.android.Constants;
import ly.img.android.opengl.canvas.GlContextUtils;
import ly.img.android.pesdk.backend.decoder.ImageFileFormat;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.exif.modes.ExifMode;
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll;
import ly.img.android.pesdk.backend.model.constant.DirectoryConstants;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.backend.views.BaseEditorView;
import ly.img.android.pesdk.utils.ClassUtils;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Holds the export options and export state. Parcelled fields must be written and read in the same
 * order, and the enum is stored by its ordinal.
 */
public class SaveSettings extends ImglySettings {

    private int quality = 80;
    private SavePolicy savePolicy = SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT;

    private String outputDir = null;
    private String outputPrefix = null;
    private String outputPath = null;

    /**
     * Volatile because exportHeadless spins on this flag on the GL thread, while finishExport
     * clears it from another thread.
     */
    private volatile Boolean exporting = false;
    // Export formats: 0 = auto, 1 = JPEG, 2 = PNG, 3 = video
    private int forcedFormat = 1;
    /**
     * 0 means the format has not been resolved yet. This field is not parcelled, so an unparcelled
     * copy resolves it again.
     */
    private int cachedFormat = 0; // is auto
    private boolean forceRender = false;
    private ExifMode exifMode;
    private SaveSettings.ExportCallback exportCallback = null;

    /**
     * Creates new SaveSettings with default values.
     */
    public SaveSettings() {
        // A null parcel sets the defaults, including an ExifModeCopyAll instance that only this
        // path creates.
        this(null);
    }

    /**
     * This function determines the operations to call for rendering. <br>
     * You need a new operation for this, look at {@link RoxOperation} to find out more. <br>
     * The sdk default operations are in {@link Constants#DEFAULT_OPERATIONS}.
     *
     * @return an array of all operations in the correct order that the operations should be called.
     */
    public Class<? extends RoxOperation>[] getOperations() {
        //noinspection unchecked
        return ClassUtils.getImplementations(Constants.DEFAULT_OPERATIONS, RoxOperation.class);
    }

    /**
     * Returns the format for the export
     *
     * @return int : The format of the export: 1 for JPEG, 2 for PNG, 3 for video
     */

    public int getExportFormat() {

        int format = cachedFormat;
        // A video source always yields 3, overriding both forcedFormat and any cached value.
        if (((LoadState) getSettingsModel(LoadState.class)).getSourceType() == LoadState.SourceType.VIDEO) {
            format = 3;
        }


        // Detection runs only while nothing is cached. A non-zero cached value, or 3 for video, is
        // returned as it stands.
        if (format == 0) {
            if (forcedFormat != 0) {
                // A forced format is returned without being cached, so later calls read
                // forcedFormat again.
                return forcedFormat;
            }

            LoadState state = getSettingsModel(LoadState.class);

            if (state.getSourceType() == LoadState.SourceType.IMAGE) {
                // Select Export MODE
                ImageSource imageSource = state.getImageSource();


                // A missing image source is treated as unsupported and therefore exports as JPEG.
                ImageFileFormat originalFormat = ImageFileFormat.UNSUPPORTED;
                if (imageSource != null) {
                    originalFormat = imageSource.getImageFormat();
                }

                // PNG and GIF sources export as PNG and everything else as JPEG. For example, with
                // forcedFormat 0 a GIF source caches 2.
                switch (originalFormat) {
                    case PNG:
                    case GIF:
                        format = 2;
                        break;
                    default:
                        format = 1;
                }
            } else {
                format = 3;
            }

        } else {
            cachedFormat = forcedFormat;
        }

        // The value stays cached, so later changes to the source no longer affect the format.
        return cachedFormat = format;
    }

    /**
     * Returns the path to the output file.
     * <br>
     * The file extension of the path is replaced by the correct extension depending on the
     * exported format.
     *
     * @return the actual path
     */
    public String getOutputPath() {
        // The path is built lazily once as dir + "/" + prefix + currentTimeMillis, with no
        // extension. With both fields unset this gives "<DCIM>/img_<millis>", which is returned as
        // "<DCIM>/img_<millis>.jpg" for JPEG.
        if (outputPath == null) {
            if (isFrozen()) {
                // Frozen settings cannot create a path, so one must already be set before
                // freezing.
                throw new RuntimeException(
                        "Frozen settings has no output file path. Please contact the PhotoEditorSDK Support.");
            }

            String dir = outputDir;
            String fileName = outputPrefix;

            if (dir == null) {
                // Without a configured directory, the public DCIM folder on external storage is
                // used.
                File path = Environment.getExternalStoragePublicDirectory(DirectoryConstants.DCIM.path);
                dir = path.getAbsolutePath();
            }
            if (fileName == null) {
                fileName = "img_";
            }

            // The result of mkdirs is ignored, so a directory that cannot be created only shows up
            // when the file is written.
            File path = new File(dir);

            // Create the parent path
            if (!path.exists()) {
                //noinspection ResultOfMethodCallIgnored
                path.mkdirs();
            }

            //set the output path here
            outputPath = path.getAbsolutePath() + "/" + fileName + System.currentTimeMillis();

        } else {

            String path = outputPath;
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            // The stored path must contain a "/". The directory is everything before the last one,
            // and it is recreated if it has been removed in the meantime.
            File dir = new File(outputPath.substring(0, outputPath.length() - fileName.length() - 1));

            // Create the parent path
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
        }

        // The stored outputPath keeps its own name. The extension is derived again on every call
        // from the current export format.
        return withExportExtension(outputPath);
    }

    private String withExportExtension(String path) {
        String newExtension = "";
        switch (getExportFormat()) {
            case 1:
                newExtension = "jpg";
                break;
            case 2:
                newExtension = "png";
                break;
            case 3:
                newExtension = "mp4";
                break;
            default:
                // Any format value outside 1 to 3 ends up here.
                throw new RuntimeException("Can not determined auto export format");
        }

        String fileName = outputPath.substring(outputPath.lastIndexOf("/") + 1);
        File dir = new File(outputPath.substring(0, outputPath.length() - fileName.length() - 1));
        int cutPoint = fileName.lastIndexOf(".");
        // A dot counts as an extension only when at most four characters follow it. "a.jpeg"
        // becomes "a.png", while "img.backup" keeps its name and gets ".png" appended.
        if (fileName.length() - cutPoint > 5) {
            cutPoint = -1;
        }
        // A dot at index 0 is not stripped, so ".tmp" becomes ".tmp.jpg".
        if (cutPoint >= 1) {
            fileName = fileName.substring(0, cutPoint);
        }

        return dir.getAbsolutePath() + "/" + fileName + "." + newExtension;
    }

    /**
     * Gets the exif mode.
     *
     * @return instance
     */
    public ExifMode getExifMode() {
        return exifMode;
    }

    /**
     * Get the current quality for the export.
     *
     * @return int - (between 0 to 100)
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Returns the save policy from {@link SaveSettings.SavePolicy}.
     * If the source is delete protected, the policy is switched to one that keeps the source.
     *
     * @return the save policy
     */
    public SaveSettings.SavePolicy getSavePolicy() {
        // The mapped policy is written back to the field, so it persists even if the source later
        // stops being delete protected. RENDER_NOTHING and the KEEP_SOURCE policies are left
        // unchanged. A null policy makes this switch throw a NullPointerException.
        if (((LoadSettings) getSettingsModel(LoadSettings.class))
                .isDeleteProtectedSource()) {
            switch (savePolicy) {
                case RETURN_ALWAYS_ONLY_OUTPUT:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT;
                    break;
                case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY;
                    break;
                case RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST:
                    break;
                case KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT:
                    break;
                case KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY:
                    break;
            }
        }

        return savePolicy;
    }

    /**
     * If there are some changes in the Rendering settings in the {@link SettingsList}
     * this method will return <code>true</code>.
     * <br>
     * * This method checks those settings:
     * {@link TransformSettings},
     * {@link FilterSettings},
     * {@link FocusSettings},
     * {@link ColorAdjustmentSettings},
     * {@link LayerListSettings}.
     * <br>
     * Also it will return <code>true</code> if the {@link TrimSettings} has changed <b>as long as</b>
     * <code>ignoreExport</code> is set to <code>false</code>.
     *
     * @param ignoreExport If set to <code>true</code> the Method will omit the {@link TrimSettings} changes
     * @return true if there are some changes with some settings for the final export
     */
    public boolean checkRenderSettings(boolean ignoreExport) {
        boolean result = false;

        // Every check runs, because |= does not short-circuit.
        result |= hasChangesIn("ly.img.android.pesdk.backend.model.state.TransformSettings");
        result |= hasChangesIn("ly.img.android.pesdk.backend.model.state.FilterSettings");
        result |= hasChangesIn("ly.img.android.pesdk.backend.model.state.FocusSettings");
        result |= hasChangesIn("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings");
        if (!ignoreExport) {
            result |= hasChangesIn("ly.img.android.pesdk.backend.model.state.TrimSettings");
        }
        result |= hasChangesOf(LayerListSettings.class);

        return result;
    }

    /**
     * Returns <code>true</code> if there are some kind of exports are required.
     *
     * @return true if anything needs to be exported.
     */
    public boolean needsOutput() {
        // This reads the field directly. The delete-protection mapping does not change the answer,
        // because each mapped pair answers alike.
        switch (savePolicy) {
            case KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT:
            case RETURN_ALWAYS_ONLY_OUTPUT: {
                return true;
            }
            case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
            case KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY: {
                // These policies export only when a render setting, trim included, has changed.
                return checkRenderSettings(false);
            }
            case RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST: {
                return false;
            }
            default: {
                throw new RuntimeException("Unsupported save policy");
            }
        }
    }

    /**
     * To check if the current state is currently proceed a export.
     *
     * @return true if the export is in progress
     */
    public boolean isExporting() {
        return exporting;
    }

    /**
     * This method will mark the current export as done and will notify that change.
     */
    public void finishExport() {
        // The callback is stored only on the editor-view path. The headless path leaves it null
        // and calls the callback itself.
        if (exportCallback != null) {
            Uri uri = ((LoadSettings) getSettingsModel(LoadSettings.class)).getSource();
            // The source and destination are resolved on the calling thread before posting, and
            // the callback then runs on the main thread.
            Uri dest = Uri.fromFile(new File(getOutputPath()));
            StateHandler stateHandler = getStateHandler();
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    exportCallback.onExported(stateHandler, uri, dest);
                }
            });
        }

        // Clearing the flag ends the render loop in exportHeadless.
        exporting = false;
        notifyEvent("EditorSaveSettings.EXPORT_DONE");
    }

    /**
     * Starts the export to the {@link #outputPath} and call the onExport as soon as the export is
     * done.<br>
     * <br>WARNING:<br>
     * If you are using the editor UI it also can be that the export does not start instantly. The
     * exportCallback will be fired as soon as the export/render finished.
     * <br>
     *
     * @param callback the callback that will be fired as soon as the export is done.
     */
    public void export(SaveSettings.ExportCallback callback) {
        exportWithProgress(callback, null);
    }

    /**
     * Starts the export to the {@link #getOutputPath()} and call the onExport as soon as the export is
     * done.<br>
     * <br>WARNING:<br>
     * If you are using the editor UI it also can be that the export does not start instantly. The
     * exportCallback will be fired as soon as the export/render finished.
     * <br>
     *
     * @param callback         the callback that will be fired as soon as the export is done.
     * @param progressCallback the callback that will be fired once the progress changed.
     * @deprecated use {@link SaveSettings#startExport(Context, ExportCallback, ProgressState.ProgressCallback)} instead.
     */
    @Deprecated
    public void exportWithProgress(SaveSettings.ExportCallback callback, ProgressState.ProgressCallback progressCallback) {
        Context context = ly.img.android.BitmapUtils.getAppContext();
        startExport(context, callback, progressCallback);
    }

    /**
     * Starts the export to the {@link #getOutputPath()} and call the onExport as soon as the export is
     * done.<br>
     * <br>WARNING:<br>
     * If you are using the editor UI it also can be that the export does not start instantly. The
     * exportCallback will be fired as soon as the export/render finished.
     * <br>
     *
     * @param context          the context to create a new StateHandler a.k.a. the context of the exporting activity.
     * @param callback         the callback that will be fired as soon as the export is done.
     * @param progressCallback the callback that will be fired once the progress changed.
     */
    public void startExport(final Context context,
                            final SaveSettings.ExportCallback callback,
                            final ProgressState.ProgressCallback progressCallback) {

        // The flag is set before EXPORT_START is sent, so handlers of that event already see an
        // export in progress.
        exporting = true;
        notifyEvent("EditorSaveSettings.EXPORT_START");

        final BaseEditorView editorView = ((EditorShowState) getSettingsModel(EditorShowState.class)).getUiView();


        final SaveSettings settings = this;

        // Called for its side effects. It fixes the timestamped name and creates the directory
        // before rendering, so the render and the callback use the same path.
        getOutputPath();
        // With an editor view, the view's background render does the export and finishExport fires
        // the stored callback. Without one, rendering runs headless on a GL context.
        if (editorView != null) {
            exportCallback = callback;
            if (progressCallback != null) {
                ((ProgressState) getSettingsModel(ProgressState.class)).setProgressCallback(progressCallback);
            }
            
            editorView.enableBackgroundRender();
        } else {
            exportCallback = null;
            // The GL render lock taken here is released by exportHeadless on the main thread after
            // the callback has run.
            ThreadUtils.acquireGlRender();
            //noinspection Convert2MethodRef
            GlContextUtils.runWithGlContext(() -> settings.exportHeadless(context, progressCallback, callback));
        }

    }

    /**
     * Renders on the GL context until exporting is cleared, then reports on the main thread. The
     * callback is invoked unconditionally, so it must not be null.
     */
    private void exportHeadless(Context context,
                                final ProgressState.ProgressCallback progressCallback,
                                final SaveSettings.ExportCallback callback) {
        StateHandler workWithHandler = getStateHandler();

        // With no existing handler, one is built from the settings list and the source is loaded
        // before rendering.
        if (workWithHandler == null) {

            SettingsList settingsList = (SettingsList) getSettingsList();

            workWithHandler = new StateHandler(context, settingsList);

            LoadState loadState = workWithHandler.getState(LoadState.class);
            loadState.loadSource();


            EditorShowState editorShowState = workWithHandler.getState(EditorShowState.class);
            // No view exists in this mode, so a fixed view size is supplied for the render.
            editorShowState.setViewSize(0, 0, 1000, 1000);
        }


        RoxOperator operator = new RoxOperator(workWithHandler, true);
        operator.setOperationClasses(getOperations());
        if (progressCallback != null) {
            workWithHandler.getState(ProgressState.class).setProgressCallback(progressCallback);
        }
        workWithHandler.getState(ProgressState.class).start();

        // Renders at least once and repeats until finishExport clears the volatile exporting flag.
        do {
            operator.render(false);
        } while (exporting);

        LoadSettings loadSettings = workWithHandler.getState(LoadSettings.class);

        // This can be a different SaveSettings instance than this one when a new handler was
        // built, so the path is read from it.
        final SaveSettings saveSettings = workWithHandler.getState(SaveSettings.class);
        final Uri uri = loadSettings.getSource();
        final Uri dest = Uri.fromFile(new File(saveSettings.getOutputPath()));
        StateHandler stateHandler = workWithHandler;
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
                callback.onExported(stateHandler, uri, dest);
                // Releases the lock acquired in startExport, after the callback has returned.
                ThreadUtils.saveReleaseGlRender();
            }
        });
    }

    /**
     * Sets the directory of the export to the selected path. <br>
     *
     * @param path path to the directory
     * @return SaveSettings
     */
    public SaveSettings setOutputDir(String path) {
        // Clearing the path makes the next getOutputPath build a new timestamped name from the
        // directory and prefix.
        outputPath = null;
        outputDir = path;
        notifyEvent("EditorSaveSettings.OUTPUT_PATH");

        return this;
    }

    /**
     * Sets the filename prefix to the selected string.<br>
     *
     * @param prefix prefix of the filename
     * @return SaveSettings
     */
    public SaveSettings setOutputPrefix(String prefix) {
        outputPrefix = prefix;
        outputPath = null;
        notifyEvent("EditorSaveSettings.OUTPUT_PATH");

        return this;
    }


    /**
     * Sets the save policy. <br>
     *
     * @param savePolicy SaveSettings.SavePolicy policy to save
     * @return SaveSettings
     */
    public SaveSettings setSavePolicy(SaveSettings.SavePolicy savePolicy) {
        // This is not validated. A null policy is parcelled as -1.
        this.savePolicy = savePolicy;
        return this;
    }

    @Override
    public boolean hasPendingChanges() {
        // Always reports no pending changes.
        return false;
    }

    /**
     * Called on the main thread with the source URI and a file URI of the written output.
     */
    public interface ExportCallback {
        void onExported(StateHandler stateHandler, Uri sourceUri, Uri destinationUri);
    }

    /**
     * It is the full enum list of all different save policies.
     *
     * @see SaveSettings#setSavePolicy(SaveSettings.SavePolicy)
     * @see SaveSettings#getSavePolicy()
     */
    public enum SavePolicy {
        /**
         * Constants are parcelled by ordinal, so reordering them changes the meaning of stored
         * data.
         */
        RETURN_ALWAYS_ONLY_OUTPUT,
        RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY,
        KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT,
        KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY,
        RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST,
    }

/* #########################################################################
    ###########################################################################
    ###########################################################################
    Parcelable things are down under
    ###########################################################################
    ###########################################################################
    ######################################################################### */


    /**
     * Writes the settings data to the given parcel.
     *
     * @param dest  The parcel from where the data get written
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in SaveSettings(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeInt(this.quality);
        // A null policy is stored as -1.
        dest.writeInt(this.savePolicy == null ? -1 : this.savePolicy.ordinal());
        dest.writeInt(this.forcedFormat);
        dest.writeString(this.outputDir);
        dest.writeString(this.outputPrefix);
        dest.writeString(this.outputPath);
        dest.writeParcelable(this.exifMode, flags);
        dest.writeByte(this.forceRender ? (byte) 1 : (byte) 0);
    }

    /**
     * Creates new SaveSettings from a parcel.
     *
     * @param in parcel data
     */
    protected SaveSettings(Parcel in) {
        // The export flag, cached format and callback are not parcelled and always start reset.
        super(in);
        exporting = false;
        cachedFormat = 0;
        forceRender = false;
        exportCallback = null;

        if (in != null) {
            this.quality = in.readInt();
            int tmpSavePolicy = in.readInt();
            // -1 maps back to null. Any other value outside the enum's range throws.
            this.savePolicy = tmpSavePolicy == -1 ? null : SavePolicy.values()[tmpSavePolicy];
            this.forcedFormat = in.readInt();
            this.outputDir = in.readString();
            this.outputPrefix = in.readString();
            this.outputPath = in.readString();
            // The exif mode is read back as parcelled and may be null. Only the null-parcel path
            // creates ExifModeCopyAll.
            this.exifMode = in.readParcelable(ExifMode.class.getClassLoader());
            this.forceRender = in.readByte() != 0;
        } else {
            exifMode = new ExifModeCopyAll();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SaveSettings> CREATOR = new Creator<SaveSettings>() {
        @Override
        public SaveSettings createFromParcel(Parcel source) {
            return new SaveSettings(source);
        }

        @Override
        public SaveSettings[] newArray(int size) {
            return new SaveSettings[size];
        }
    };
}
