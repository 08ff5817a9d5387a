/*
 * Launches the photo editor SDK for an image and processes what the editor returns. launch loads
 * the stored custom packages, keeps the active ones, and folds each into a settings list.
 * buildSettings seeds that list with default filters, fonts, frames, overlays and stickers, the
 * output location and the analytics tracker. The finished settings become a PhotoEditorBuilder,
 * and requestPermissions is called on it on the main thread. handleResult reads the result and
 * source image paths from the returned intent and sends a media-scanner broadcast for each one
 * present.
 */
package com.gallavio.photoedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gallavio.photoeditorpackage.model.CustomFrame;
import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackage;
import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages;
import com.gallavio.photoeditorpackage.model.CustomSticker;
import com.gallavio.util.Folder2;
import com.gallavio.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.ArrayList;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigFilter;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiConfigText;

import filterassets.DefaultFilterList;
import frameassets.DefaultFrameList;
import overlayassets.DefaultOverlayList;
import schedulers.MainThreadScheduler;
import stickerassets.BasicStickerList;
import stickerpack.DefaultStickerList;
import textassets.DefaultTextList;

import fenneto.CustomFrameConverter;
import fenneto.CustomStickerConverter;
import fenneto.EditorLauncher;

import app.photoeditor.CustomPackagesInteractor;

public class PhotoEditorLauncher implements EditorLauncher {

    /**
     * Request code passed to requestPermissions when the editor is started.
     */
    private static final int EDITOR_REQUEST_IMAGE = 4;

    /**
     * Builds the base settings that launch uses as the seed for its reduce step. Packages are
     * appended to the lists set up here.
     */
    private PhotoEditorSettingsList buildSettings(Uri input, Activity activity) {
        PhotoEditorSettingsList settingsList = new PhotoEditorSettingsList();
        // Configure the UI
        settingsList.getSettings(UiConfigFilter.class).setFilterList(
                DefaultFilterList.create()
        );

        settingsList.getSettings(UiConfigText.class).getFontList().set(
                DefaultTextList.create()
        );

        settingsList.getSettings(UiConfigFrame.class).setFrameList(
                DefaultFrameList.create()
        );

        settingsList.getSettings(UiConfigOverlay.class).setOverlayList(
                DefaultOverlayList.create()
        );


        // The output prefix is the input's base name plus an underscore. If getBaseName returns
        // "IMG_1", saved files get the prefix "IMG_1_".
        Folder2 outFolder = new Folder2(input.getPath());
        String parentPath = outFolder.getParentPath();
        String filename = outFolder.getBaseName();
        String filePrefix = filename + "_";
        // Using the cache dir for the output result on api 29 devices
        // Note, this folder is only accessible by the app
        String outputFolder = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) ? activity.getCacheDir().getPath() : parentPath;

        // The input Uri is both the image that gets loaded and, through its path, the basis of the
        // output name. The save policy stays at the SDK default.
        settingsList.getSettings(LoadSettings.class).setSource(input);
        settingsList.getSettings(PhotoEditorSaveSettings.class).
                setOutputDir(outputFolder).
                setOutputPrefix(filePrefix).
                setSavePolicy(PhotoEditorSaveSettings.Defaults.defaultPolicy);

        // Add sticker categories inside the PESDK
        settingsList.getSettings(UiConfigSticker.class).getStickerLists().add(BasicStickerList.create());
        // The two built-in sticker lists come first. Categories from packages are appended after
        // them in addPackageAssets.
        settingsList.getSettings(UiConfigSticker.class).getStickerLists().add(DefaultStickerList.create());

        // Registers the tracker so that opening the frame or sticker tool is logged to analytics.
        settingsList.addTracker(new CustomEventTracker());

