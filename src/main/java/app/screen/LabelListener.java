package app.screen;

import com.gallavio.client.source.Label;

/**
 * Notified with the Label the user picked.
 */
public interface LabelListener {
    void onLabelPicked(Label label);
}
