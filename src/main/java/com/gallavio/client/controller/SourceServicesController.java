package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import messages.MessageLookup;
import sapi.SapiFactory;
import ui.ItemListView;
import services.ExternalService;
import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * Controller that provides a view with the {@link ExternalService}s selected
 * for a source. It listens to {@link RefreshMessage}s on the bus to update
 * the view.
 */
public class SourceServicesController implements BusListener {

    /**
     * The view showing the services.
     */
    private ItemListView view;

    /**
     * The source whose services are shown.
     */
    private AbstractSource source;

    /**
     * Localized messages.
     */
    private MessageLookup bus;

    /**
     *  {@link Customization} loaded from the {@link Controller}.
     */
    private Customization customization;

    /**
     * Store of the external services.
     */
    private ExternalServicesStore services;

    /**
     * A {@link FoldersPlugin} to get a pending import from.
     */
    private FoldersPlugin importer;

    /**
     * Constructor.
     *
     * @param view
     *   {@link ItemListView} to render the services.
     * @param source
     *   {@link AbstractSource} whose services are shown.
     * @param controller
     *   {@link Controller} the dependencies are loaded from.
     */
    public SourceServicesController(ItemListView view,
                                    AbstractSource source,
                                    Controller controller) {
        this.view = view;
        this.source = source;
        this.bus = controller.getSourceManager();
        this.customization = controller.getCustomization();
        this.services = controller.getServices();
        this.importer = controller.getConnector().getFileSource();
        // Registered last so every field is set before the bus can deliver a message. The listener
        // stays registered until unregisterListener is called.
        GlobalEventBus.register(RefreshMessage.class, this);
    }

    /**
     * Null when the sync source is not a SapiFactory, which makes no service count as selected.
     */
    private Vector<String> getSelectedIds() {
        return source.getSyncSource() instanceof SapiFactory
                ? ((SapiFactory) source.getSyncSource()).getOrigins()
                : null;
    }

    /**
     * Services are matched by name against the selected ids. Null ids never match.
     */
    private boolean containsService(ExternalService service, Vector<String> selectedIds) {
        return selectedIds != null && selectedIds.contains(service.getName());
    }
    /**
     * The magic folder suggestion is shown only while the folders plugin holds a pending import.
     */
    private void refreshIfImporting() {
        if (isSourceImporting()) {
            view.showMagicFolderSuggestion();
        }
    }

    private void publishSelectedServices() {
        view.showItems(getSelectedServices());
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (!(message instanceof RefreshMessage)) {
            return;
        }
        RefreshMessage refreshMessage = (RefreshMessage) message;
        int refreshMode = refreshMessage.getRefreshMode();

        // Only mode 1 messages for this source update the view. All other messages are ignored.
        if (refreshMode == 1
                    && source.getId() == refreshMessage.getSource().getId()) {
            // Loading is hidden before the items are republished.
            refreshIfImporting();
            publishSelectedServices();
        }
    }

    /**
     * Returns if the source is currently importing, asking the
     * {@link FoldersPlugin} if there is a pending import.
     *
     * @return
     *   {@code true} if the source is importing and {@code false} otherwise.
     */
    public boolean isSourceImporting() {
        // With no folders plugin, the source is never reported as importing.
        return this.importer != null &&
            this.importer.getFolderTable().getPendingImport() != null;
    }

    /**
     * Finds an {@link ExternalService} by its name.
     *
     * @param serviceName
     *   {@link String} service name to find.
     * @return
     *   {@link ExternalService} found.
     */
    public ExternalService findService(String serviceName) {
        return services.getService(serviceName);
    }

    /**
     * Returns the {@link ExternalService}s of the {@link ExternalServicesStore}
     * that are selected for the source.
     *
     * @return
     *   {@link List} of the selected {@link ExternalService}s.
     */
    public List<ExternalService> getSelectedServices() {
        // Returns an empty list, never null, when the store or the selected ids are null. Order
        // follows the store.
        Vector<ExternalService> allServicesVector = services.getAllServices();
        Vector<String> ids = getSelectedIds();
        List<ExternalService> selectedServices = new ArrayList<ExternalService>();

        if (allServicesVector != null && ids != null) {

            for (ExternalService externalService : allServicesVector) {
                if (containsService(externalService, ids)) {
                    selectedServices.add(externalService);
                }
            }
        }

        return selectedServices;
    }

    /**
     * Unregisters this controller from receiving any other message from the bus.
     */
    public void unregisterListener() {
        GlobalEventBus.unregister(RefreshMessage.class, this);
    }

    /**
     * Has the view open the magic folder view.
     */
    public void refreshView() {
        view.openMagicFolder();
    }

    /**
     * Shows an {@link ExternalService} in the view.
     */
    public void showService(ExternalService service) {
        view.showItem(service);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
