/*
 * Fragment that hosts one ContactSourceSettings view, built lazily by getSettingsView and reused
 * when the fragment's view is recreated. While resumed it listens for configuration change
 * messages and reloads settings on the UI thread, both on resume and on each such message.
 * onDestroy detaches the settings view so its status stream is released.
 */
package com.gallavio.android.source.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.activities.settings.SourceSettingsView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;

import eventbus.BusListener;
import eventbus.EventBus;

public class ContactView extends BaseFragment implements BusListener {

    /**
     * Built on first use by getSettingsView and kept across onCreateView calls, so the same view
     * instance is moved into each new container.
     */
    protected SourceSettingsView settingsView;

    public ContactView() {
        // Required so the options-menu callbacks, including onPrepareOptionsMenu, are invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean isEnabled() {
        // Always false for this fragment.
        return false;
    }

    @Override
    public void onMessage(BusMessage message) {
        // getActivity() is null once the fragment is detached, so messages that arrive then are
        // dropped.
        if (message instanceof Configuration.ConfigurationChangeMessage && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getSettingsView().loadSettings(AppInitializer.getInstanceCompat(getActivity()).getSettings(), true);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout container0 =
                (FrameLayout)inflater.inflate(R.layout.frapimsource, container, false);
        // A View can have only one parent; adding it while it is still inside the previous
        // container would throw, so it is first removed from there.
        if (getSettingsView().getParent() != null) {
            ((ViewGroup) getSettingsView().getParent()).removeView(getSettingsView());
        }
        container0.addView(getSettingsView());
        return container0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the status subscription held by the settings view.
        settingsView.onDetach();
    }

    @Override
    public void onPause() {
        // Stops listening while paused; onResume registers again and reloads.
        EventBus.getInstance().unregister(Configuration.ConfigurationChangeMessage.class, this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The cast menu item is removed from this screen whenever it is present.
        if (menu.findItem(R.id.media_route_menu_item_chromecast) != null) {
            menu.removeItem(R.id.media_route_menu_item_chromecast);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(Configuration.ConfigurationChangeMessage.class, this);

        // onResume already runs on the UI thread, so runOnUiThread runs this reload at once; it
        // covers changes missed while unregistered.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getSettingsView().loadSettings(AppInitializer.getInstanceCompat(getActivity()).getSettings(), true);
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getSettingsView has already set the field during onCreateView, so this keeps the same
        // instance.
        settingsView = getSettingsView();
    }

    public SourceSettingsView getSettingsView() {
        if (settingsView == null) {
            settingsView = new ContactSourceSettings(getActivity());
            // New settings view saves its changes automatically.
            settingsView.setAutoSave(true);
        }
        return settingsView;
    }
}
