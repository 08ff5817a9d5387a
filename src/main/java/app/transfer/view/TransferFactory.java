/*
 * Wires the download and upload pipelines out of process-wide singletons. It builds engines that
 * map queued records to transfer tasks, triggers that start runs, presenters that feed card views,
 * and readiness streams that decide when a running transfer must stop. Every factory reads network
 * status, network constraints, control status, battery status and forced-transfer streams from
 * shared instances, so separate calls observe the same underlying state. Download wiring uses the
 * cloud delete queue, the transfer control store and the forced download store. Upload wiring uses
 * the pending upload repository, the upload control status and the forced upload state.
 */
package app.transfer.view;

import android.content.Context;

import app.connectivity.NetworkStatusObserver;

import app.download.CloudDeleteQueue;
import app.download.DownloadTransferControlStore;

import app.network.NetworkSetup;
import app.network.NetworkSetupRunner;

import app.notification.TransferPresenter;

import app.screen.ScreenNavigator;

import app.transfer.ForcedUploadState;
import app.transfer.UploadState;
import app.transfer.TransferEngine;
import app.transfer.UploadControlStatus;
import app.transfer.UploadEventBus;
import app.transfer.UploadReadiness;
import app.transfer.WakeupScheduler;
import app.transfer.TransferRunner;
import transfer.RetryScheduler;

import app.transferview.ControlIntentHandler;
import app.transferview.DownloadTransferState;
import app.transferview.PlaybackIntentHandler;
import app.transferview.ThumbnailInfoSource;
import app.transferview.TransferControlController;
import app.transferview.TransferViewController;
import app.transferview.UploadTransferState;

import app.wiring.AppFactory;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.account.AccountQuotaSubject;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferController;
import com.gallavio.transfer.TransferTrigger;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.rx.SchedulerProvider;

import io.reactivex.Observable;
import io.reactivex.Maybe;
import messages.MessageLookup;

public class TransferFactory {

    /**
     * Builds the engine that drains the cloud delete queue singleton. Each record is converted
     * through DownloadItemMapper, network status and the runner's constraint come from their
     * singletons, and the final string labels this engine.
     */
    public static TransferEngine createDownloadEngine(Controller controller,
                                                      Context applicationContext,
                                                      RetryScheduler scanListener) {
        return new TransferEngine<>(new DownloadItemMapper(controller),
                CloudDeleteQueue.getInstance(applicationContext),
                NetworkStatusObserver.getInstance(),
                NetworkSetupRunner.getInstance(),
                scanListener,
                "DownloadEngine");
    }

    /**
     * Chooses which conditions may interrupt a download, testing pause-forced before forced. A
     * pause-forced record feeds constant Playing and OK values and an empty forced stream, so user
     * pause and low battery are ignored. A forced record swaps the runner's network constraint for
     * ANY but keeps every other live stream. Any other record observes all live streams.
     */
    public static Maybe<Boolean> downloadInterruptCondition(UploadState state) {
        if (state.isPauseForced()) {
            return new UploadReadiness(
                    NetworkStatusObserver.getInstance().getStatusStream(),
                    NetworkSetupRunner.getInstance().getConstraint(),
                    NetworkSetup.getInstance().getConstraint(),
                    Observable.just(TransferControlStatus.Playing),
                    SchedulerProvider.getScheduler(),
                    Observable.just(BatteryLevelControllerI.BatteryStatus.OK),
                    Observable.empty(),
                    "DownloadInterrupt").readiness();
        } else if (state.isForced()) {
            return new UploadReadiness(
                    NetworkStatusObserver.getInstance().getStatusStream(),
                    Observable.just(NetworkConstraint.ANY),
                    NetworkSetup.getInstance().getConstraint(),
                    DownloadTransferControlStore.getInstance().observeTransferControlStatus(),
                    SchedulerProvider.getScheduler(),
                    AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                    ForcedDownloadStore.getInstance().observeForcedDownload(),
                    "DownloadInterrupt").readiness();
        } else {
            return new UploadReadiness(NetworkStatusObserver.getInstance().getStatusStream(),
                    NetworkSetupRunner.getInstance().getConstraint(),
                    NetworkSetup.getInstance().getConstraint(),
                    DownloadTransferControlStore.getInstance().observeTransferControlStatus(),
                    SchedulerProvider.getScheduler(),
                    AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                    ForcedDownloadStore.getInstance().observeForcedDownload(),
                    "DownloadInterrupt").readiness();
        }
    }

