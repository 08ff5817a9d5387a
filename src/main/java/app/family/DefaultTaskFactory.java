/*
 * ViewFactory that builds an AlbumsAdapter for the given screen, controller and source, and passes
 * the list-mode flag through unchanged.
 */
package app.family;

import adapter.AlbumsAdapter;
import adapter.BaseLabelsAdapter;

import app.screen.ScreenView;

import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;

public class DefaultTaskFactory implements ViewFactory {
    @Override
    public BaseLabelsAdapter createItemView(ScreenView screen, LabelsViewController labelViewController, AbstractSource dataSource, boolean isListMode) {
        return new AlbumsAdapter(screen, labelViewController, dataSource, isListMode);
    }
}
