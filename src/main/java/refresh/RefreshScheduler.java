/*
 * Turns plugin-selection callbacks into WorkManager jobs that run RefreshWorker. Checked items
 * become a unique one-time job, a selected item or forceRefresh becomes a forced one-time job that
 * is not unique, and schedulePeriodicRefresh registers a unique periodic job that needs a
 * connected network. Each path first calls logAnalyticsInfo. Each job gets the plugin ids as an
 * int array under "WORK_EXTRA_REFRESHABLE_PLUGINS", plus the forced flag. The only state held is
 * the application context, and the Controller is looked up again on every call.
 */
package refresh;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.analytics.AnalyticsHolder;
import app.wiring.AppFactory;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RefreshScheduler implements SelectionListener {
    private final Context context;

    private RefreshScheduler(Context context) {
        // The application context is kept because AppInitializer and WorkManager are looked up
        // from it on every call, long after the caller's context may be gone.
        this.context = context.getApplicationContext();
    }

    private Controller getController() {
        // Fetched fresh on each call instead of cached, so the scheduler does not depend on when
        // the Controller was set up.
        return AppInitializer.getInstanceCompat(context).getController();
    }

    public static RefreshScheduler create(Context context) {
        return new RefreshScheduler(context);
    }


    private static String scheduleMessage(boolean forced) {
        return "Scheduling single refresh (forced=" + forced + ")";
    }

    /**
     * The forced flag does two things: it goes into the input data for the worker, and it decides
     * below whether the request is deduplicated.
     */
    private void enqueueRefresh(boolean forced, List<Integer> refreshablePlugins) {
        Log.debug("RefreshScheduler", () -> scheduleMessage(forced));

        logAnalyticsInfo();

        OneTimeWorkRequest refreshWorkRequest =
                new OneTimeWorkRequest.Builder(RefreshWorker.class)
                        .addTag("SingleRefreshWork")
                        .setInputData(new Data.Builder()
                                .putIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS",
                                        toIntArray(refreshablePlugins))
                                .putBoolean("WORK_EXTRA_FORCED", forced)
                                .build())
                        .build();

        // A forced request is enqueued plainly, so every forced call runs. A non-forced request
        // uses KEEP under "RefreshUniqueWorkNameSingle": while a job with that name is pending or
        // running, the new request and its plugin list are dropped.
        if (forced) {
            WorkManager.getInstance(context)
                    .enqueue(refreshWorkRequest);
        } else {
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("RefreshUniqueWorkNameSingle", ExistingWorkPolicy.KEEP,
                            refreshWorkRequest);
        }
    }

    private void logAnalyticsInfo() {
        // Writes analytics only when the notifier store says background refresh is not working, or
        // has no value (the default is FALSE). It then records "false-batterysaveron" if battery
        // saver is ON, otherwise "false", along with the device manufacturer and model.
        if (!getController().getNotifier().getOrDefault("STORE_KEY_BACKGROUND_REFRESH_WORKING", boolean.class, Boolean.FALSE)) {

            BatteryLevelControllerI.BatterySaverStatus batterySaverStatus = AppFactory.createBatteryLevelController().getBatterySaverStatus();
            if (BatteryLevelControllerI.BatterySaverStatus.ON.equals(batterySaverStatus)) {
                AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.BACKGROUND_REFRESH, "false-batterysaveron");
            } else {
                AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.BACKGROUND_REFRESH, String.valueOf(false));
            }

            AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.USER_DEVICE,(Build.MANUFACTURER + " " + Build.MODEL));
        }
    }

    /**
     * Unboxes the ids in list order, so [3, 7] becomes {3, 7}, because WorkManager Data takes
     * primitive int arrays and not lists. An empty list gives an empty array.
     */
    private static int[] toIntArray(List<Integer> refreshablePlugins) {
        int[] wData = new int[refreshablePlugins.size()];
        for (int i = 0; i < refreshablePlugins.size(); i ++) {
            wData[i] = refreshablePlugins.get(i);
        }
        return wData;
    }

    /**
     * Builds a mutable one-element list so a single id can go through the same list-based
     * forceRefresh path.
     */
    private static ArrayList<Integer> singletonList(Integer id) {
        ArrayList<Integer> list = new ArrayList<>(1);
        list.add(id);
        return list;
    }

    @Override
    public void onItemsChecked(List<Integer> refreshablePlugins) {
        // Checked items take the non-forced, deduplicated path.
        enqueueRefresh(false, refreshablePlugins);
    }

    @Override
    public void onItemSelected(Integer refreshablePluginId) {
        // A single plugin id runs as a forced refresh.
        forceRefresh(singletonList(refreshablePluginId));
    }

    @Override
    public void forceRefresh(List<Integer> refreshablePlugins) {
        enqueueRefresh(true, refreshablePlugins);
    }

    @Override
    public void schedulePeriodicRefresh(ArrayList<Integer> itemIds) {
        // The periodic job uses a different unique name from the single refresh, so the two never
        // replace or block each other.
        Log.debug("RefreshScheduler", () -> periodicRefreshMessage());

        logAnalyticsInfo();

        AppInitializer appInitializer = AppInitializer.getInstanceCompat(context);
        Controller controller = appInitializer.getController();
        Customization customization = controller.getCustomization();

        // The period is getScheduledSyncPeriod() in minutes. WorkManager raises anything below its 15-minute
        // minimum, so 5 gives a 15-minute period.
        PeriodicWorkRequest refreshWorkRequest =
                new PeriodicWorkRequest.Builder(
                        RefreshWorker.class,
                        customization.getScheduledSyncPeriod(), TimeUnit.MINUTES)
                        .addTag("PeriodicRefreshWork")
                        .setInputData(new Data.Builder()
                                .putIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS", toIntArray(itemIds))
                                .putBoolean("WORK_EXTRA_FORCED", false)
                                .build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();

        // With KEEP, an existing "RefreshUniqueWorkName" job stays as it is. A later call with
        // other itemIds or another sync period does not change the job already registered.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("RefreshUniqueWorkName",
                        ExistingPeriodicWorkPolicy.KEEP,
                        refreshWorkRequest);
    }

    private static String periodicRefreshMessage() {
        return "Scheduling periodic refresh";
    }
}
