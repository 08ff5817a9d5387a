/*
 * Checks a global flag for a pending unsupported command. When the flag is 'true', it shows a
 * three-button dialog once and clears the flag. One dialog action opens this app's store page
 * through a market URI, and the other does nothing.
 */
package app.family;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.screen.ScreenView;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import messages.MessageLookup;

import java.util.Map;

/**
 * Handles the presentation of dialogs for unsupported commands.
 */
public class UnsupportedCommandHandler {

    /**
     * Screen the dialog is shown on.
     */
    private ScreenView controller;
    private Context context;

    public UnsupportedCommandHandler(ScreenView controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    private void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market" +
                                 "://details?id=" + context.getApplicationContext().getPackageName()));
        context.startActivity(intent);
    }

    private void showUnsupportedDialog() {
        AndroidDisplayManager displayManager =
            (AndroidDisplayManager)Controller.getInstance().getSyncManager();
        MessageLookup strings = Controller.getInstance().getSourceManager();
        displayManager.showThreeButtonDialog(controller,
                strings.getString("client_action_unsupported_dialog_message"),
                new Runnable() {
                    @Override
                    public void run() {
                        openMarketPage();
                    }},
                strings.getString("client_action_unsupported_dialog_ok"),
                new Runnable() {
                    @Override
                    public void run() {
                        // Do nothing
                    }},
                strings.getString("client_action_unsupported_dialog_cancel"),
                0);

    }

    public void handlePendingCommand() {
        Map<Controller.GlobalProperty, String> globalProperties = Controller.getGlobalProperties();
        String unsupportedCommand = globalProperties.get(Controller.GlobalProperty.UNSUPPORTED_COMMAND);
        if (unsupportedCommand != null) {
            // Only the exact string 'true' triggers the dialog; any other value is left in place.
            if (unsupportedCommand.equals("true")) {
                showUnsupportedDialog();
                // Removed after showing, so later calls show nothing until the flag is set again.
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.UNSUPPORTED_COMMAND);
            }
        }
    }
}
