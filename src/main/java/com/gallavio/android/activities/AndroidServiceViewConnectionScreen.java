package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.screen.ToggleView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceViewConnectionController;
import com.gallavio.zefiro.R;

/**
 * Service connection screen, started for SERVICE_VIEW_CONNECTION_SCREEN_ID with the service's
 * name (SERVICE_NAME_PARAM): shows the connected account and disconnects it on request. Once it
 * is disconnected, the screen's result tells the caller (RESULT_ACCOUNT_DISCONNECTED).
 */
public class AndroidServiceViewConnectionScreen extends ScreenBasicFragmentActivity implements ToggleView {

    private ServiceViewConnectionController presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings5_service_connection);
        Controller controller = AppInitializer.getInstanceCompat(this).getController();
        presenter = new ServiceViewConnectionController(this,
                controller.getServices().getService(getIntent().getStringExtra("SERVICE_NAME_PARAM")), controller);

        setTitle(presenter.getTitle());
        ((TextView) findViewById(R.id.service_connection_intro)).setText(presenter.getIntro());
        ((TextView) findViewById(R.id.service_connection_description)).setText(presenter.getDescription());
        findViewById(R.id.service_connection_disconnect).setOnClickListener(v -> presenter.confirmDisconnect());
    }

    @Override
    public void setAccountDisconnectedResult(boolean value) {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_ACCOUNT_DISCONNECTED", value));
    }

    @Override
    protected void onDestroy() {
        presenter.detachScreen();
        super.onDestroy();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID;
    }
}
