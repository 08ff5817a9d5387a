/*
 * Drives a list of external services. The constructor shows the services chosen by ServiceFilters
 * at once. Pressing a service opens either its connection screen or its settings screen through
 * the screen navigator. A service counts as connected when its name is among the pending origins
 * of the source with id 2048. Opening a connection records the service name, which
 * getSelectedServiceName returns later.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.services.ServiceFilters;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import app.screen.ItemListView;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;
import messages.MessageLookup;
import services.ExternalService;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller for the MyConnectionsScreen view. It connects the view events
 * with the corresponding actions.
 */
public class MyConnectionsScreenController implements ViewLifecycleListener {

    private final ItemListView screen;
    private final Configuration config;
    private final MessageLookup resources;
    private final ScreenNavigator navigator;
    private final Controller controller;
    private String selectedServiceName;
    private final RefreshablePlugin serviceManager;

    public MyConnectionsScreenController(ItemListView screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.config = controller.getConfiguration();
        this.resources = controller.getSourceManager();
        this.navigator = controller.getSyncManager();
        this.serviceManager = controller.getConnector().getSourceById(2048);
        screen.showItems(ServiceFilters.getSourceServices(controller));
    }

    /**
     * Takes the header message and replaces the "${APP_NAME}" placeholder with the app_name
     * message.
     */
    public String getHeaderTitle() {
        return StringUtils.replaceAll(resources.getMessage("my_connections_header_title"),
                "${APP_NAME}",
                resources.getMessage("app_name"));
    }

    public String getMenuTitle() {
        return controller.getSourceManager().getMessage("menu_my_connections");
    }

    public String getSelectedServiceName() {
        return selectedServiceName;
    }

    public boolean isConnected(ExternalService service) {
        // A null service is reported as not connected. Otherwise its name must appear in the
        // plugin's pending origins, compared with equals.
        return service != null && serviceManager.getPendingOrigins().contains(service.getName());
    }

    public void onServicePressed(ExternalService service) {
        if (Log.isLoggable(3)) {
            Log.debug("MyConnectionsScreenController", "servicePressed: " + service.getName());
        }
        if (isConnected(service)) {
            openServiceConnection(service);
        } else {
            openServiceSettings(service);
        }
    }

    /**
     * Both branches write the checkbox value, and notifyConfigurationChanged is called after every
     * write.
     */
    public void setSyncEnabled(boolean enabled) {
        if (enabled) {
            config.setMyConnectionsCheckbox(true);
        } else {
            config.setMyConnectionsCheckbox(false);

        }
        config.notifyConfigurationChanged();
    }

    public void openServiceSettings(ExternalService service) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", service.getName());
        navigator.showScreenWithArgs(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, screen, params);

    }

    public void openServiceConnection(ExternalService service) {
        selectedServiceName = service.getName();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", selectedServiceName);
        // The parent screen is passed as the ordinal of MY_CONNECTIONS_SCREEN_ID, so reordering
        // the ScreenID enum changes this value.
        params.put("PARENT_VIEW_PARAM", Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID.ordinal());
        navigator.showScreenWithArgs(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, params);
    }

    @Override
    public void onViewCreated(ScreenView view) {
        // Do nothing
    }

    @Override
    public void onPause() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        // Do nothing
    }
}