        return settingsList;
    }

    /**
     * For convenience, implement a static method that returns the editor
     */
    public static EditorLauncher create() {
        return new PhotoEditorLauncher();
    }

    /**
     * Launch the IMG.LY PhotoEditor SDK.
     * @param input the image input
     * @param fragment the fragment which starts the editor
     * @param context the context
     */
    @Override
    public void launch(Uri input, Fragment fragment, Context context, CustomPackagesInteractor customPackagesInteractor) {
        // The seed settings are built right here, on the calling thread, before any package is
        // read. If no package is active, reduce emits the seed unchanged and the editor opens with
        // the defaults only. Any error in the chain goes to RxUtils.LOG_ERROR, and then openEditor
        // is never called.
        customPackagesInteractor.getStoredPackages()
                .flatMapObservable(PhotoEditorLauncher::packagesToStream)
                .filter(CustomPhotoEditorPackage::isActive)
                .reduce(
                        buildSettings(input, fragment.getActivity()),
                        (settingsList, cpep) -> applyPackage(customPackagesInteractor, settingsList, cpep))
                .map(
                        (photoUiSettings) -> createBuilder(fragment, photoUiSettings))
                .observeOn(MainThreadScheduler.get())
                .subscribe(
                        (builder) -> openEditor(fragment, builder),
                        RxUtils.LOG_ERROR);
    }

    private static ObservableSource<CustomPhotoEditorPackage> packagesToStream(CustomPhotoEditorPackages packages) throws Exception {
        // Splits the package container into one emission per package so each package can be
        // filtered and folded on its own.
        return Observable.fromIterable(packages.getPackages());
    }

    /**
     * Reducer step. It changes and returns the same settings instance, so the reduce accumulates
     * into one shared object.
     */
    private PhotoEditorSettingsList applyPackage(CustomPackagesInteractor customPackagesInteractor, PhotoEditorSettingsList settingsList, CustomPhotoEditorPackage cpep) throws Exception {
        return addPackageAssets(settingsList, cpep, customPackagesInteractor);
    }

    private static PhotoEditorBuilder createBuilder(Fragment fragment, PhotoEditorSettingsList photoEditorUiSettings) throws Exception {
        // Runs in the map step, before observeOn, and needs the fragment's activity to build the
        // editor intent.
        return new PhotoEditorBuilder(fragment.getActivity())
                .withPhotoSettings(photoEditorUiSettings);
    }

    private static void openEditor(Fragment fragment, PhotoEditorBuilder builder) throws Exception {
        // No extra permissions are listed, and the request code is EDITOR_REQUEST_IMAGE.
        builder.requestPermissions(fragment, EDITOR_REQUEST_IMAGE, new String[0]);
    }

    @Override
    public boolean isAvailable() {
        // Reports the editor as always available, with no device or SDK check.
        return true;
    }

    /** Actually loads the assets from a package and adds
     * them to the corresponding assets list to be included inside the PESDK
     * @param photoEditorSettingsList the list of settings which will be passed to the PESDK
     * @param cpep the photo editor package (e.g. frames)
     * @param customPackagesInteractor the interactor of the custom packages
     * @return the modified photo editor settings list
     */
    private PhotoEditorSettingsList addPackageAssets(PhotoEditorSettingsList photoEditorSettingsList,
                                                     CustomPhotoEditorPackage cpep,
                                                     CustomPackagesInteractor customPackagesInteractor) {
        // Add Frames
        for(CustomFrame customFrame : cpep.getFrames()) {
            // Each frame is registered twice: as an asset in the asset config and as an item in the frame
            // UI list. Both are built from the same converter.
            CustomFrameConverter customFrameConverter = new CustomFrameConverter(customFrame, customPackagesInteractor);
            photoEditorSettingsList.getAssetConfig().addAssets(
                    customFrameConverter.toFrameAsset()
            );
            photoEditorSettingsList.getSettings(UiConfigFrame.class).getFrameList().add(
                    customFrameConverter.toFrameItem()
            );
        }
        // Add Stickers
        for(CustomSticker customSticker: cpep.getStickers()) {
            // One custom sticker yields several image assets but a single category item, so the
            // assets are added as an array and the category is added once.
            CustomStickerConverter customStickerConverter = new CustomStickerConverter(customSticker, customPackagesInteractor);
            ArrayList<ImageStickerAsset> stickerAssetPack = customStickerConverter.toStickerAssets();

            photoEditorSettingsList.getAssetConfig().addAssets(
                    stickerAssetPack.toArray(new ImageStickerAsset[0])
            );

            // Categories are appended after the default sticker lists, in the order the packages
            // arrive.
            photoEditorSettingsList.getSettings(UiConfigSticker.class).getStickerLists().add(
                    customStickerConverter.toStickerCategoryItem()
            );
        }
        // Returns the same instance it received, which reduce passes to the next package.
        return photoEditorSettingsList;
    }

    @Nullable
    @Override
    public String handleResult(Intent data, Context context) {
        // Either extra may be missing. Each path is sent to the media scanner only when it is
        // present.
        final String responsePath = data.getStringExtra("RESULT_IMAGE_PATH");
        final String outputSource = data.getStringExtra("SOURCE_IMAGE_PATH");

        if (responsePath != null) {
            context.sendBroadcast(
                    new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(responsePath))
                    )
            );
        }

        if (outputSource != null) {
            context.sendBroadcast(
                    new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(outputSource))
                    )
            );
        }

        // Returns null when the editor gave no result path, even if the source path was scanned.
        return responsePath;
    }
}
