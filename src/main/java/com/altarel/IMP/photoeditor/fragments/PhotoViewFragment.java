/*
 * Shows the host's photo scaled to fit the screen, offers a horizontal list of editing tools, and
 * writes the host's full-size bitmap to a JPEG file to save, share or run a custom action. The
 * host inherited from BaseEditorFragment supplies the bitmap, its EXIF data, the base name, the
 * options and the event tracker. Save, share and custom actions disable the buttons, write the
 * file on a new thread through saveBitmapWithExif, and then re-enable the buttons on the UI
 * thread. Tool items either switch the list to a submenu or give the host a new editor fragment.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actions.ActionService;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.BroadcastEvent;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewControllerUtils;
import com.altarel.realtimes.EditorAction;
import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.EditorType;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import logging.Logger;
import common.PathUtils;

import app.editor.BaseEditorFragment;
import app.editor.EditorConfig;
import app.editor.EditorTool;

import app.brightness.BrightnessFragment;
import app.brightness.ColorAdjustFragment;
import app.brightness.CropFragment;
import app.brightness.FilterFragment;
import editortools.ImageFiltersFragment;
import editortools.MarkupFragment;
import app.brightness.RotateFragment;
import editortools.StickersFragment;
import editortools.TextFragment;

import exif.ExifCopier;

import ids.PersistentIdGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import settings.AppSettings;

import app.media4.BitmapResizer;
import app.media4.CustomActionHolder;

/**
 * Shows the edited photo together with the editing tools and the save, share and custom action buttons.
 */
public class PhotoViewFragment extends BaseEditorFragment
{
    /**
     * Built-in tool kinds. Each one maps to a tracking call in EditOptionTool.trackUsage, and
     * every kind except TransformSubmenu and None maps to a fragment in createFragment.
     */
    public enum EditOption
    {
        TransformSubmenu,
        Crop,
        Rotation,
        Text,
        Adjust,
        ImageFilters,
        Stickers,
        Vignette,
        AutoEnhance,
        Markup,
        None
    }

    private View loadingView;
    private FadingProgressBar progressBar;
    private ImageView imageView;
    private View overlayView;
    private View saveButton;
    /**
     * Scaled copy shown in imageView. showBitmap recycles the previous copy when it replaces it,
     * and onDetach recycles the last one.
     */
    private Bitmap editedBitmap;
    private ImageButton customActionButton;
    private View shareButton;
    private RecyclerView toolsRecyclerView;
    /**
     * Built in onCreateView and reused by showMainTools, so showMainTools needs the view to have
     * been created first.
     */
    private EditOptionAdapter optionAdapter;

    /**
     * Output directory for saved pictures.
     * If null, the activity's files directory is used.
     */
    private File saveDirectory = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Reads the value newInstance stored under "SaveDir". A null value keeps the default,
            // which is the activity's files directory.
            saveDirectory = (File)args.getSerializable("SaveDir");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The button visibility helpers and the tool list below read host options, so the host
        // must already be set when the view is built.
        View v = inflater.inflate(LayoutIds.photoViewFragment, container, false);
        // A clickable root consumes touches on its empty areas, so they don't reach views behind
        // this fragment.
        v.setClickable(true);
        loadingView = v.findViewById(ResourceIds.progressContainer);
        progressBar = (FadingProgressBar) v.findViewById(ResourceIds.progressBar);
        imageView = (ImageView) v.findViewById(ResourceIds.photoImage);

