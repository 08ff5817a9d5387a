/*
 * ViewFactory that builds a LabelListAdapter and forwards a boolean, fixed at construction, as the
 * adapter's last argument.
 */
package app.family;

import adapter.BaseLabelsAdapter;
import adapter.LabelListAdapter;

import app.screen.ScreenView;

import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;

public class FlaggedTaskFactory implements ViewFactory {

    /**
     * The constructor replaces this value, so the true default never reaches an adapter.
     */
    boolean enabled = true;

    public FlaggedTaskFactory(boolean flagEnabled) {
        enabled = flagEnabled;
    }

    @Override
    public BaseLabelsAdapter createItemView(ScreenView screen, LabelsViewController labelViewController, AbstractSource dataSource, boolean isListMode) {
        return new LabelListAdapter(screen, labelViewController, dataSource, isListMode, enabled);
    }
}
