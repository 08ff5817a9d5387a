/*
 * View callbacks for label actions: asking for a label's name and opening an item picker in one of
 * three modes.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.Label;

public interface LabelActionsView {
    void promptLabelName(Label label);

    enum LaunchPickItemOptions {
        CREATE,
        ADDTO,
        SETCOVER
    }
    
    void launchPickItem(Label label, LaunchPickItemOptions option);
}
