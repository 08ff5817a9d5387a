package app.screen;

import com.gallavio.client.source.Label;

/**
 * Notified with the Label that changed.
 */
public interface LabelListener {
    void onLabelChanged(Label label);
}
