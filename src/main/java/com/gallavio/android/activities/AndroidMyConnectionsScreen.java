/*
 * Shows the external services the user can connect as a list. Each row has an icon and name, a
 * checkmark when the presenter reports the service connected, and is dimmed and disabled when
 * ServiceFilters marks it available without sources. onCreate records a MY_CONNECTIONS analytics
 * event and adds a non-selectable header to the list. It then builds MyConnectionsScreenController
 * with this activity as its ItemListView; rows arrive through showItems. Row taps go to the
 * presenter. Results from the settings and view-connection screens are tracked and passed to the
 * sync manager's handleAccountChange, and the alert checkbox mirrors the configuration and
 * forwards toggles to presenter.setSyncEnabled.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsHolder;


import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TooltipManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MyConnectionsScreenController;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.services.ServiceFilters;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import services.ExternalService;

import app.screen.ItemListView;

import analytics.monitor.AnalyticsExtras;

import java.util.HashMap;
import java.util.Vector;

public class AndroidMyConnectionsScreen extends ScreenBasicFragmentActivity implements ItemListView {

    /**
     * Reads rows straight from the Vector it holds. Adapter positions start at the first service;
     * the ListView accounts for the header row separately.
     */
    private class MyConnectionsAdapter extends BaseAdapter {

        private Vector<ExternalService> items;

        public MyConnectionsAdapter(Vector<ExternalService> items) {
            this.items = items;
        }

        /**
         * Swaps in the new list and calls notifyDataSetChanged so visible rows are rebuilt from
         * it.
         */
        public void setItems(Vector<ExternalService> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.elementAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ExternalService service = (ExternalService)items.elementAt(position);

            // Recycled rows are reused as they are; every field set below must be set on each
            // call, or a reused row keeps the previous service's state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vwmyconnectionsrow, null);
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.my_connections_row_img);
            TextView tag = (TextView) convertView.findViewById(R.id.my_connections_row_tag);
            TextView notAvailable = (TextView) convertView.findViewById(R.id.my_connections_service_not_available);
            ImageView checkmark = (ImageView) convertView.findViewById(R.id.my_connections_row_checkmark);

            tag.setText(service.getDisplayName());
            // service.getName() must be a key of SERVICE_ICONS, and of SERVICE_NEXT_IDS below,
            // because the looked-up Integer is unboxed to an int.
            img.setBackgroundResource(SERVICE_ICONS.get(service.getName()));

            if(presenter.isConnected(service)) {
                checkmark.setVisibility(View.VISIBLE);
            } else {
                checkmark.setVisibility(View.GONE);
            }

            // Found by tag rather than id because the next line rewrites the id per service. A
            // recycled row may carry another service's id, e.g. myconnections_facebook_next, when
            // it is reused for dropbox.
            ImageView more = convertView.<ImageView>findViewWithTag("my_connections_row_more");
            more.setId(SERVICE_NEXT_IDS.get(service.getName()));

            // Services available without sources are shown at half opacity without the arrow.
            // Because the row is disabled, onItemClick returns early for them.
            boolean enabled = !ServiceFilters.isAvailableWithoutSources(service);
            convertView.setEnabled(enabled);
            float alpha = enabled ? 1.0f : 0.5f;
            convertView.setAlpha(alpha);

            more.setVisibility(enabled ? View.VISIBLE : View.GONE);
            // The "not available" label depends only on isAvailable, independently of the enabled
            // state above.
            notAvailable.setVisibility(service.isAvailable() ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Both maps are keyed by service name and read by getView for every row.
     */
    private static final HashMap<String, Integer> SERVICE_ICONS = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> SERVICE_NEXT_IDS;

    static {
        // Associate a service ID with an icon resource ID.
        SERVICE_ICONS.put("facebook", R.drawable.social_ic_facebook);
        SERVICE_ICONS.put("dropbox", R.drawable.social_ic_dropbox);
        SERVICE_ICONS.put("instagram", R.drawable.social_ic_instagram);

        SERVICE_NEXT_IDS = new HashMap<String, Integer>();
        SERVICE_NEXT_IDS.put("facebook", R.id.myconnections_facebook_next);
        SERVICE_NEXT_IDS.put("dropbox", R.id.myconnections_dropbox_next);
        SERVICE_NEXT_IDS.put("instagram", R.id.myconnections_instagram_next);
    }

    private LayoutInflater inflater;
    private ListView connectionsList;
    private CheckBox alertCheckBox;

    private TextView headerTitle;

    private MyConnectionsAdapter adapter;
    private MyConnectionsScreenController presenter;
    private Controller controller2;
    private Configuration configuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        NotificationAnalytics.trackClickFromIntent(getIntent());

        AppInitializer initializer = AppInitializer.getInstanceCompat(getApplicationContext());
        controller2 = initializer.getController();
        configuration = controller2.getConfiguration();

        // The event is sent only when the intent has extras. The origin is added only for
        // FROM_NOTIFICATION or FROM_SIDEMENU; any other value, or none, sends the event with just
        // the action.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String type = bundle.getString("MY_CONNECTIONS");
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putValue(ExtraKey.ACTION, ExtraValue.MY_CONNECTIONS_GOTO);
            if (type != null) {
                switch (type) {
                    case "FROM_NOTIFICATION":
                        extras.putValue(ExtraKey.ORIGIN, ExtraValue.MY_CONNECTIONS_GOTO_FROM_NOTIFICATION);
                        break;
                    case "FROM_SIDEMENU":
                        extras.putValue(ExtraKey.ORIGIN, ExtraValue.MY_CONNECTIONS_GOTO_FROM_SIDE_MENU);
                        break;
                }
            }
            trackEvent(Event.MY_CONNECTIONS, extras);
        }

        // getView uses this inflater, so it must be set before any adapter is attached.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.actmyconnections);

        View listHeaderView = inflater.inflate(R.layout.vwmyconnectionsheader, null);

        connectionsList = (ListView) findViewById(R.id.my_connections_list);
        // Passing false makes the header unselectable. Click positions still count it, which is
        // why the listener reads from the ListView rather than the adapter.
        connectionsList.addHeaderView(listHeaderView, null, false);

        connectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                if (!v.isEnabled()) {
                    return;
                }
                // getItemAtPosition on the ListView subtracts the header. For example, position 1
                // is the first service, element 0 of the adapter's Vector.
                ExternalService service = (ExternalService)connectionsList.getItemAtPosition(position);

                // Delegate to presenter
                presenter.onServicePressed(service);
            }
        });

        // Created after connectionsList is assigned, because showItems dereferences
        // connectionsList and would fail if called before it.
        presenter = new MyConnectionsScreenController(this, controller2);

        headerTitle = (TextView) findViewById(R.id.my_connections_header_title);
        headerTitle.setText(presenter.getHeaderTitle());
        alertCheckBox = (CheckBox) findViewById(R.id.my_connections_alert_checkbox);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(presenter.getMenuTitle());
        // Must run after configuration and presenter are set, since the checkbox reads one and its
        // listener calls the other.
        initAlertCheckBox();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow acts as the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The request code is matched against ScreenID ordinals, so the child screen must have
        // been started with that ordinal.
        if (requestCode == Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID.ordinal()) {
            Log.trace("AndroidMyConnectionsScreen", "onActivityResult for Settings Service Screen");
            // Only a true RESULT_IMPORT_ACTIVATED triggers work. Analytics is skipped for an empty
            // service name, but handleAccountChange still runs.
            if (resultCode == RESULT_OK && intent.hasExtra("RESULT_IMPORT_ACTIVATED")) {
                Log.trace("AndroidMyConnectionsScreen", "Service import activated");
                boolean importActivated = intent.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false);
                if (importActivated) {
                    String serviceName = intent.getStringExtra("RESULT_IMPORT_SERVICE");
                    AnalyticsExtras extras = new AnalyticsExtras();
                    if (StringUtils.isNotEmpty(serviceName)) {
                        String cloud = app.analytics3.AnalyticsExtras.Companion.normalizeSource(serviceName);
                        extras.putString(ExtraKey.CLOUD, cloud);
                        extras.putValue(ExtraKey.ACTION, ExtraValue.ENABLE);
                        trackEvent(Event.XCLOUD, extras);
                    }
                    controller2.getSyncManager().handleAccountChange(this);
                }
            }
        } else if (requestCode == Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID.ordinal()) {
            Log.trace("AndroidMyConnectionsScreen", "onActivityResult for View Connection Service Screen");
            if (resultCode == RESULT_OK
                    && intent.hasExtra("RESULT_ACCOUNT_DISCONNECTED")) {
                Log.trace("AndroidMyConnectionsScreen", "Service disconnected");
                boolean disconnected = intent.getBooleanExtra("RESULT_ACCOUNT_DISCONNECTED", false);
                if (disconnected) {
                    // The disconnected service is taken from the presenter's current selection,
                    // not from the result intent.
                    String serviceName = presenter.getSelectedServiceName();
                    if (StringUtils.isNotEmpty(serviceName)) {
                        AnalyticsExtras extras = new AnalyticsExtras();
                        String cloud = app.analytics3.AnalyticsExtras.Companion.normalizeSource(serviceName);
                        extras.putString(ExtraKey.CLOUD, cloud);
                        extras.putValue(ExtraKey.ACTION, ExtraValue.DISABLE);
                        trackEvent(Event.XCLOUD, extras);
                    }
                    controller2.getSyncManager().handleAccountChange(this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TooltipManager.dismissTooltips(this);
    }

    @Override
    public void showItems(Vector<ExternalService> items) {
        // The adapter is built once and reused. Later calls replace its list, and setAdapter is
        // called every time.
        if (adapter == null) {
            adapter = new MyConnectionsAdapter(items);
        } else {
            adapter.setItems(items);
        }
        connectionsList.setAdapter(adapter);
    }

    private void initAlertCheckBox() {
        // The initial state comes from configuration. In onClick, isChecked already reflects the
        // toggle the user just made.
        alertCheckBox.setChecked(configuration.isMyConnectionsCheckbox());
        alertCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                boolean checked = cb.isChecked();
                presenter.setSyncEnabled(checked);

                AnalyticsExtras extras = new AnalyticsExtras();
                extras.putValue(ExtraKey.ACTION, checked ? ExtraValue.MY_CONNECTIONS_NOTIFICATION_TRUE : ExtraValue.MY_CONNECTIONS_NOTIFICATION_FALSE);
                trackEvent(Event.MY_CONNECTIONS, extras);
            }
        });
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    /**
     * Every analytics event from this screen goes through the shared AnalyticsHolder.monitor.
     */
    public void trackEvent(Event event, AnalyticsExtras data) {
        AnalyticsHolder.monitor.trackEvent(event, data);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID;
    }
}
