package ui;

import screen.BaseScreen;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;

/**
 * A BaseScreen tied to one Label. The source id is boxed, so it can be null.
 */
public interface ItemScreen extends BaseScreen {
    Label getLabel();
    Long getSourceId();

    RefreshablePlugin getToolbar();

    void finish();

}