    /**
     * Builds the download card presenter. intents is the view's tap stream, and createNotifier
     * passes null here. The empty-item supplier, the subscriptions-enabled check and
     * state::toViewState are passed as callbacks. Events come from the download monitor and queue
     * contents from the delete queue.
     */
    public static TransferControlController createDownloadPresenter(Context applicationContext,
                                                              Observable<TransferViewIntent> intents) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        MessageLookup source = Controller.getInstance().getSourceManager();
        DownloadTransferState state = new DownloadTransferState(source);

        ScreenNavigator syncManager = Controller.getInstance().getSyncManager();

        // The trigger wraps the same delete-queue singleton whose queue the presenter observes, so
        // control intents act on the queue the card displays.
        TransferTrigger trigger = TransferTrigger.of(CloudDeleteQueue.getInstance(applicationContext));

        return new TransferControlController(
                TransferFactory::defaultPlayState,
                new ThumbnailInfoSource(),
                DownloadMonitor.getInstance().getEventStream(),
                CloudDeleteQueue.getInstance(applicationContext).getQueue(),
                NetworkStatusObserver.getInstance().getStatusStream(),
                NetworkSetupRunner.getInstance().getConstraint(),
                NetworkSetup.getInstance().getConstraint(),
                DownloadTransferControlStore.getInstance().observeTransferControlStatus(),
                SchedulerProvider.getScheduler(),
                AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                ForcedDownloadStore.getInstance().observeForcedDownload(),
                configuration::isSubscriptionsEnabled,
                state::toViewState,
                intents,
                new ControlIntentHandler(syncManager, trigger));
    }

    /**
     * Builds the controller that starts download runs. It takes the same readiness inputs as the
     * presenter, plus the runner and wakeup scheduler. Where the upload trigger supplies the
     * account free-space stream, it passes null.
     */
    public static TransferController createDownloadTrigger(Context applicationContext,
                                                           TransferRunner transferRunner,
                                                           WakeupScheduler wakeupScheduler) {
        return new TransferController(NetworkStatusObserver.getInstance().getStatusStream(),
                NetworkSetupRunner.getInstance().getConstraint(),
                NetworkSetup.getInstance().getConstraint(),
                CloudDeleteQueue.getInstance(applicationContext),
                transferRunner,
                wakeupScheduler,
                DownloadTransferControlStore.getInstance().observeTransferControlStatus(),
                SchedulerProvider.getScheduler(),
                AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                ForcedDownloadStore.getInstance().observeForcedDownload(),
                null,
                "DownloadTrigger");
    }

    /**
     * Obtains the forced upload state from the server config and a battery controller from
     * AppFactory. Its forcedStatus stream is the forced input for upload readiness, presenter and
     * trigger.
     */
    private static ForcedUploadState retryPolicy() {
        return ForcedUploadState.obtain(AppFactory.getServerConfig(), AppFactory.createBatteryLevelController());
    }

    /**
     * Combines an upload presenter and a download presenter, both built with null intent streams,
     * with a default controller from the app customization and the account quota subject.
     */
    public static TransferPresenter createNotifier(Context applicationContext) {
        return new TransferPresenter(createUploadPresenter(applicationContext, null),
                                      createDownloadPresenter(applicationContext, null),
                                      AppFactory.createDefaultController(AppFactory.getCustomization()),
                                      AccountQuotaSubject.getInstance());
    }

    /**
     * Upload counterpart of createDownloadEngine. Records come from the pending upload repository
     * and are mapped by UploadItemMapper, which also needs the curation info provider.
     */
    public static TransferEngine createUploadEngine(Controller controller,
                                                    Context applicationContext,
                                                    RetryScheduler scanListener,
                                                    CurationInfoProvider curationInfoProvider) {
        return new TransferEngine<>(new UploadItemMapper(controller, curationInfoProvider),
                PendingUploadRepository.getInstance(applicationContext),
                NetworkStatusObserver.getInstance(),
                NetworkSetupRunner.getInstance(),
                scanListener,
                "UploadEngine");
    }

    /**
     * Tests forced before pause-forced, the opposite order to downloadInterruptCondition, so a
     * record with both flags takes the forced branch here and the pause-forced branch for
     * downloads. The forced branch uses ANY in place of the runner's constraint. The pause-forced
     * branch fixes control status to Playing and battery to OK, but unlike downloads it still
     * observes the forced status stream. Any other record uses every live input.
     */
    public static Maybe<Boolean> uploadInterruptCondition(UploadState state) {
        if (state.isForced()) {
            return new UploadReadiness(NetworkStatusObserver.getInstance().getStatusStream(),
                    Observable.just(NetworkConstraint.ANY),
                    NetworkSetup.getInstance().getConstraint(),
                    uploadNetworkStatus().statusObservable(),
                    SchedulerProvider.getScheduler(),
                    AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                    retryPolicy().forcedStatus(),
                    "UploadInterrupt").readiness();
        } else if (state.isPauseForced()) {
            return new UploadReadiness(
                    NetworkStatusObserver.getInstance().getStatusStream(),
                    NetworkSetupRunner.getInstance().getConstraint(),
                    NetworkSetup.getInstance().getConstraint(),
                    Observable.just(TransferControlStatus.Playing),
                    SchedulerProvider.getScheduler(),
                    Observable.just(BatteryLevelControllerI.BatteryStatus.OK),
                    ForcedUploadState.obtain(AppFactory.getServerConfig(),
                            AppFactory.createBatteryLevelController()).forcedStatus(),
                    "UploadInterrupt").readiness();
        } else {
            return new UploadReadiness(NetworkStatusObserver.getInstance().getStatusStream(),
                    NetworkSetupRunner.getInstance().getConstraint(),
                    NetworkSetup.getInstance().getConstraint(),
                    uploadNetworkStatus().statusObservable(),
                    SchedulerProvider.getScheduler(),
                    AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                    retryPolicy().forcedStatus(),
                    "UploadInterrupt").readiness();
        }
    }

    /**
     * Mirrors createDownloadPresenter, but events come from the upload event bus and queue status
     * from the pending upload repository. The intent handler also receives the upload control
     * status and forced upload state, in addition to the navigator and a trigger over the
     * repository.
     */
    public static TransferViewController createUploadPresenter(Context applicationContext, Observable<TransferViewIntent> intents) {
        UploadEventBus bus = UploadEventBus.UploadEventBusFactory.getInstance();
        UploadTransferState state = new UploadTransferState(Controller.getInstance().getSourceManager());

        ScreenNavigator navigator = Controller.getInstance().getSyncManager();

        TransferTrigger trigger = TransferTrigger.of(PendingUploadRepository.getInstance(applicationContext));

        return new TransferViewController(
                TransferFactory::uploadDefaultState,
                new ThumbnailInfoSource(),
                bus.getUploadEvents(),
                PendingUploadRepository.getInstance(applicationContext).observeQueueStatus(),
                NetworkStatusObserver.getInstance().getStatusStream(),
                NetworkSetupRunner.getInstance().getConstraint(),
                NetworkSetup.getInstance().getConstraint(),
                uploadNetworkStatus().statusObservable(),
                SchedulerProvider.getScheduler(),
                AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                retryPolicy().forcedStatus(),
                TransferFactory::isPlaybackIdle,
                state::toViewState,
                intents,
                new PlaybackIntentHandler(navigator, trigger, uploadNetworkStatus(), retryPolicy())
        );
    }

    /**
     * True when either the subscription app or a subscription link is available. The upload
     * presenter takes this check where the download presenter takes
     * configuration::isSubscriptionsEnabled.
     */
    private static Boolean isPlaybackIdle() {
        SubscriptionHelper helper = SubscriptionHelper.getInstance();
        return helper.isSubscriptionAppAvailable() || helper.isSubscriptionLinkAvailable();
    }

    /**
     * Same shape as createDownloadTrigger, but control status comes from the upload control
     * status. The extra final stream input is the account's free-space observable.
     */
    public static TransferController createUploadTrigger(Context applicationContext,
            TransferRunner transferRunner,
            WakeupScheduler wakeupScheduler
    ) {
        return new TransferController(NetworkStatusObserver.getInstance().getStatusStream(),
                NetworkSetupRunner.getInstance().getConstraint(),
                NetworkSetup.getInstance().getConstraint(),
                PendingUploadRepository.getInstance(applicationContext),
                transferRunner,
                wakeupScheduler,
                uploadNetworkStatus().statusObservable(),
                SchedulerProvider.getScheduler(),
                AppFactory.createBatteryLevelController().getBatteryStatusObservable(),
                retryPolicy().forcedStatus(),
                AccountQuotaSubject.getInstance().observeFreeSpace(),
                "UploadTrigger");
    }

    /**
     * Looks up the upload control status through its companion getInstance, keyed on the
     * controller's notifier. Each caller here fetches it again rather than keeping a reference.
     */
    private static UploadControlStatus uploadNetworkStatus() {
        return UploadControlStatus.Companion.getInstance(Controller.getInstance().getNotifier());
    }

    /**
     * Default-item supplier for the download presenter; returns ItemInfo.EMPTY.
     */
    private static ItemInfo defaultPlayState() {
        return ItemInfo.EMPTY;
    }

    /**
     * Default-item supplier for the upload presenter; also returns ItemInfo.EMPTY.
     */
    private static ItemInfo uploadDefaultState() {
        return ItemInfo.EMPTY;
    }
}
