/*
 * Asks how to play items from one sync source, with a dialog the user cannot dismiss by touching
 * outside it. Yes selects local-and-remote playback and cancel selects an undefined mode. When the
 * playback has pending items, a third option selects local-only playback and also opens the item
 * screen. Every choice sets the mode on the same ItemPlayer and finishes the activity. Back sets
 * the undefined mode as well.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.os.Bundle;

import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.platform.DialogManager;

import messages.MessageLookup;

public class TrackPlaybackQuestion extends ScreenBasicFragmentActivity {
    private ScreenNavigator dialogPresenter;
    private AbstractSource sourceItem;
    private ItemPlayer itemPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer initializer = AppInitializer.getInstanceCompat(this);
        dialogPresenter = initializer.getHomeScreen();

        // The source is looked up by this fixed id. Its player, read once here, is the one every
        // choice handler changes.
        sourceItem = initializer.getPluginManager().getSyncSource(512);
        itemPlayer = sourceItem.getItemPlayer();
        final Playback playback = itemPlayer.getPlayback();

        final MessageLookup s = Controller.getInstance().getSourceManager();
        final DialogManager.AlertConfig dialog = buildWarningDialog(s);

        // Without pending items, the dialog offers only yes and cancel. With them, the neutral
        // local-only option is added before showing.
        if (!playback.hasPendingItems()) {
            ServiceLocator.getDialogManager().showDialog(this, dialog);
        } else {
            dialog.neutralLabel = s.getString("dialog_streaming_warning_answer_no");
            dialog.neutralAction = this::chooseLocalPlayback;

            ServiceLocator.getDialogManager().showDialog(this, dialog);
        }
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    private DialogManager.AlertConfig buildWarningDialog(MessageLookup s) {
        DialogManager.AlertConfig config = new DialogManager.AlertConfig();
        config.title = s.getString("dialog_streaming_warning_title");
        config.message = s.getString("dialog_streaming_warning_question");
        config.positiveLabel = s.getString("dialog_streaming_warning_answer_yes");
        config.positiveAction = this::chooseLocalAndRemote;
        config.negativeLabel = s.getString("dialog_streaming_warning_answer_cancel");
        config.negativeAction = this::chooseUndefinedPlayback;
        // The dialog cannot be cancelled, so the user must pick a button. Back on the activity is
        // handled in onBackPressed.
        config.cancelable = false;
        return config;
    }

    private void chooseLocalAndRemote() {
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.LOCAL_AND_REMOTE);
        finish();
    }

    private void chooseLocalPlayback() {
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.LOCAL_ONLY);
        // The item screen is requested before finish, so it opens from this activity as it closes.
        openItemScreen();
        finish();
    }

    private void chooseUndefinedPlayback() {
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.UNDEFINED);
        finish();
    }

    private void openItemScreen() {
        ItemPlayer p = sourceItem.getItemPlayer();
        // The player is read again from the source, and the screen opens only when both the player
        // and its playback exist.
        if (p != null && p.getPlayback() != null) {
            dialogPresenter.showScreenForItem(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, sourceItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super closes the activity first. The mode is then set to UNDEFINED, the same result as
        // the cancel button.
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.UNDEFINED);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID;
    }
}
