/*
 * Builds two modal dialogs for runtime permission groups. The first is a disclaimer that lists the
 * requested groups before the system prompt. The second is a denied notice that sends the user to
 * app settings or closes the activity. Static tables turn each group into a list row. Callers
 * create an instance with of, may attach analytics with setEvents, then call show or
 * showDeniedDialog.
 */
package app.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import app.analytics.AnalyticsHolder;
import messages.MessageLookup;
import app.platform.ServiceLocator;
import app.screen.ScreenView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.adapters.PermissionAdapter;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.StringUtils;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionDisclaimerDialog {
	/**
	 * Both tables share the same keys, and a group missing from either one gets no row in the
	 * disclaimer list.
	 */
	private static final Map<String, Integer> GROUP_ICONS = new HashMap();
	private static final Map<String, String> GROUP_KEYS = new HashMap();
	private final Activity activity;
	private final MessageLookup localization;
	/**
	 * Stays null unless setEvents is called, and every logging site checks it, so analytics are
	 * optional.
	 */
	private Permissions.PermissionEvents events;

	private PermissionDisclaimerDialog(Activity activity) {
		this.activity = activity;
		this.localization = new AndroidLocalization(activity.getApplicationContext());
	}

	public static PermissionDisclaimerDialog of(Activity activity) {
		return new PermissionDisclaimerDialog(activity);
	}

	private List<PermissionAdapter.PermissionItem> buildItems(String[] permissions) {
		List<PermissionAdapter.PermissionItem> items = new ArrayList();
		int count = permissions.length;

		for(int i = 0; i < count; ++i) {
			String permission = permissions[i];
			// Names outside the tables are skipped, so "android.permission-group.CALL_LOG"
			// produces no row, and an input with only unknown names gives an empty list.
			if (GROUP_ICONS.containsKey(permission) && GROUP_KEYS.containsKey(permission)) {
				int icon = (Integer)GROUP_ICONS.get(permission);
				String key = (String)GROUP_KEYS.get(permission);
				// The title and the description use the same key under two message groups, e.g.
				// "storage" under both permission_name and permission_description.
				String title = this.localization.getTitleMessage("permission_name", key);
				String description = this.localization.getTitleMessage("permission_description", key);
				items.add(new PermissionAdapter.PermissionItem(icon, title, description));
			}
		}

		return items;
	}

	private void openAppSettings() {
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.activity.getPackageName()));
		intent.addCategory("android.intent.category.DEFAULT");
		// 268435456 = Intent.FLAG_ACTIVITY_NEW_TASK
		intent.setFlags(268435456);
		this.activity.startActivity(intent);
		// The current activity is closed as soon as the settings screen has been started.
		this.activity.finish();
	}

	private void onAccepted(Runnable onResolution) {
		// Runs only from the disclaimer's positive button; the callback goes first, so if the
		// callback throws, the accepted event is not logged.
		onResolution.run();
		if (this.events != null) {
			AnalyticsHolder.monitor.logEvent(this.events.getAcceptedEvent());
		}

	}

	private void populateList(String[] permissions, View view) {
		try {
			ListView listView = (ListView)view.findViewById(R.id.permissions_list);
			List<PermissionAdapter.PermissionItem> items = this.buildItems(permissions);
			PermissionAdapter adapter = new PermissionAdapter(items);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			LogUtils.error("PermissionsDisclaimer", () -> {
				return "Error setting the permission custom dialog";
			}, e);
		}

	}

	private void onSettingsClicked() {
		this.openAppSettings();
		if (this.events != null) {
			AnalyticsHolder.monitor.logEvent(this.events.getSettingsEvent());
		}

	}

	private void onCancelClicked() {
		this.finishActivity();
		if (this.events != null) {
			AnalyticsHolder.monitor.logEvent(this.events.getCancelEvent());
		}

	}

	private void finishActivity() {
		this.activity.finish();
	}

	public void show(String[] groups, Runnable onResolution) {
		String message = StringUtils.replace(this.localization.getStringByName("permissions_dialog_disclaimer"),
				"${APP_NAME}", this.localization.getStringByName("app_name"));
		DialogManager platform = ServiceLocator.getDialogManager();
		DialogManager.AlertConfig config = new DialogManager.AlertConfig();
		config.title = this.localization.getStringByName("permissions_dialog_title");
		config.message = message;
		config.positiveLabel = this.localization.getStringByName("permissions_dialog_ok");
		config.positiveAction = () -> {
			onAccepted(onResolution);
		};
		// The dialog is not cancelable and has no negative button, so accepting is the only way to
		// dismiss it.
		config.cancelable = false;
		config.layoutId = R.layout.custom_permission_dialog_layout;
		// Runs against the inflated custom layout and fills its list from the groups passed to
		// show.
		config.viewInitializer = (view) -> {
			populateList(groups, view);
		};
		// The cast throws ClassCastException unless the activity also implements ScreenView; the
		// shown event is logged right after the dialog is handed off.
		platform.showDialog((ScreenView) this.activity, config);
		if (this.events != null) {
			AnalyticsHolder.monitor.logEvent(this.events.getDialogShownEvent());
		}

	}

	public void showDeniedDialog(boolean multiple) {
		DialogManager.AlertConfig config = new DialogManager.AlertConfig();
		// The multiple flag only picks the plural or singular message; the two buttons then lead
		// either to settings or to closing the activity.
		config.message = multiple ? this.localization.getStringByName("permissions_not_granted_multiple") : this.localization.getStringByName("permissions_not_granted");
		config.positiveLabel = this.localization.getStringByName("permissions_dialog_denied_go_to_settings");
		config.positiveAction = () -> {
			onSettingsClicked();
		};
		config.negativeLabel = this.localization.getStringByName("permissions_dialog_denied_no");
		config.negativeAction = () -> {
			onCancelClicked();
		};
		config.cancelable = false;
		ServiceLocator.getDialogManager().showDialog((ScreenView) this.activity, config);
		if (this.events != null) {
			AnalyticsHolder.monitor.logEvent(this.events.getDeniedEvent());
		}

	}

	/**
	 * Returns this for chaining; passing null turns analytics off.
	 */
	public PermissionDisclaimerDialog setEvents(Permissions.PermissionEvents events) {
		this.events = events;
		return this;
	}

	static {
		GROUP_ICONS.put("android.permission-group.STORAGE", 2131232441);
		GROUP_ICONS.put("android.permission-group.CONTACTS", 2131232439);
		GROUP_ICONS.put("android.permission-group.SMS", 2131232440);
		GROUP_KEYS.put("android.permission-group.STORAGE", "storage");
		GROUP_KEYS.put("android.permission-group.CONTACTS", "contacts");
		GROUP_KEYS.put("android.permission-group.SMS", "sms");
	}
}
