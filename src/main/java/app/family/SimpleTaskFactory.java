/*
 * ViewFactory that builds a SuggestionAdapter from the screen, controller and source; the
 * list-mode flag is not passed on.
 */
package app.family;

import adapter.BaseLabelsAdapter;
import adapter.SuggestionAdapter;

import app.screen.ScreenView;

import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;

public class SimpleTaskFactory implements ViewFactory {

    @Override
    public BaseLabelsAdapter createItemView(ScreenView screen, LabelsViewController labelViewController, AbstractSource dataSource, boolean isListMode) {
        return new SuggestionAdapter(screen, labelViewController, dataSource);
    }
}
