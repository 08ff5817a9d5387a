package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.screen.OptionsView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceSettingsScreenController;
import com.gallavio.zefiro.R;

import services.ExternalService;

/**
 * Service settings screen, started for SERVICE_SETTINGS_SCREEN_ID with the service's name
 * (SERVICE_NAME_PARAM): tells what importing from the service does and starts the import. Once it
 * is on, the screen's result tells the caller (RESULT_IMPORT_ACTIVATED, RESULT_IMPORT_SERVICE).
 */
public class AndroidServiceSettingsScreen extends ScreenBasicFragmentActivity implements OptionsView {

    private ServiceSettingsScreenController presenter;
    private ExternalService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings5_service_settings);
        Controller controller = AppInitializer.getInstanceCompat(this).getController();
        service = controller.getServices().getService(getIntent().getStringExtra("SERVICE_NAME_PARAM"));
        presenter = new ServiceSettingsScreenController(this, service, controller);

        setTitle(presenter.getTitle());
        ((TextView) findViewById(R.id.service_settings_line1)).setText(presenter.getDescriptionLine1());
        ((TextView) findViewById(R.id.service_settings_line2)).setText(presenter.getDescriptionLine2());
        Button activate = findViewById(R.id.service_settings_activate);
        activate.setText(presenter.getActivateButtonText());
        activate.setOnClickListener(v -> presenter.activate());
    }

    @Override
    public void setImportActivatedResult(boolean isEnabled) {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_IMPORT_ACTIVATED", isEnabled)
                .putExtra("RESULT_IMPORT_SERVICE", service.getName()));
    }

    @Override
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID;
    }
}
