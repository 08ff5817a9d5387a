/*
 * Builds a labels adapter for a given screen, controller and source, with selection mode on or
 * off.
 */
package app.family;

import app.screen.ScreenView;
import adapter.BaseLabelsAdapter;

import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;

public interface ViewFactory {
    BaseLabelsAdapter createItemView(ScreenView screenView, LabelsViewController controller, AbstractSource source,
        boolean selectionMode);
}
