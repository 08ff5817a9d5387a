/*
 * Lists the external services selected for one source in a recycler view, with an optional magic
 * folder suggestion on top. A SourceServicesController presenter, built in onCreate from the
 * plugin id argument, pushes service lists and suggestion state through the ItemListView
 * callbacks. Each push stores that state and calls reloadItems, which builds PendingAction rows on
 * an IO thread and sets the adapter on the main thread. Tapping a service opens its filtered view
 * when it is enabled for the source, or its settings screen otherwise.
 */
package com.gallavio.android.activities;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.ThumbnailAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PendingAction;
import com.gallavio.client.controller.SourceServicesController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ui.ItemListView;

import services.ExternalService;

public class SourceSelectionFragment extends BaseFragment implements ItemListView {

    // icon shown for each supported external service
    private static final HashMap<String, Integer> serviceIcons = new HashMap<>();
    private RecyclerView recyclerView;
    private AbstractSource source;
    private SourceServicesController presenter;
    private Controller controller;

    /**
     * Set from presenter.isSourceImporting on each view creation and forced to true by
     * showSearchSuggestion.
     */
    protected boolean showMagicFolder;

    /**
     * Replaced on the UI thread by updateSources, and read by loadItems on an IO thread.
     */
    protected List<ExternalService> sources;

    static {
        serviceIcons.put("facebook", R.drawable.il_service_facebook);
        serviceIcons.put("dropbox", R.drawable.il_service_dropbox);
        serviceIcons.put("instagram", R.drawable.il_service_instagram);
    }

    /**
     * Must run on the UI thread; showItems posts it there.
     */
    private void updateSources(List sources) {
        this.sources = sources;
        reloadItems();
    }

    private PendingAction buildSearchSuggestionItem() {
        String title = controller.getSourceManager().getString("search_suggestion_magic_folder");
        // Puts the localized app name into the title's ${APP_NAME} placeholder.
        title = StringUtils.replaceAll(title, "${APP_NAME}", controller.getSourceManager().getString("app_name"));
        PendingAction item = new PendingAction(title, R.drawable.ic_gallery32);
        item.setAction(() -> onSearchSuggestionClicked());
        return item;
    }

    private PendingAction buildServiceItem(final ExternalService service) {
        // The icon is looked up by service name in serviceIcons.
        PendingAction item = new PendingAction(service.getDisplayName(), serviceIcons.get(service.getName()));
        item.setAction(() -> onServiceItemClicked(service));
        return item;
    }

    private Vector<PendingAction> buildServiceItems(List<ExternalService> services) {
        Vector<PendingAction> actions = new Vector<>();
        for (ExternalService service : services) {
            actions.add(buildServiceItem(service));
        }
        return actions;
    }

    private void onServiceItemClicked(ExternalService service) {
        presenter.showService(service);
    }

    /**
     * Only asks the presenter to refresh; the suggestion row does not open anything itself.
     */
    private void onSearchSuggestionClicked() {
        presenter.refreshView();
    }

    private void showSearchSuggestion() {
        showMagicFolder = true;
        reloadItems();
    }

    /**
     * Runs on the IO scheduler. The suggestion row comes first, then the services in list order,
     * so the suggestion plus two services gives three rows. A null sources list throws, and the
     * error goes to the error consumer, leaving the old adapter.
     */
    private ThumbnailAdapter loadItems() throws Exception {
        Vector<PendingAction> actions = new Vector<PendingAction>();
        if (showMagicFolder) {
            actions.add(buildSearchSuggestionItem());
        }
        actions.addAll(buildServiceItems(sources));
        ThumbnailAdapter adapter = new ThumbnailAdapter(getContext(), actions);
        return adapter;
    }

    private void applyAdapter(ThumbnailAdapter adapter) throws Exception {
        recyclerView.setAdapter(adapter);
    }

    private void openServiceSettings(ExternalService service) {
        Map<String, Object> params = new HashMap<>();
        params.put("SERVICE_NAME_PARAM", service.getName());
        AndroidDisplayManager displayManager = new AndroidDisplayManager(getContext(), controller.getSourceManager());
        // The settings screen gets the service name under SERVICE_NAME_PARAM.
        displayManager.showScreenFromFragment(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID,
                this, params);
    }

    private void openMagicFolderView() {
        // Opens the same filtered activity as openServiceView; the _magicFolder extra, instead of
        // _service, selects what it shows.
        Intent openSourceIntent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        openSourceIntent.putExtra("_sourceId", source.getId());
        openSourceIntent.putExtra("_magicFolder", true);
        startActivity(openSourceIntent);
    }

    private void openServiceView(final ExternalService service) {
        Intent openSourceIntent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        openSourceIntent.putExtra("_sourceId", source.getId());
        openSourceIntent.putExtra("_service", service.getName());
        startActivity(openSourceIntent);
    }

    private void refreshSources() {
        // Goes through showItems, so the update lands on the UI thread.
        showItems(presenter.getSelectedServices());
    }

    private boolean isServiceAvailable(ExternalService service) {
        return service.isEnabledFor(source.getConfig());
    }

    protected AbstractSource getSource() {
        // A missing key would read as 0, but onCreate checks that the key is present before
        // calling this.
        int id = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return Controller.getInstance().getConnector().getSyncSource(id);
    }

    @Override
    public void showItems(List<ExternalService> items) {
        // Ignored while detached; runOnUiThread runs the update at once when already on the UI
        // thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateSources(items));
        }
    }

    protected void reloadItems() {
        // The subscription is not kept, so every call runs to completion and the last load to
        // finish sets the adapter.
        Observable.fromCallable(this::loadItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyAdapter, RxUtils.LOG_ERROR);
    }

    @Override
    public void showMagicFolderSuggestion() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showSearchSuggestion());
        }
    }

    // opens the service view if the service is enabled for this source, its settings otherwise
    @Override
    public void showItem(ExternalService item) {
        if (isServiceAvailable(item)) {
            openServiceView(item);
        } else {
            openServiceSettings(item);
        }
    }

    @Override
    public void openMagicFolder() {
        openMagicFolderView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs both RESULT_OK and a true RESULT_IMPORT_ACTIVATED extra.
        if ((resultCode == Activity.RESULT_OK) &&
                data.hasExtra("RESULT_IMPORT_ACTIVATED") &&
                data.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false)) {

            // The list is refreshed first; then the imported service opens directly if the
            // presenter finds its id.
            refreshSources();
            //perform import service
            if (data.hasExtra("RESULT_IMPORT_SERVICE")) {
                String serviceId = data.getStringExtra("RESULT_IMPORT_SERVICE");
                if (serviceId != null) {
                    ExternalService service = presenter.findService(serviceId);
                    if (service != null) {
                        openServiceView(service);
                    }
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the plugin id this returns early, leaving controller, source and presenter
        // unset.
        if (!getArguments().containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.warn("SourceSelectionFragment", "Source plugin id param not found");
            return;
        }

        AppInitializer initializer = AppInitializer.getInstanceCompat(getActivity());
        controller = initializer.getController();
        source = getSource();
        presenter = new SourceServicesController(this, source, initializer.getController());

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layunscrollablelist, container, false);
        recyclerView = view.findViewById(R.id.unscrollablelist_recyclerview);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        // State is read from the presenter before the first load below.
        showMagicFolder = presenter.isSourceImporting();
        sources = presenter.getSelectedServices();

        reloadItems();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the presenter from calling back into this fragment.
        presenter.unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries the selected services on every resume, so changes made in a settings screen
        // show on return.
        refreshSources();
    }
}
