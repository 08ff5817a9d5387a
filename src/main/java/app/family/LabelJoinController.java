/*
 * Drives a prompt widget that asks the user to join a shared label. It uses the base presenter's
 * three text setters for the question and for the accept and decline labels. Accepting runs a
 * JoinLabelAsyncTask that reports back through onJoinResult; declining only closes the prompt.
 * Both paths clear the join-related global properties. On success the joined label opens in a docs
 * or gallery screen chosen from the source types; otherwise a localized toast is shown.
 */
package app.family;

import android.os.Bundle;
import android.view.View;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.JoinLabelAsyncTask;
import com.gallavio.android.activities.JoinLabelAsyncTask.LabelJoinObserver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public class LabelJoinController extends JoinerWidgetPresenter implements JoinLabelAsyncTask.LabelJoinObserver {

    private static final String LOG_TAG = "AndroidLabelJoinerController";

    /**
     * Created in the constructor with this controller as its observer, which receives
     * onJoinResult.
     */
    private final JoinLabelAsyncTask joinTask;
    private String labelName;
    private String sourceTypes;

    public LabelJoinController(View widgetView, String encodedLabel) {
        super(widgetView);
        this.joinTask = JoinLabelAsyncTask.create(encodedLabel, this);
        // Runs before any label name is set; setLabelName rebuilds the prompt with the name.
        showJoinPrompt();
    }

    public static LabelJoinController create(View widgetView, String encodedLabel) {
        return new LabelJoinController(widgetView, encodedLabel);
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
        showJoinPrompt();
    }

    public void setSourceTypes(String sourceTypes) {
        // Comma-separated source types. They pick the toast key and the screen opened after
        // joining, so they must be set before the join result arrives.
        this.sourceTypes = sourceTypes;
    }

    @Override
    protected Runnable createAction(String snackbarMessage) {
        return this::joinLabel;
    }

    @Override
    protected Runnable createFallbackAction() {
        return this::declineJoin;
    }

    private void joinLabel() {
        joinTask.execute();
        // Disables the widget and clears the stored join data right after starting the task,
        // without waiting for its result.
        setReady(false);
        clearJoinGlobals();
    }

    private void declineJoin() {
        setReady(false);
        clearJoinGlobals();
    }

    private void clearJoinGlobals() {
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);

    }

    private void showJoinPrompt() {
        String format = Controller.getInstance().getSourceManager().getString("label_join_question");
        // ${LABEL_NAME} in the localized question is replaced by the current label name.
        String prompt = StringUtils.replace(format, "${LABEL_NAME}", labelName);
        setUsername(prompt);
        setPassword(Controller.getInstance().getSourceManager().getString("label_accept_join"));
        setToken(Controller.getInstance().getSourceManager().getString("label_decline_join"));
    }

    private void showJoinResultToast(JoinLabelAsyncTask.LabelJoinObserver.JoinResult result) {
        // For LabelOwner, the key gets a type suffix when source types are known:
        // 'join_own_label_toast__' followed by the type derived from them. Any other result shows
        // the generic failure message.
        if (result.equals(JoinLabelAsyncTask.LabelJoinObserver.JoinResult.LabelOwner)) {
            String labelTypeKey = "join_own_label_toast";
            if (!StringUtils.isEmpty(sourceTypes)) {
                List<String> types = Arrays.asList(StringUtils.split(sourceTypes, ","));
                labelTypeKey = labelTypeKey + "__" + Labels.labelTypeFromSources(types);
            }
            ToastHelper.showLocalizedToast(labelTypeKey);
        } else {
            ToastHelper.showLocalizedToast("label_join_failed_message");
        }
    }

    private static AndroidDisplayManager getMainScreen() {
        return (AndroidDisplayManager) Controller.getInstance().getSyncManager();
    }

    private void openJoinedLabel(Label label) {
        try {
            // Only types mapping to 'docs' or 'gallery' open a screen and other types are logged.
            // Any exception here is logged instead of propagating to the caller.
            List<String> types = Arrays.asList(StringUtils.split(sourceTypes, ","));
            String labelType = Labels.labelTypeFromSources(types);
            switch (labelType) {
                case "docs":
                    Bundle notesArgs = new Bundle();
                    notesArgs.putString("EXTRA_LABEL_ORIGIN", Labels.Origin.SHARED.toString());
                    notesArgs.putString("EXTRA_LABEL_ID", label.getGuid());
                    notesArgs.putString("EXTRA_LABEL_NAME", label.getName());
                    getMainScreen().showScreenBundle(Controller.ScreenID.SET_COLLECTION_SCREEN_ID, notesArgs);
                    break;
                case "gallery":
                    Bundle galleryArgs = new Bundle();
                    galleryArgs.putString("EXTRA_LABEL_NAME", label.getName());
                    galleryArgs.putString("EXTRA_LABEL_ID", label.getGuid());
                    galleryArgs.putInt("EXTRA_ALBUM_ITEMS_COUNT", label.getItemsCount());
                    galleryArgs.putLong("EXTRA_ALBUM_COVER_ID", label.getCoverId());
                    galleryArgs.putString("EXTRA_LABEL_ORIGIN", Labels.Origin.SHARED.toString());
                    getMainScreen().showScreenBundle(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID, galleryArgs);
                    break;
                default:
                    Log.warn(LOG_TAG, "Unsupported sourceTypes: " + sourceTypes);
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, "Failed to handle label join action", e);
        }

    }

    @Override
    public void onJoinResult(LabelJoinObserver.JoinResult result, Label label) {
        // An OK result without a label falls through to the toast path, which shows the generic
        // failure message.
        if (result.equals(LabelJoinObserver.JoinResult.OK) && label != null) {
            openJoinedLabel(label);
        } else {
            showJoinResultToast(result);
        }
    }
}
