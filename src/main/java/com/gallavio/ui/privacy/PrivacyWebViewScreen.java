/*
 * Hosts a web privacy page and connects it to the native app through a JavaScript bridge
 * registered as androidApp. When the page calls readyForPermissions, the bridge moves to the UI
 * thread and gathers the permission group statuses. It renames the known groups with
 * PermissionGroupMapper, wraps them as JSON, Base64-encodes the result and passes it back by
 * calling Privacy.showPermissions. goToNativeView turns a page keyword into an intent for a native
 * screen or for the system app settings. mailto links go to an email handler, and the page reloads
 * on every resume.
 */
package com.gallavio.ui.privacy;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import codec.Base64Codec;
import app.permissions.Permissions;
import app.ui.IntentBuilder;
import app.wiring.AppFactory;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.ui.webview.BaseWebViewActivity;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import common.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivacyWebViewScreen extends BaseWebViewActivity {
    /**
     * Collects launch extras; setTitle and setUrl store under PARAM_TITLE and PARAM_URL, and each
     * returns the builder so calls chain.
     */
    public static class PrivacyWebViewBuilder extends IntentBuilder {
        protected PrivacyWebViewBuilder(Class activityClass) {
            super(activityClass);
        }

        public static PrivacyWebViewBuilder create(Class activityClass) {
            return new PrivacyWebViewBuilder(activityClass);
        }

        public PrivacyWebViewBuilder setTitle(String title) {
            this.extras.putString("PARAM_TITLE", title);
            return this;
        }

        public PrivacyWebViewBuilder setUrl(String url) {
            this.extras.putString("PARAM_URL", url);
            return this;
        }
    }

    /**
     * The callback is null, so the script's return value is discarded.
     */
    private static void runJavascript(String script, WebView webview) {
        webview.evaluateJavascript(script, null);
    }

    /**
     * Runs synchronously, because blockingGet waits for the whole list. A group the mapper does
     * not know is dropped rather than passed on with its platform name. A fresh mapper is built on
     * each call, so the call log feature check is read again every time permissions are pushed.
     */
    private List<Pair<String, Boolean>> collectPermissions() {
        PermissionGroupMapper mapper = new PermissionGroupMapper();
        return Observable.fromIterable(Permissions.getGroupStatuses(getApplicationContext()))
                .flatMapMaybe(mapper::mapPermission)
                .toList()
                .blockingGet();
    }

    /**
     * Produces {"data":{"permissions":[{"contacts":true},{"sms":false}]}}, with one single-key
     * object per mapped group.
     */
    private JSONObject buildPermissionsJson() {
        JSONObject rootJson = new JSONObject();
        JSONArray permissionsJson = new JSONArray();

        List<Pair<String, Boolean>> permissions = this.collectPermissions();

        for (Pair<String, Boolean> section : permissions) {
            String name = section.getFirst();
            Boolean status = section.getSecond();

            // An entry that cannot be added is left out, and the loop carries on with the rest.
            try {
                JSONObject jsonPermission = new JSONObject();
                jsonPermission.put(name, status);
                permissionsJson.put(jsonPermission);
            } catch (Exception e) {
            }
        }

        JSONObject envelope = new JSONObject();
        // On a JSONException the error is logged and the envelope is returned as far as it got,
        // possibly without its data key.
        try {
            rootJson.put("permissions", permissionsJson);
            envelope.put("data", rootJson);
        } catch (JSONException e) {
            Log.error("PrivacyWebViewScreen", "error creating json permission object", e);
            e.printStackTrace();
        }

        return envelope;
    }

    /**
     * Targets the system details page for this app's own package. NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep that page out of the back stack and the recents list once the user
     * leaves it.
     */
    private Intent createAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    private void sendPermissionsToWebView() {
        JSONObject json = this.buildPermissionsJson();

        // The JSON is embedded in a single-quoted JavaScript string. The Base64 alphabet has no
        // quote or backslash characters that could end or break that literal.
        String encoded = Base64Codec.encode(json.toString().getBytes(), false);

        final String script = "Privacy.showPermissions('" + encoded + "');";
        this.getWebViewHolder().ifPresent(view -> runJavascript(script, view));
    }

    @Override
    protected void configureWebView(WebView wv) {
        super.configureWebView(wv);
        // Page scripts reach the annotated JsBridge methods under the name androidApp.
        wv.addJavascriptInterface(new JsBridge(), "androidApp");
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The check ignores case, so MAILTO: links are caught too. Returning false for any
                // other URL lets the web view load it itself.
                if (!url.toLowerCase().startsWith("mailto:")) {
                    return false;
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                startActivity(intent);

                return true;
            }
        };
    }

    /**
     * Non-static, so its methods can use the enclosing screen for intents and for pushing
     * permissions.
     */
    public class JsBridge {
        private void openIntent(
                PrivacyWebViewScreen screen,
                Intent intent
        ) {
            AppFactory.createDefaultSettings().
                    startActivity(screen, intent);
        }

        private void pushPermissions() {
            PrivacyWebViewScreen.this.sendPermissionsToWebView();
        }

        @JavascriptInterface
        public void goToNativeView(String view) {
            Optional<Intent> target = Optional.empty();
            PrivacyWebViewScreen screen = PrivacyWebViewScreen.this;

            // An unrecognised keyword leaves target empty, so nothing opens. Both analytics and
            // troubleshooting lead to the same logger screen.
            switch (view) {
                case "storage":
                    target = Optional.of(
                            AndroidAccountSettingsScreen.newBuilder()
                                    .withTabId(1)
                                    .createIntent(screen)
                    );
                    break;
                case "deviceSettings":
                    target = Optional.of(
                            createAppSettingsIntent()
                    );
                    break;
                case "personalInfo":
                    target = Optional.of(
                            AndroidAccountSettingsScreen.newBuilder()
                                    .withTabId(0)
                                    .createIntent(screen)
                    );
                    break;
                case "analytics":
                case "troubleshooting":
                    target = Optional.of(
                            AndroidSettingsScreen.getLogger()
                                    .createIntent(screen)
                    );
                    break;
            }

            target.ifPresent(intent ->
                    openIntent(
                            screen,
                            intent
                    )
            );
        }

        @JavascriptInterface
        public void readyForPermissions() {
            // JavaScript interface methods are invoked off the UI thread. The push is therefore
            // posted to the UI thread, where evaluateJavascript and the blocking collection then
            // run.
            PrivacyWebViewScreen.this.runOnUiThread(this::pushPermissions);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // always reload on resume
        this.getWebViewHolder().ifPresent(WebView::reload);
    }

    public static PrivacyWebViewBuilder builder() {
        return PrivacyWebViewBuilder.create(PrivacyWebViewScreen.class);
    }

    /**
     * Translates platform permission group names into the short keys the page receives.
     */
    protected static class PermissionGroupMapper {
        private final Map<String, String> permissionNames;

        public PermissionGroupMapper() {
            this.permissionNames = buildPermissionNames();
        }

        private static Map<String, String> buildPermissionNames() {
            Map<String, String> permissionNames = new HashMap<>();

            permissionNames.put("android.permission-group.CONTACTS", "contacts");
            permissionNames.put("android.permission-group.SMS", "sms");
            permissionNames.put("android.permission-group.STORAGE", "device_storage");

            // report call logs as call_log when the feature is enabled, otherwise as phone
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.CALL_LOG_PERMISSION)) {
                permissionNames.put("android.permission-group.CALL_LOG", "call_log");
            } else {
                // Used below API 28 or when the feature is off. For example, on API 27 a granted
                // CALL_LOG group is sent as {"phone":true}.
                permissionNames.put("android.permission-group.CALL_LOG", "phone");
            }

            return Collections.unmodifiableMap(permissionNames);
        }

        /**
         * Keeps the status and replaces only the name. For example,
         * ("android.permission-group.SMS", false) becomes ("sms", false), while a group absent
         * from the table, such as CAMERA, yields an empty Maybe.
         */
        public Maybe<Pair<String, Boolean>> mapPermission(Pair<String, Boolean> section) {
            String name = section.getFirst();
            if (!permissionNames.containsKey(name)) {
                return Maybe.empty();
            }

            Pair<String, Boolean> permission = new Pair<>(
                    permissionNames.get(name),
                    section.getSecond()
            );
            return Maybe.just(permission);
        }
    }
}
