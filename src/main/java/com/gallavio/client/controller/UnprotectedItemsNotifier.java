package com.gallavio.client.controller;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.sync.refresh.SourceRegistry;

public class UnprotectedItemsNotifier extends CancellableController {

    private static final String TAG = "UnprotectedItemsNotifier";

    /**
     * getEnabledSources returns a raw Enumeration, so each element is cast to AbstractSource.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<AbstractSource> collectSourcesToCheck() {
        LogUtils.debug(TAG, () -> computingSourcesMessage());
        List<AbstractSource> list = new ArrayList<AbstractSource>();

        Enumeration e = sources.getEnabledSources();
        while (e.hasMoreElements()) {
            AbstractSource source = (AbstractSource)e.nextElement();
            // Only refreshing sources are kept; an empty result makes hasUnprotectedItems false
            // and gives the scanner an empty list.
            if (source.isRefreshing()) {
                LogUtils.debug(TAG, () -> addingSourceMessage(source));
                list.add(source);
            }
        }
        return list;
    }

    private static String computingSourcesMessage() {
        return "Computing sources to check";
    }

    private static String addingSourceMessage(AbstractSource source) {
        return "Adding source: " + source.getName();
    }

    private static String checkingSourceMessage(AbstractSource source) {
        return "Checking for unprotected items for source: " + source.getName();
    }

    private static String unprotectedCountMessage(AbstractSource source, int count) {
        return "Source " + source.getName() + " has " + count + " unprotected items";
    }

    private static String showingNotificationMessage() {
        return "Showing unprotected items notification";
    }

    /**
     * Runs as the CancellableController action built in the public constructor.
     */
    private static void showNotification(Controller controller) {
        LogUtils.debug(TAG, () -> showingNotificationMessage());
        controller.getSourceState().showThisDevice();
        controller.getConfiguration().setUnprotectedItemsPresent(true);
    }

    private final SourceRegistry sources;

    public UnprotectedItemsNotifier(Controller controller) {
        // The action closes over the same controller that is passed to super.
        this( controller, new CancellableController.Action(() -> showNotification(controller)));
    }

    private UnprotectedItemsNotifier(Controller controller, CancellableController.Action action) {
        super(controller, action);
        sources = controller.getConnector();
    }

    @Override
    public boolean isEnabled() {
        // Short-circuits, so no tables are opened unless the side-menu alert setting is on.
        return controller.getConfiguration().isSideMenuAlert() && hasUnprotectedItems();
    }

    private static String protectedCountFailedMessage() {
        return "Failed to compute protected items count";
    }

    /**
     * Uses the active table, unlike countUnprotectedItems. It returns 0 when there is no table or
     * when anything in the query throws.
     */
    public int countProtectedItems(AbstractSource source) {

        Table table = source.getActiveTable();
        if (table == null) {
            return 0;
        }

        RecordCursor cursor = null;

        try {

            // The finally block closes the table even when open itself fails.
            table.open();

            // items whose path is a local file
            FilterCriteria crit = table.newCriteria();
            crit.addCondition(table.getColumnIndex("item_path"), true,
                              6, "file://%" );

            cursor = table.select(crit);

            // The count is taken before the finally block closes the cursor and the table.
            return cursor.getCount();

        } catch (Exception e) {
            LogUtils.error(TAG, () -> protectedCountFailedMessage(), e);
        } finally {
            if (cursor != null) {
                // Close failures are ignored so they cannot replace the count or the logged error.
                try { cursor.close(); } catch (Exception ex2) {}
            }
            try { table.close(); } catch (Exception ex2) {}
        }
        return 0;
    }

    private static String unprotectedCountFailedMessage() {
        return "Failed to compute unprotected items count";
    }

    /**
     * Every row of the source's table counts as unprotected. Any exception is logged and gives 0,
     * which callers treat as no unprotected items.
     */
    public int countUnprotectedItems(AbstractSource source) {
        Table table = source.getTable();
        if (table == null) {
            return 0;
        }
        try {
            table.open();
            return table.countAll();
        } catch (Exception e) {
            LogUtils.error(TAG, () -> unprotectedCountFailedMessage(), e);
            return 0;
        } finally {
            try { table.close(); } catch (Exception ex2) {}
        }
    }

    public boolean sourceHasUnprotectedItems(AbstractSource source) {
        LogUtils.debug(TAG, () -> checkingSourceMessage(source));
        int count = countUnprotectedItems(source);
        LogUtils.debug(TAG, () -> unprotectedCountMessage(source, count));
        return count > 0;
    }

    /**
     * Stops at the first source with rows, so later sources' tables are never opened.
     */
    public boolean hasUnprotectedItems() {
        List<AbstractSource> sourceList = collectSourcesToCheck();
        for (AbstractSource source : sourceList) {
            if (sourceHasUnprotectedItems(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The source list is collected when this method is called, not when the returned Completable
     * is subscribed.
     */
    public io.reactivex.Completable scanUnprotectedItems() {
        MediaScannerOptions options = new MediaScannerOptions();
        options.excludeAllNewItems = true;
        options.checkExcludedMetadataIntegrity = true;
        List<AbstractSource> sourceList = collectSourcesToCheck();
        PluginScanner scanner = new PluginScanner(sourceList);
        return scanner.scan(options);
    }
}
