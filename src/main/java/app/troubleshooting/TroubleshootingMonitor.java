/*
 * Combines the battery saver state, a refresh trigger and the last closed trouble into a stream of
 * troubleshooting statuses, shared through one lazily created instance. observeStatus emits a
 * status from resolveStatus whenever any input changes, once all three have produced a value. It
 * drops that status unless no credential check is pending, automatic import is enabled, and the
 * status has not been closed. markClosed persists the closed flag and feeds the status back in,
 * and requestRefresh pushes true into the refresh input.
 */
package app.troubleshooting;

import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingStatus;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import app.wiring.AppFactory;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class TroubleshootingMonitor {

    /**
     * Starts at false, so the auto-import trouble cannot be reported until requestRefresh is
     * called.
     */
    private final Subject<Boolean> batterySaverSubject = BehaviorSubject.createDefault(false);

    /**
     * Carries statuses passed to markClosed; a PublishSubject holds no value, so statusStream
     * prepends ALL_RIGHT to let combineLatest start.
     */
    private final Subject<TroubleShootingStatus> statusSubject = PublishSubject.create();

    private static TroubleshootingMonitor instance;

    private TroubleshootingMonitor() {

    }

    public synchronized static TroubleshootingMonitor getInstance() {

        if (instance == null) {
            instance = new TroubleshootingMonitor();
        }

        return instance;
    }

    /**
     * The status is ignored; only the global automatic import setting matters.
     */
    private boolean isEnabled(TroubleShootingStatus status) {
        return Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
    }

    private boolean isClosed(TroubleShootingStatus status) {
        return Controller.getInstance().getConfiguration().getBooleanSetting(
                String.format("CONF_KEY_TROUBLE_CLOSED_%s", status.toString()),
                false
        );
    }

    private boolean isOpen(TroubleShootingStatus status) {
        return !isClosed(status);
    }

    /**
     * Passes only while no credential check is pending; the status is not used.
     */
    private boolean isNotificationsDisabled(TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return !configuration.isCredCheckPending();
    }

    private void emitStatus(TroubleShootingStatus status) {
        statusSubject.onNext(status);
    }

    private Observable<TroubleShootingStatus> statusStream() {
        return statusSubject
                .startWith(TroubleShootingStatus.ALL_RIGHT);
    }

    private Observable<Boolean> batterySaverChanges() {
        return batterySaverSubject;
    }

    /**
     * autoImportChanged is the refresh flag from batterySaverChanges, and latestStatus is the last
     * closed trouble. Example: saver OFF, refresh true and nothing closed yet (ALL_RIGHT) gives
     * AUTO_IMPORT_TROUBLE; after markClosed(AUTO_IMPORT_TROUBLE), the same inputs give ALL_RIGHT.
     * Saver ON gives BATTERY_SAVER_TROUBLE unless that was the last one closed.
     */
    private TroubleShootingStatus resolveStatus(BatteryLevelControllerI.BatterySaverStatus batterySaverStatus, Boolean autoImportChanged, TroubleShootingStatus latestStatus) {
        TroubleShootingStatus result;
        switch (batterySaverStatus) {
            case ON:
                result = TroubleShootingStatus.BATTERY_SAVER_TROUBLE;
                break;
            case OFF:
                result = autoImportChanged ? TroubleShootingStatus.AUTO_IMPORT_TROUBLE : TroubleShootingStatus.ALL_RIGHT;
                break;
            default:
                result = TroubleShootingStatus.ALL_RIGHT;
                break;
        }

        // a trouble equal to the last one closed is reported as ALL_RIGHT
        if (!result.equals(TroubleShootingStatus.ALL_RIGHT) && latestStatus.equals(result)) {
            result = TroubleShootingStatus.ALL_RIGHT;
        }

        return result;
    }

    private Observable<BatteryLevelControllerI.BatterySaverStatus> batterySaverStatusStream() {
        // A new controller is created on each call, so each observeStatus call gets its own.
        return AppFactory.createBatteryLevelController().getBatterySaverStatusObservable();
    }

    /**
     * While the saved flag stays true, isOpen also drops this status from every stream
     * observeStatus returns.
     */
    public void markClosed(TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.saveBoolean(String.format("CONF_KEY_TROUBLE_CLOSED_%s", status.toString()), true);
        configuration.notifyConfigurationChanged();
        emitStatus(status);
    }

    /**
     * combineLatest waits for the battery saver observable's first value, because the other two
     * inputs already start with a value.
     */
    public Observable<TroubleShootingStatus> observeStatus() {
        return Observable
                .combineLatest(
                        batterySaverStatusStream(),
                        batterySaverChanges(),
                        statusStream(),
                        this::resolveStatus
                )
                .filter(this::isNotificationsDisabled)
                .filter(this::isEnabled)
                .filter(this::isOpen);
    }

    public void requestRefresh() {
        batterySaverSubject.onNext(true);
    }
}