        v.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onEditResultCancel();
            }
        });

        overlayView = v.findViewById(ResourceIds.overlay);
        // Starts hidden. showSaveControls hides it again and also removes any click listener from
        // it.
        overlayView.setVisibility(View.GONE);

        shareButton = v.findViewById(ResourceIds.shareButton);
        shareButton.setVisibility(getShareVisibility());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        customActionButton = (ImageButton)v.findViewById(ResourceIds.customActionButton);
        customActionButton.setVisibility(getCustomActionVisibility());
        customActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ChoiceDialogController.showItemsDialogWithTitleRes(
                        StringResIds.customActionDialogTitle,
                        StringResIds.customActionDialogMessage,
                        StringResIds.customActionDialogConfirm,
                        StringResIds.customActionDialogCancel,
                        null,
                        new ViewController.PresentationCompletionHandler()
                        {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController vc, int result)
                            {
                                // Saving starts only when the dialog reports result 1. The
                                // callback is non-null, so once the save finishes the host also
                                // gets onComplete.
                                if (result == 1)
                                {
                                    saveImage(new SaveCallback()
                                    {
                                        @Override
                                        public void onSaved(String path)
                                        {
                                            notifyCustomAction(path);
                                        }
                                    });
                                }
                            }
                        });
            }
        });

        // save button
        saveButton = v.findViewById(ResourceIds.saveButton);
        // Unlike share and custom action, the save button is always visible and ignores the
        // options.
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToGallery();
            }
        });

        AppConfig appSettings = AppSettings.getConfig();
        // Without sharing the label is cleared, and the override below doesn't apply then either.
        // For example, a nonzero override with sharing disabled still leaves the button blank.
        if (! appSettings.isShareEnabled()) {
            ((Button)saveButton).setText("");
        }
        // Removes the button's compound drawables when export is limited.
        if (! appSettings.isUnlimitedExport())
        {
            ((Button)saveButton).setCompoundDrawables(null, null, null, null);
        }

        int saveButtonTextOverrideId = host.getOptions().getSaveButtonTextOverrideId();
        if (saveButtonTextOverrideId != 0 && appSettings.isShareEnabled()) {
            ((Button)saveButton).setText(saveButtonTextOverrideId);
        }

        // The host may not have decoded the bitmap yet. In that case the spinner stays until
        // onBitmapLoaded shows the image.
        Bitmap b = host.getBitmap();
        if (b != null) {
            showBitmap(b);
        } else {
            setProgressVisible(true);
        }

        TextView subHeaderView = (TextView)v.findViewById(ResourceIds.subHeader);
        subHeaderView.setText(StringResIds.photoEditorSubheader);

        toolsRecyclerView = (RecyclerView)v.findViewById(ResourceIds.toolsList);
        // Horizontal, not reversed: tools are laid out left to right in list order.
        toolsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        optionAdapter = new EditOptionAdapter();
        toolsRecyclerView.setAdapter(optionAdapter);

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Only this fragment's display copy is released. The host's full-size bitmap used for
        // saving is left alone.
        if (editedBitmap != null && ! editedBitmap.isRecycled()) {
            editedBitmap.recycle();
            editedBitmap = null;
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, boolean isInitialized)
    {
        // Before the view exists there is nothing to update. onCreateView later picks up
        // host.getBitmap itself.
        if (imageView != null) {
            showBitmap(bitmap);
            setProgressVisible(false);
            
            // Save, share and custom action controls are restored only when the host reports the
            // bitmap as not initialized.
            if (! isInitialized) {
                showSaveControls();
            }
        }
    }

    /**
     * Scales by one factor so the whole bitmap fits the view. For example, a 1000x500 view and a
     * 4000x3000 bitmap give fx=4 and fy=6, so f=6 and the copy is about 667x500. A factor below 1
     * enlarges the bitmap instead.
     */
    private void showBitmap(Bitmap b)
    {
        float maxWidth = (float)imageView.getWidth();
        float maxHeight = (float)imageView.getHeight();
        if (maxWidth == 0f || maxHeight == 0f) {
            // view not laid out yet; downscale for display to at most 2048x2048
            maxWidth = 2048f;
            maxHeight = 2048f;
        }

        float fx = b.getWidth() / maxWidth;
        float fy = b.getHeight() / maxHeight;
        float f = Math.max(fx, fy);

        // f is 0 only when the bitmap has zero width and height. Then the bitmap is shown
        // unscaled.
        if (f > 0) {
            Bitmap scaled = editedBitmap;
            editedBitmap = BitmapResizer.scaleByFactor(b, 1f/f);
            imageView.setImageBitmap(editedBitmap);
            // The old copy is recycled only after imageView has switched to the new one, and only
            // if the resizer returned a different object.
            if (scaled != editedBitmap && scaled != null && ! scaled.isRecycled()) {
                scaled.recycle();
            }
        }
        else {
            imageView.setImageBitmap(b);
        }
    }


    /**
     * Writes the bitmap as JPEG at quality 100 and returns the absolute path, or null if creating
     * or writing the file throws. A failed EXIF update is only logged and still returns the path.
     * The output stream is closed before the EXIF rewrite reopens the same file.
     */
    private String saveBitmapWithExif(Bitmap bitmap, ExifInterface originalExif, File outputFile)
    {
        try {
            try (FileOutputStream outStream = new FileOutputStream(outputFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            }
            String path = outputFile.getAbsolutePath();

            // update exif
            try {
                ExifInterface newExif = copyExif(originalExif, path);
                if (newExif != null) {
                    // Uses the colon-separated EXIF date layout. The same save-time string is used
                    // for DateTime and, when enabled, DateTimeOriginal.
                    String dateStr = DateFormat.format("yyyy:MM:dd HH:mm:ss",
                            new Date()).toString();
                    newExif.setAttribute("DateTime", dateStr);
                    if(AppSettings.getConfig().isOriginalDateOverwriteEnabled()) {
                        newExif.setAttribute("DateTimeOriginal", dateStr);
                    }
                    // Width and length describe the bitmap actually written, not the values copied
                    // from the original.
                    newExif.setAttribute("ImageWidth", String.valueOf(bitmap.getWidth()));
                    newExif.setAttribute("ImageLength", String.valueOf(bitmap.getHeight()));
                    // Set to normal so viewers show the stored pixels without applying any
                    // rotation tag copied from the original.
                    newExif.setAttribute("Orientation", String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    newExif.setAttribute("UserComment", AppSettings.getConfig().getExifUserComment());
                    newExif.saveAttributes();
                }
            }
            catch (Exception e) {
                logError("saveEditedImage - save exif failed", e);
            }

            return path;
        }

        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same button and progress handling as saveToGallery, but the file is reserved through
     * CacheManager under a "_share_<millis>.jpg" name and handed to ActionService as a MediaItem.
     * The UI runnable is posted only if the activity is still alive after writing.
     */
    private void share()
    {
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        customActionButton.setEnabled(false);

        setProgressVisible(true);

        final Bitmap bitmap = host.getBitmap();
        final ExifInterface origExif = host.getExif();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!ViewControllerUtils.isActivityAlive(PhotoViewFragment.this.getActivity())) {
                    return;
                }

                BroadcastEvent be;
                final File f;
                String fn = "_share_" + System.currentTimeMillis() + ".jpg";

                long availableSpace = -1;

                f = CacheManager.getInstance().reserveAsset(fn, availableSpace);
                final String savePath = saveBitmapWithExif(bitmap, origExif, f);
                final MediaItem item;

                if (ViewControllerUtils.isActivityAlive(PhotoViewFragment.this.getActivity())) {
                    long fileSize = f.length();
                    Device dev = DeviceManager.getInstance().getAppTransientDevice();

                    // A failed write leaves item null. The buttons are still re-enabled, but no
                    // share is started.
                    item = savePath != null ? createMediaItem(dev, bitmap, fileSize, savePath) : null;
                    be = PhotoViewFragment.this.host.getBroadcastEvent();
                    be.trackShare();

                    ViewControllerUtils.runOnUiThread(PhotoViewFragment.this.getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            saveButton.setEnabled(true);
                            shareButton.setEnabled(true);
                            customActionButton.setEnabled(true);
                            // Visibility is read again from the options, not only the enabled
                            // state.
                            customActionButton.setVisibility(getCustomActionVisibility());
                            setProgressVisible(false);

                            ActionService actionService = ActionService.getInstance();

                            if (item != null) {
                                actionService.shareItem(item,
                                        new MediaActionViewController());
                            }

                            // The file is only marked for deletion when the VM exits, so it stays
                            // readable while the share target uses it.
                            f.deleteOnExit();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns EXIF data already bound to outputPath, either copied from the original or read fresh
     * from the new file. Only the fallback constructor can throw IOException, and the caller
     * catches it.
     */
    private ExifInterface copyExif(ExifInterface origExif, String outputPath)
            throws java.io.IOException
    {
        ExifInterface newExif = null;

        if (origExif != null) {
            try {
                // try to copy the original exif into the new image
                newExif = ExifCopier.copy(outputPath, origExif);
            }
            catch (Exception e) {
                logError("saveEditedImage - copy exif from original image failed", e);
            }
        }

        if (newExif == null) {
            // fall back to the exif of the saved file
            newExif = new ExifInterface(outputPath);
        }

        return newExif;
    }


    /**
     * The directory may be null, in which case onCreate leaves the default of the activity's files
     * directory.
     */
    public static PhotoViewFragment newInstance(File saveDirectory)
    {
        PhotoViewFragment fragment = new PhotoViewFragment();

        Bundle args = new Bundle();
        args.putSerializable("SaveDir", saveDirectory);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Returns true only if the tool list was showing a submenu and switched back to the main
     * tools. It returns false if the main tools were already shown.
     */
    public boolean showMainTools()
    {
        return optionAdapter.showMainOptions();
    }

    /**
     * Writes the file with createOutputFile, registers it with the media scanner, tracks the save,
     * and reports the path (null on failure) to host.onComplete on the UI thread.
     */
    public void saveToGallery()
    {
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        setProgressVisible(true);


        final Bitmap bitmap = host.getBitmap();
        final ExifInterface origExif = host.getExif();
        // Becomes the prefix of the generated file name when the options don't fix a name.
        final String name = host.getName();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Checked once before writing. After saving, the UI runnable always re-enables the
                // buttons, but the toast (only for a written file) and onComplete run only if the
                // activity is still alive.
                if (! ViewControllerUtils.isActivityAlive(PhotoViewFragment.this.getActivity())) {
                    return;
                }

                final File f = createOutputFile(name);
                final String savePath = saveBitmapWithExif(bitmap, origExif, f);

                if (savePath != null) {
                    // Registers the file with the system media store so galleries can list it.
                    // This happens only when the write succeeded.
                    MediaScannerConnection.scanFile(PhotoViewFragment.this.getContext(),
                            new String[] {f.getPath()}, null, null);
                }

                BroadcastEvent be = PhotoViewFragment.this.host.getBroadcastEvent();
                be.trackSave();

                PhotoViewFragment.this.host.postOnUI(new Runnable() {
                    @Override
                    public void run()
                    {
                        saveButton.setEnabled(true);
                        shareButton.setEnabled(true);
                        customActionButton.setEnabled(true);
                        setProgressVisible(false);

                        if (ViewControllerUtils.isActivityAlive(PhotoViewFragment.this.getActivity())) {
                            if (savePath != null && PhotoViewFragment.this.host.getOptions().shouldShowToastAfterSave())
                            {
                                ToastHelper.showToast(PhotoViewFragment.this.getActivity(),
                                        StringResIds.imageSavedToast);
                            }

                            PhotoViewFragment.this.host.onComplete(savePath);
                        }
                    }
                });
            }
        }).start();        
    }

    /**
     * Called on the UI thread with the absolute path of a successfully written file.
     */
    interface SaveCallback
    {
        void onSaved(String savePath);
    }

    /**
     * Like saveToGallery, but the path also goes to the callback. With a null callback, neither
     * the callback nor host.onComplete runs. A failed write with a callback still reaches
     * onComplete with null.
     */
    public void saveImage(
        final SaveCallback callback)
    {
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        customActionButton.setEnabled(false);
        setProgressVisible(true);


        final Bitmap bitmap = host.getBitmap();
        final ExifInterface origExif = host.getExif();
        final String name = host.getName();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // No activity check before writing: the file is always written, and scanned if it
                // was written and the activity is alive. Buttons are re-enabled only when the
                // activity is still alive.
                final File f = createOutputFile(name);
                final String savePath = saveBitmapWithExif(bitmap, origExif, f);

                if (ViewControllerUtils.isActivityAlive(PhotoViewFragment.this.getActivity())) {
                    if (savePath != null) {
                        MediaScannerConnection.scanFile(PhotoViewFragment.this.getActivity(),
                                new String[] {f.getPath()}, null, null);
                    }

                    BroadcastEvent be = PhotoViewFragment.this.host.getBroadcastEvent();
                    be.trackSave();


                    ViewControllerUtils.runOnUiThread(PhotoViewFragment.this.getActivity(), new Runnable() {
                        @Override
                        public void run()
                        {
                            saveButton.setEnabled(true);
                            shareButton.setEnabled(true);
                            customActionButton.setEnabled(true);
                            setProgressVisible(false);

                            if (callback != null) {
                                if (savePath != null) {
                                    callback.onSaved(savePath);
                                }
                                PhotoViewFragment.this.host.onComplete(savePath);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A name fixed in the options overrides the generated one, so every save with that option
     * writes the same file. Otherwise, a name "IMG" becomes "IMG_edit_<millis>.jpg". This is
     * called from worker threads and uses getActivity when no directory was set.
     */
    private File createOutputFile(String origName)
    {
        File dir = saveDirectory;
        if (dir == null) {
            dir = getActivity().getFilesDir();
        }

        if (!dir.exists()) {
            // Creates any missing parent folders so the FileOutputStream in saveBitmapWithExif can
            // open the file.
            dir.mkdirs();
        }

        String fileName = host.getOptions().getFileName();
        if (fileName == null) {
            fileName = origName + "_edit_" + System.currentTimeMillis() + ".jpg";
        }

        return new File(dir, fileName);
    }

    private void setProgressVisible(boolean visible)
    {
        // The container and the fading bar are always switched together, so they stay in sync.
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            progressBar.show();
        }
        else {
            progressBar.hide();
        }
    }

    private int getCustomActionVisibility()
    {
        // The same rule is used at setup, after sharing, and in showSaveControls.
        return host.getOptions().getCustomActionEnabled()
                ?
                View.VISIBLE
                :
                View.GONE;
    }

    private int getShareVisibility() {
        return host.getOptions().isSharingEnabled()
                ?
                View.VISIBLE
                :
                View.GONE;
    }

    /**
     * Hides the overlay, removes its listener and applies the option rules to the three buttons.
     */
    private void showSaveControls()
    {
        overlayView.setVisibility(View.GONE);
        overlayView.setOnClickListener(null);
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(getShareVisibility());
        customActionButton.setVisibility(getCustomActionVisibility());
    }

    private void logError(String title, Exception e)
    {
        Logger.error("PhotoEditor", title, e);
    }

    private void notifyCustomAction(String path)
    {
        // The event is tracked even when the action is disabled or no action is registered. The
        // action runs only when both are present.
        host.getBroadcastEvent().trackCustomAction();
        EditorCustomAction action = CustomActionHolder.getEditorAction();
        if (host.getOptions().getCustomActionEnabled() && action != null)
        {
            action.execute(EditorType.PHOTO_EDITOR, EditorAction.CUSTOM_ACTION, path);
        }
    }

    // Describes the saved image file as a MediaItem for sharing
    public MediaItem createMediaItem(Device device, Bitmap bitmap, long size, String filePath) {

        //      MediaItem (metadata) initializing.
        MediaItem mediaItem = new MediaItem();
        // The stored file name is only the last part of the path. The full path goes into the
        // asset and artwork URLs.
        String fileName = PathUtils.getFileName(filePath);

        Date currentDate = new Date();

        mediaItem.setFileSize(size);
        mediaItem.setFileName(fileName);
        // The ID is derived from the file name and its size in bytes, as read after writing.
        mediaItem.setGlobalPersistentID(PersistentIdGenerator.generate(fileName, size));

        mediaItem.setDeviceID(device.getDeviceId());

        mediaItem.setMediaType(65536);
        mediaItem.setAssetUrl(URL.fromPath(filePath));
        mediaItem.setArtworkURL(URL.fromPath(filePath));

        mediaItem.setCategory("other");
        // Every date field receives the same instant, which is also written into the file's EXIF
        // below.
        mediaItem.setDateTaken(currentDate);
        mediaItem.setLibraryInsertionDate(currentDate);
        mediaItem.setLastPlayedDate(currentDate);
        mediaItem.setLastModificationDate(currentDate);
        mediaItem.setReleaseDate(currentDate);

        mediaItem.setLocalFileLocation(32);
        mediaItem.setLocalFileOrigin(512);

        mediaItem.setContainerFileType(14);

        mediaItem.setVideoHeight(bitmap.getWidth());
        mediaItem.setVideoWidth(bitmap.getHeight());

        // Rewrites DateTime in the saved file. A failure is printed and the item is still
        // returned.
        try {
            ExifInterface exif = new ExifInterface(filePath);
            String dateStr = DateFormat.format("yyyy:MM:dd HH:mm:ss",
                    currentDate).toString();
            exif.setAttribute("DateTime", dateStr);
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mediaItem;
    }

    /**
     * Adapts an EditOption to EditorTool with fixed resources. It is always enabled, has no
     * extras, and release does nothing.
     */
    private static class EditOptionTool implements EditorTool
    {
        private final int iconRes;
        private final int titleRes;
        private final EditOption option;
        private final BroadcastEvent tracker;

        public EditOptionTool(EditOption option, int iconRes, int titleRes, BroadcastEvent tracker)
        {
            this.option = option;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.tracker = tracker;
        }

        @Override
        public int getIconRes()
        {
            return iconRes;
        }

        @Override
        public int getTitleRes()
        {
            return titleRes;
        }

        @Override
        public void trackUsage()
        {
            switch(option) {
                // None records nothing. Each other kind calls its own tracker method.
                case None: break;
                case Crop: tracker.trackCrop(); break;
                case Rotation: tracker.trackRotation(); break;
                case Text: tracker.trackText(); break;
                case Adjust: tracker.trackAdjust(); break;
                case ImageFilters: tracker.trackImageFilters(); break;
                case Stickers: tracker.trackStickers(); break;
                case Vignette: tracker.trackVignette(); break;
                case AutoEnhance: tracker.trackAutoEnhance(); break;
                case Markup: tracker.trackMarkup(); break;
                case TransformSubmenu: tracker.trackTransform(); break;
                default: throw new IllegalArgumentException("Invalid editor option");
            }
        }

        @Override
        public BaseEditorFragment createFragment()
        {
            // TransformSubmenu and None throw. TransformSubmenu items carry a submenu, so onClick
            // opens the submenu and never calls this method for them.
            switch(option) {
                case Crop: return new CropFragment();
                case Rotation: return new RotateFragment();
                case Text: return new TextFragment();
                case Adjust: return new ColorAdjustFragment();
                case ImageFilters: return new ImageFiltersFragment();
                case Stickers: return new StickersFragment();
                // Vignette opens BrightnessFragment and AutoEnhance opens FilterFragment, as
                // mapped here.
                case Vignette: return new BrightnessFragment();
                case AutoEnhance: return new FilterFragment();
                case Markup: return new MarkupFragment();
                default: throw new IllegalArgumentException("Invalid editor option");
            }
        }

        @Override
        public boolean isEnabled(Context context)
        {
            return true;
        }

        @Override
        public String getName()
        {
            // The enum constant's name, for example "Crop".
            return option.toString();
        }

        @Override
        public HashMap<String,Object> getExtras()
        {
            return new HashMap<>();
        }

        @Override
        public void release()
        {

        }
    }

    /**
     * Holds the main list and the transform submenu. currentOptions always refers to one of the
     * two, and setActiveOptions compares them by reference. Building it needs the host and an
     * attached context.
     */
    private class EditOptionAdapter extends RecyclerView.Adapter
    {
        private ArrayList<EditOptionItem> mainOptions;
        private ArrayList<EditOptionItem> transformOptions;
        private ArrayList<EditOptionItem> currentOptions;

        EditOptionAdapter()
        {
            buildOptions();
            currentOptions = mainOptions;
        }

        private EditOptionItem createOption(EditOption option, int iconRes, int titleRes)
        {
            return new EditOptionItem(new EditOptionTool(option, iconRes, titleRes,
                    PhotoViewFragment.this.host.getBroadcastEvent()));
        }

        private EditOptionItem createSubmenuOption(EditOption option, int iconRes, int titleRes,
            ArrayList<EditOptionItem> submenu)
        {
            return new EditOptionItem(new EditOptionTool(option, iconRes, titleRes,
                    PhotoViewFragment.this.host.getBroadcastEvent()),
                    submenu);
        }
        
        private void buildOptions()
        {
            // The initial capacity is only a hint. With no plugins, the list ends up with eight
            // items: AutoEnhance, Transform, ImageFilters, Adjust, Stickers, Text, Markup and
            // Vignette.
            mainOptions = new ArrayList<>(4);
            
            // Transform menu
            {
                transformOptions = new ArrayList<>(2);
                transformOptions.add(createOption(EditOption.Crop,DrawableIds.iconCrop, StringResIds.toolCrop));
                transformOptions.add(createOption(EditOption.Rotation, DrawableIds.iconRotate, StringResIds.toolRotate));
            }
            
            // Top level menu
            mainOptions.add(createOption(EditOption.AutoEnhance, DrawableIds.iconAutoEnhance, StringResIds.toolAutoEnhance));
            mainOptions.add(createSubmenuOption(EditOption.TransformSubmenu,DrawableIds.iconTransform, StringResIds.toolTransform, transformOptions));
            mainOptions.add(createOption(EditOption.ImageFilters, DrawableIds.iconFilters, StringResIds.toolFilters));

            // Add photo plugin tools
            {
                // Enabled plugin tools go after ImageFilters and before Adjust, in the order
                // EditorConfig returns them. release is called right after the item is added.
                for (EditorTool pluginTool : EditorConfig.getPluginTools()) {
                    Logger.info("PhotoEditor",
                            "Adding plugin tool id="+pluginTool.getName());

                    if (pluginTool.isEnabled(requireContext())) {
                        mainOptions.add(new EditOptionItem(pluginTool));
                        pluginTool.release();
                    }
                    else {
                        Logger.info("PhotoEditor",
                                "Plugin "+pluginTool.getName()+" is not enabled!");
                    }
                }
            }

            mainOptions.add(createOption(EditOption.Adjust, DrawableIds.iconAdjust, StringResIds.toolAdjust));
            mainOptions.add(createOption(EditOption.Stickers, DrawableIds.iconStickers, StringResIds.toolStickers));
            mainOptions.add(createOption(EditOption.Text, DrawableIds.iconText, StringResIds.toolText));
            mainOptions.add(createOption(EditOption.Markup, DrawableIds.iconMarkup, StringResIds.toolMarkup));
            mainOptions.add(createOption(EditOption.Vignette, DrawableIds.iconVignette, StringResIds.toolVignette));
            
        }
        
        /**
         * Redraws the whole list only when a different list object is chosen, and returns whether
         * it did. The call goes through the outer optionAdapter field, which holds this adapter
         * once onCreateView has assigned it.
         */
        public boolean setActiveOptions(ArrayList<EditOptionItem> options)
        {
            boolean changed = false;
            if (currentOptions != options) {
                currentOptions = options;
                changed = true;
                optionAdapter.notifyDataSetChanged();
            }
            
            return changed;
        }
        
        public boolean showMainOptions()
        {
            return setActiveOptions(mainOptions);
        }
        
        @Override
        public int getItemCount()
        {
            return currentOptions.size();
        }

        /**
         * Holders are reused, so bind replaces the item the holder previously showed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ((OptionViewHolder)holder).bind(currentOptions.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutIds.editToolItem, parent, false);

            return new OptionViewHolder(view);
        }

        /**
         * One button per item. The click handler acts on whichever item was bound last.
         */
        private class OptionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
        {
            private final Button button;
            private EditOptionItem option;
            
            public OptionViewHolder(View itemView)
            {
                super(itemView);
                button = (Button) itemView.findViewById(ResourceIds.toolButton);
                button.setOnClickListener(this);
            }
            
            void bind(EditOptionItem item)
            {
                option = item;
                // Puts the tool icon above the label, at its intrinsic size.
                button.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
                button.setText(item.titleRes);
            }

            @Override
            public void onClick(View v)
            {
                // An item with a submenu only switches lists, so its trackUsage is not called
                // here.
                if (option.submenu != null) {
                    EditOptionAdapter.this.setActiveOptions(option.submenu);
                } else {
                    // Opens the tool's fragment, records the use, and resets the list. Choosing
                    // Crop inside Transform, for example, returns the list to the main tools.
                    PhotoViewFragment.this.host.onEditOption(option.tool.createFragment());
                    option.tool.trackUsage();
                    EditOptionAdapter.this.showMainOptions();
                }
            }
        }
    }
    
    /**
     * Icon and title are copied from the tool at construction, or given explicitly. A null submenu
     * marks an item that opens a tool.
     */
    private static class EditOptionItem
    {
        int iconRes;
        int titleRes;
        EditorTool tool;
        ArrayList<EditOptionItem> submenu;

        EditOptionItem(EditorTool tool, ArrayList<EditOptionItem> submenu)
        {
            this(tool, tool.getIconRes(), tool.getTitleRes(), submenu);
        }

        EditOptionItem(EditorTool tool)
        {
            this(tool, null);
        }

        EditOptionItem(EditorTool tool, int iconRes, int titleRes, ArrayList<EditOptionItem> submenu)
        {
            this.tool = tool;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.submenu = submenu;
        }
    }
}
