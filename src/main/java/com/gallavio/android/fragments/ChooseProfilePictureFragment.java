/*
 * Shows the user's profile picture, lets them choose a new one in a separate editor screen, and
 * uploads the choice. The fragment loads the current thumbnail when its view is created, and again
 * whenever the event bus delivers a profile-updated message. Tapping the picture starts the editor
 * for result with request code 11. When the editor returns a file path, the picture is shown
 * locally at once and then uploaded on a background thread. If the upload fails, a toast is shown
 * and the stored thumbnail is loaded again over the local preview.
 */
package com.gallavio.android.fragments;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsHolder;
import app.screen.ScreenView;
import eventbus.BusListener;
import eventbus.EventBus;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;

import io.reactivex.Maybe;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChooseProfilePictureFragment extends Fragment implements BusListener {

    /**
     * Assigned in onCreateView; every method that touches it assumes the view has been inflated.
     */
    private ImageView pictureView;

    /**
     * Used as the success Action of the upload subscription; the log text is only built if the
     * logger asks for it.
     */
    private static void logUpdateSuccess() throws Exception {
        LogUtils.infoLazy("ChooseProfilePictureFragment", ChooseProfilePictureFragment::getSuccessMessage);
    }

    private static String getSuccessMessage() {
        return "Profile picture properly updated";
    }

    /**
     * Error callback of the upload, run on the main thread. After logging and toasting, it reloads
     * the stored profile thumbnail so the view stops showing the picture that failed to upload.
     */
    private void onPictureUpdateFailed(Throwable throwable) throws Exception {
        LogUtils.errorLazy(
                "ChooseProfilePictureFragment",
                ChooseProfilePictureFragment::getFailureMessage,
                throwable);

        // The host activity must implement ScreenView or this cast throws ClassCastException.
        Controller.getInstance().getSyncManager().showToast(
                (ScreenView) getActivity(),
                Controller.getInstance().getSourceManager().getString(
                        "error_updating_profile_picture_error"));
        loadProfilePicture();
    }

    private static String getFailureMessage() {
        return "Failed to update profile picture";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.frachooseprofilepicture, container, false);

        pictureView = view.findViewById(R.id.account_imageview);
        loadProfilePicture();

        EventBus bus = EventBus.getInstance();
        // Passing this means messages arrive through onBusMessage.
        bus.register(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        pictureView.setOnClickListener(this::onPictureClicked);

        return view;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    private static String getDecodeErrorMessage(Exception e) {
        return "Error decoding file " + e.getLocalizedMessage();
    }

    /**
     * Paths that are null, empty, or point to no file are silently ignored. A file that cannot be
     * decoded leaves the current picture in place. For example, a 1200x800 image becomes an
     * 800x800 centred square before it is shown.
     */
    public void loadPictureFromPath(String thumbPath) {
        if (thumbPath != null && !thumbPath.isEmpty() ) {
            // Strip the leading file:// if not done yet.
            String filePath = thumbPath;
            if (filePath.startsWith("file://")) {
                filePath = filePath.substring(7);
            }

            File file= new File(filePath);

            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap thumbBitmap = null;
                try (InputStream in = new FileInputStream(file)) {
                    thumbBitmap = BitmapFactory.decodeStream(in, null, options);

                    if (thumbBitmap != null) {
                        // Create a square thumbnail
                        int dimension = Math.min(thumbBitmap.getWidth(), thumbBitmap.getHeight());
                        // extractThumbnail crops around the centre to the requested size, so only
                        // the longer side loses pixels.
                        thumbBitmap = ThumbnailUtils.extractThumbnail(thumbBitmap, dimension, dimension);
                    }
                } catch (IOException e) {
                    LogUtils.debugLazy(
                            "ChooseProfilePictureFragment",
                            ChooseProfilePictureFragment::getStreamDecodeMessage);
                }
                // Still null when the stream failed or BitmapFactory could not decode the data.
                if (thumbBitmap != null) {
                    showBitmap(thumbBitmap);
                }
            }
        }
    }

    private static String getStreamDecodeMessage() {
        return "Error decode stream to bitmap.";
    }

    /**
     * Needs the fragment to be attached, because getActivity() is dereferenced directly.
     */
    private void showDrawableOnUiThread(final Drawable drawable) {
        getActivity().runOnUiThread(() -> showPicture(drawable));
    }

    private void showPicture(Drawable drawable) {
        if (drawable != null) {
            pictureView.setImageDrawable(drawable);
        }
    }

    /**
     * The thumbnail arrives as a Maybe. An empty result is replaced by a bundled drawable, so the
     * view is always set on success. Delivery is moved to the main thread because setImageDrawable
     * touches the view, and errors only go to RxUtils.LOG_ERROR.
     */
    private void loadProfilePicture() {
        ProfileHelper helper = new ProfileHelper();
        Drawable backup = getResources().getDrawable(2131231794);

        helper.getProfileThumbnail()
                .switchIfEmpty(Maybe.just(backup))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pictureView::setImageDrawable, RxUtils.LOG_ERROR);
    }

    private void showBitmap(Bitmap bitmap) {
        Drawable thumbNail = new BitmapDrawable(getResources(),bitmap);
        showDrawableOnUiThread(thumbNail);
    }

    private void onPictureClicked(View view) {
        openPictureEditor();
    }

    /**
     * The editor starts only when isConnectedOrShowMessage returns true; the no_connection_toast
     * text is handed to that call. The request code 11 must match the check in onActivityResult.
     */
    public void openPictureEditor() {
        if (Controller.getInstance().getSyncManager().isConnectedOrShowMessage(
                (ScreenView) getActivity(),
                Controller.getInstance().getSourceManager().getString("no_connection_toast")))
        {
            Intent intent = new Intent(getActivity().getApplicationContext(), AndroidEditPictureAccountScreen.class);
            startActivityForResult(intent, 11);
        }
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Only profile-updated messages trigger a reload; any other message type is ignored.
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            loadProfilePicture();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Profile pic change request ?
        if (requestCode == 11 && data != null) {
            // The editor reports the chosen file path under this extra; a missing or empty value
            // ends the method.
            String thumbPath = data.getStringExtra("picture_selected_ok");

            if (thumbPath != null && !thumbPath.isEmpty()) {
                // Strip the file:// if it is still there
                if (thumbPath.startsWith("file://")) {
                    // Stripped here as well, because the File built below needs a bare path and
                    // not a URI form.
                    thumbPath = thumbPath.substring(7);
                }

                // Shows the new picture before the upload has finished.
                loadPictureFromPath(thumbPath);

                // Now update the picture on the server (for the profile)
                try {
                    File file = new File(thumbPath);

                    if (file.exists()) {

                        AccountInformationHandler accountInformationHandler = new AccountInformationHandler(
                                Controller.getInstance().getConfiguration());

                        // The upload runs on the io scheduler, and both callbacks run on the main
                        // thread, where the failure handler touches views.
                        accountInformationHandler.uploadPictureAsync(file)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        ChooseProfilePictureFragment::logUpdateSuccess,
                                        this::onPictureUpdateFailed);

                        // Tracked as soon as the upload is started, whatever its outcome.
                        AnalyticsHolder.monitor.trackEvent(Event.SELECT_PROFILE_PHOTO, null);
                    }
                } catch (Exception e) {
                    LogUtils.errorLazy(
                            "ChooseProfilePictureFragment",
                            () -> getDecodeErrorMessage(e),
                            e);
                }
            }
        }
    }
}
