/*
 * Lets the user choose a reset direction with two radio buttons, then schedules that reset. The
 * button click reads the checked radio, asks the sync manager whether the device is connected, and
 * schedules the reset only when it is. The screen then closes in either case. The "source_tag"
 * intent extra feeds both the localized title and the analytics extras.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;

import analytics.monitor.AnalyticsExtras;

import app.analytics.AnalyticsHolder;
import app.sync.config.SyncRegistry;
import app.screen.ScreenView;

import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

/**
 * Activity showing the reset options.
 */
public class ResetActivity extends BaseActivity implements ScreenView {

	String sourceTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actreset);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// The extra may be absent, in which case sourceTag is null for both the title lookup and
		// the analytics item.
		sourceTag = intent.getStringExtra("source_tag");
		setTitle(AppInitializer.getInstanceCompat(this).getLocalization().getPairMessage("reset_screen_title", sourceTag));

		final AppCompatButton resetButton = findViewById(R.id.resetButton);
		resetButton.setOnClickListener((view) -> onResetClicked(view));
	}

	@Override
	protected void attachToScreen(Activity activity) {
		AnalyticsExtras extras = new AnalyticsExtras();
		extras.putString(ExtraKey.ITEM, sourceTag);
		// The analytics event carries the source tag under ExtraKey.ITEM.
		AnalyticsHolder.monitor.trackActivity(activity, extras);
	}

	/**
	 * @return 1 for device to server, 0 for server to device, -1 if nothing is selected
	 */
	protected int getResetDirection() {
		int direction = -1;
		RadioGroup directionRadios = findViewById(R.id.radioGroupResetDirection);
		// With no button checked, the group reports -1, which matches no case, so direction stays
		// -1.
		switch (directionRadios.getCheckedRadioButtonId()) {
			case R.id.radioDeviceToServer:
				direction = 1;
				break;
			case R.id.radioServerToDevice:
				direction = 0;
				break;
		}
		return direction;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// Items other than home are not passed to the base class, and false is returned for them.
		return false;
	}

	private void onResetClicked(View v) {
		startReset(getResetDirection());
		// finish runs right after startReset whatever the outcome. For example, when offline, the
		// message is shown and the screen still closes.
		finish();
	}

	private void startReset(int direction) {
		Controller controller = Controller.getInstance();
		// Returns whether the device is connected. The localized "no_connection_toast" text is
		// handed in for the offline case.
		boolean connected = controller.getSyncManager().isConnectedOrShowMessage(
				ResetActivity.this, controller.getSourceManager().getString("no_connection_toast"));
		if (connected) {
			// The direction from getResetDirection is passed on unchanged, including -1 when
			// nothing was selected.
			SyncRegistry.getInstance().getSyncScheduler().scheduleReset(direction);
		}
	}

	@Override
	public Controller.ScreenID getScreenId() {
		return Controller.ScreenID.RESET_SCREEN_ID;
	}

	@Override
	public Activity getScreenActivity() {
		return this;
	}
}
