package com.gallavio.client.controller;

/**
 * This class checks whether to show the "Create family" alert: it is shown when
 * enabled in the configuration and there is no family yet.
 */
public class StartSyncNotifier extends CancellableController {

    public StartSyncNotifier(Controller controller) {
        super(controller, new Action(() -> startSync(controller)));
    }

    /**
     * The action only shows the create-family alert.
     */
    private static void startSync(Controller controller) {
        controller.getSourceState().showCreateFamily();
    }

    /**
     * Both must hold: the configuration flag is on and no family exists yet.
     */
    @Override
    public boolean isEnabled() {
        return controller.getConfiguration().isCreateFamilyMenuAlert()
                && !FamilyHelper.getInstance().hasFamily();
    }
}
