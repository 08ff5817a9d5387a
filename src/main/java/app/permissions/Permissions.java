/*
 * Checks and requests Android runtime permissions by group name, expanding each group into its
 * member manifest permissions through one shared static table. PermissionChecker reports a group
 * as granted only when every member passes checkSelfPermission. getGroupStatuses lists the groups
 * the manifest declares, together with that status. PermissionRequest is built with of, plus
 * optional setFallback and setEvents. It drops groups that are already granted, then asks the
 * system directly, shows the disclaimer first and asks after acceptance, or shows the denied
 * dialog.
 */
package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import app.analytics.AnalyticsHolder;
import app.checks.PermissionsCheck;

import com.gallavio.analytics.constants.Event;
import com.gallavio.util.Pair;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permissions {

	/**
	 * Maps each group name to its member permissions; it is filled once at class load and shared
	 * by every checker and request.
	 */
	private static final Map<String, String[]> permissionGroups = new HashMap();

	static {
		permissionGroups.put("android.permission-group.CONTACTS",
				new String[]{
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS
				}
		);
		permissionGroups.put("android.permission-group.SMS",
				new String[]{
						Manifest.permission.RECEIVE_SMS,
						Manifest.permission.READ_SMS
				}
		);
		// On SDK 29 and up the storage group also covers ACCESS_MEDIA_LOCATION, so checks and
		// requests for it use three permissions there and two below that level.
		if (Build.VERSION.SDK_INT >= 29) {
			permissionGroups.put(
					"android.permission-group.STORAGE",
					new String[]{
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_MEDIA_LOCATION
					}
			);
		} else {
			permissionGroups.put("android.permission-group.STORAGE",
					new String[]{
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}
			);
		}
		permissionGroups.put("android.permission-group.CALL_LOG",
				new String[]{
						Manifest.permission.READ_CALL_LOG,
						Manifest.permission.WRITE_CALL_LOG
				}
		);
	}

	/**
	 * Hands out the table itself with a raw type, so callers cast each value to String[], and any
	 * change they make affects every later check.
	 */
	static Map getPermissionGroups() {
		return permissionGroups;
	}

	/**
	 * Concatenates the members of each known group in argument order, skipping unknown names and
	 * keeping duplicates; e.g. (the SMS group, "x") yields [RECEIVE_SMS, READ_SMS], and input with
	 * no known group yields an empty array.
	 */
	private static String[] getPermissionsForGroups(String... permissions) {
		ArrayList groupPermissions = new ArrayList();
		int count = permissions.length;

		for(int i = 0; i < count; ++i) {
			String permission = permissions[i];
			if (permissionGroups.containsKey(permission)) {
				groupPermissions.addAll(Arrays.asList(permissionGroups.get(permission)));
			}
		}

		return (String[])groupPermissions.toArray(new String[groupPermissions.size()]);
	}

	// True when the manifest declares every permission of the group, or when that can't be read.
	private static boolean isGroupGranted(String group, Context context) {
		try {
			String[] groupPermissions = (String[])permissionGroups.get(group);
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			// 4096 = PackageManager.GET_PERMISSIONS
			PackageInfo info = pm.getPackageInfo(packageName, 4096);
			if (info != null) {
				String[] requestedPermissions = info.requestedPermissions;
				if (requestedPermissions != null) {
					// Because of containsAll, one undeclared member drops the whole group, e.g. a
					// manifest that declares READ_CONTACTS but not WRITE_CONTACTS.
					return Arrays.asList(requestedPermissions).containsAll(Arrays.asList(groupPermissions));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return true;
	}

	/**
	 * Declares Exception only so it fits RxJava's Predicate, whose test method may throw.
	 */
	private static boolean checkGroupGranted(Context context, String group) throws Exception {
		return isGroupGranted(group, context);
	}

	/**
	 * Pairs the group with whether all of its members are currently granted at runtime.
	 */
	private static Pair createGroupStatus(Context context, String group) throws Exception {
		return new Pair(
				group,
				PermissionChecker.of(context).hasPermissions(group)
		);
	}

	/**
	 * Runs on the calling thread because no scheduler is set: it walks the table in HashMap order
	 * and returns e.g. [(CONTACTS, true), (SMS, false)] for a manifest that declares only those
	 * two groups.
	 */
	public static List<Pair<String, Boolean>> getGroupStatuses(Context context) {
		return (List)Observable.fromIterable(permissionGroups.keySet())
				.filter(group -> checkGroupGranted(context, group))
				.map(group -> createGroupStatus(context, group))
				.toList()
				.blockingGet();
	}

	/**
	 * Supplies one analytics event per outcome; the dialog logs the shown, accepted, denied,
	 * settings and cancel events, while PermissionRequest logs the granted event.
	 */
	public interface PermissionEvents {
		Event getGrantedEvent();

		Event getDialogShownEvent();

		Event getDeniedEvent();

		Event getSettingsEvent();

		Event getCancelEvent();

		Event getAcceptedEvent();
	}

	public static class PermissionChecker implements PermissionsCheck {
		private final Context context;

		private PermissionChecker(Context context) {
			this.context = context;
		}

		public static PermissionChecker of(Context context) {
			return new PermissionChecker(context);
		}

		@Override
		public boolean hasStoragePermission() {
			return hasPermissions("android.permission-group.STORAGE");
		}

		@Override
		public boolean hasContactsPermission() {
			return hasPermissions("android.permission-group.CONTACTS");
		}

		public boolean hasCallLogPermission() {
			return hasPermissions("android.permission-group.CALL_LOG");
		}

		/**
		 * Takes group names, not permission names; each name is expanded through the table, so an
		 * empty call, or one with only unknown names, returns true.
		 */
		public boolean hasPermissions(String... permissions) {
			String[] groupPermissions = Permissions.getPermissionsForGroups(permissions);
			int count = groupPermissions.length;

			for(int i = 0; i < count; ++i) {
				String permission = groupPermissions[i];
				// 0 is PackageManager.PERMISSION_GRANTED; the first member with any other result
				// makes the whole check false.
				if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, permission) != 0) {
					return false;
				}
			}

			return true;
		}

		public boolean hasSmsPermission() {
			return hasPermissions("android.permission-group.SMS");
		}
	}

	/**
	 * Works as a fluent builder: set the fallback and the events before calling a request method,
	 * since each method reads them at call time.
	 */
	public static class PermissionRequest {
		private final Activity activity;
		private Runnable deniedAction;
		private PermissionEvents events;

		private PermissionRequest(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Keeps the groups that are not yet fully granted, in input order; unknown names count as
		 * granted and are dropped.
		 */
		private String[] filterUngranted(String... permissions) {
			ArrayList result = new ArrayList();
			int count = permissions.length;

			for(int i = 0; i < count; ++i) {
				String permission = permissions[i];
				if (!PermissionChecker.of(this.activity).hasPermissions(permission)) {
					result.add(permission);
				}
			}

			return (String[])result.toArray(new String[result.size()]);
		}

		public static PermissionRequest of(Activity activity) {
			return new PermissionRequest(activity);
		}

		private boolean hasAll(String... permissions) {
			return PermissionChecker.of(this.activity).hasPermissions(permissions);
		}

		private String describeRequest(ArrayList<String> permissions) {
			return String.format("Request permissions for (%s) from activity %s", StringUtils.join(permissions, ", "), this.activity.getLocalClassName());
		}

		private void showDisclaimer(String[] permissions) {
			this.request(permissions);
		}

		private static String disclaimerMessage(String[] permissions) {
			return "One of the following permissions groups are not granted. Going to show the warning popup: " + StringUtils.join(Arrays.asList(permissions), ", ");
		}

		public PermissionRequest setFallback(Runnable deniedAction) {
			this.deniedAction = deniedAction;
			return this;
		}

		/**
		 * Returns true only when the system prompt is launched; if every group is already granted,
		 * the fallback runs instead and false is returned.
		 */
		public boolean request(String... permissions) {
			String[] filteredPermissions = filterUngranted(permissions);
			if (filteredPermissions.length == 0) {
				if (this.deniedAction != null) {
					this.deniedAction.run();
				}

				return false;
			} else {
				ArrayList<String> groupPermissions = new ArrayList();
				int count = filteredPermissions.length;

				for(int i = 0; i < count; ++i) {
					String permission = filteredPermissions[i];
					// Each ungranted group is expanded again, so the system is asked for all of
					// its members, including any that are already granted.
					if (Permissions.getPermissionGroups().containsKey(permission)) {
						groupPermissions.addAll(Arrays.asList((String[])Permissions.getPermissionGroups().get(permission)));
					}
				}

				if (groupPermissions.isEmpty()) {
					return false;
				} else {
					LogUtils.info("Permissions", () -> {
						return this.describeRequest(groupPermissions);
					});
					// Every request from this class uses request code 0, so the activity's result
					// handler cannot tell them apart by code.
					ActivityCompat.requestPermissions(this.activity, (String[])groupPermissions.toArray(new String[groupPermissions.size()]), 0);
					return true;
				}
			}
		}

		public boolean requestCallLog() {
			return this.request("android.permission-group.CALL_LOG");
		}

		public boolean requestContacts() {
			return this.request("android.permission-group.CONTACTS");
		}

		public boolean requestSms() {
			return this.request("android.permission-group.SMS");
		}

		public boolean requestStorage() {
			return this.request("android.permission-group.STORAGE");
		}

		/**
		 * A true result means the disclaimer is on screen, not that permissions were asked for;
		 * the system request runs only after the user accepts, through showDisclaimer and request.
		 */
		public boolean requestWithDisclaimer(String... permissions) {
			String[] filteredPermissions = filterUngranted(permissions);
			if (filteredPermissions.length == 0) {
				if (this.deniedAction != null) {
					this.deniedAction.run();
				}

				return false;
			} else {
				// The dialog receives only the groups that are still ungranted, so its list shows
				// just those.
				PermissionDisclaimerDialog.of(this.activity).setEvents(this.events).show(filteredPermissions, () -> {
					showDisclaimer(filteredPermissions);
				});
				return true;
			}
		}

		/**
		 * Never asks the system for permissions: when everything is granted it logs the granted
		 * event and returns false, otherwise it shows the denied dialog and returns true.
		 */
		public boolean checkAndRequest(String... permissions) {
			if (this.hasAll(permissions)) {
				if (this.events != null) {
					AnalyticsHolder.monitor.logEvent(this.events.getGrantedEvent());
				}

				return false;
			} else {
				LogUtils.info("Permissions", () -> {
					return disclaimerMessage(permissions);
				});
				// Counts the names passed in, not the missing ones, so asking for SMS and CONTACTS
				// with only SMS missing still picks the plural message.
				boolean multiple = permissions.length > 1;
				this.showDeniedDialog(multiple);
				return true;
			}
		}

		public void showDeniedDialog(boolean multiple) {
			PermissionDisclaimerDialog.of(this.activity).setEvents(this.events).showDeniedDialog(multiple);
		}

		public PermissionRequest setEvents(PermissionEvents events) {
			this.events = events;
			return this;
		}
	}
}
