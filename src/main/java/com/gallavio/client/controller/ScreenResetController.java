/*
 * Cancellable controller whose cancel shows the TV panel again. It is enabled only when the
 * customization turns the panel on with a non-empty URL and the TV-enabled flag read from the
 * store is off.
 */
package com.gallavio.client.controller;

import tvpanel.TvPanelRepository;

public class ScreenResetController extends CancellableController {
    public ScreenResetController(Controller controller){
        super(controller, new Action(()->resetScreen(controller)));
    }

    private static void resetScreen(Controller controller){
        controller.getSourceState().showTvPanel();
    }

    @Override
    public boolean isEnabled() {
        return controller.getCustomization().isTvPanelEnabled()
                && !controller.getCustomization().getTvPanelUrl().isEmpty()
                && !TvPanelRepository.readTvEnabledFromStore(controller.getNotifier());
    }
}
