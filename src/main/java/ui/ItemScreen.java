package ui;

import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;

/**
 * A ScreenView tied to one Label. The source id is boxed, so it can be null.
 */
public interface ItemScreen extends ScreenView {
    Label getLabel();
    Long getSourceId();

    RefreshablePlugin getSourcePlugin();

    void finish();

}
