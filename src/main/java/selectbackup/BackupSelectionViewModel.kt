/*
 * Drives the backup selection screen: intents become actions, execute turns each action into a
 * stream of results, reduce folds results into the view state, and toEvent turns some results into
 * one-off effects. Initialization first shows a loading text, then fetches the quota on the io
 * scheduler, keeps it in accountQuota and shows it formatted. Selecting a mode, or exiting as mode
 * NONE, logs an analytics event and hands the mode and the stored quota to the BackupModeApplier.
 * Only after that succeeds is NewBackupValue emitted, which leads to navigation.
 */
package selectbackup

import account.Quota
import analytics.monitor.AnalyticsMonitor
import app.mvi.MviViewModel
import com.gallavio.analytics.constants.Event
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.util.SizeFormatter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import messages.MessageLookup

class BackupSelectionViewModel(
    private val persistence: BackupModeApplier,
    private val analytics: AnalyticsMonitor,
    private val localization: MessageLookup,
    private val quotaRetriever : Single<Quota>
)
    : MviViewModel<BackupIntent, SelectDeviceBackupViewState, BackupSelectionViewModel.BackupAction, BackupSelectionViewModel.BackupResult, BackupSelectionViewModel.BackupEffect>()
{
    //quota loaded on initialization, handed to persistence when a backup mode is selected
    private var accountQuota: Quota? = null

    /**
     * Unlimited quotas show a localized word instead of a size, since there is no byte count to
     * format.
     */
    private fun formatQuota(quota: Quota) =
        if (quota.isUnlimited)
            localization.getLanguage("common_unlimited")
        else
            SizeFormatter.format(quota.quota)

    /**
     * Exit is not its own action: it becomes a selection of NONE, so it takes the same logging,
     * persistence and navigation path as a real choice.
     */
    override fun intentToAction(intent: BackupIntent, currentViewState: SelectDeviceBackupViewState) = when(intent)
    {
        is BackupIntent.SelectBackup -> Observable.just<BackupAction>(BackupAction.SelectBackup(intent.value))
        is BackupIntent.Exit -> Observable.just<BackupAction>(BackupAction.SelectBackup(BackupMode.NONE))
        is BackupIntent.Initialize -> Observable.just<BackupAction>(BackupAction.InitializeAction)
    }

    /**
     * GenericError keeps the current state, so the error reaches the screen only through the
     * effect from toEvent.
     */
    override fun reduce(result: BackupResult, currentViewState: SelectDeviceBackupViewState)  = when(result)
    {
        is BackupResult.NewBackupValue ->
        {
            if (result.value != BackupMode.NONE)
                currentViewState.copy(backupMode = result.value)
            else
            //NONE leaves the ui unchanged
                currentViewState
        }

        is BackupResult.LoadingResult -> currentViewState.copy(
            quotaText = localization.getLanguage("select_device_backup_quota_loading")
        )

        is BackupResult.AvailableQuota ->
            currentViewState.copy(quotaText = formatQuota(result.accountQuota))

        is BackupResult.GenericError -> currentViewState

    }

    /**
     * Every NewBackupValue navigates, including NONE from Exit, even though reduce leaves the
     * state unchanged for NONE; loading and quota results produce no effect.
     */
    override fun toEvent(result: BackupResult) = when(result)
    {
        is BackupResult.NewBackupValue -> BackupEffect.NavigateToNextScreen(result.value)
        is BackupResult.GenericError -> BackupEffect.GenericError(result.throwable)
        else -> null
    }

    override fun initialState() = SelectDeviceBackupViewState.initial()

    override fun errorState(throwable: Throwable) = BackupResult.GenericError(throwable)

    override fun execute(action: BackupAction): Observable<BackupResult> = when(action)
    {
        is BackupAction.SelectBackup ->
        {
            val analyticsEvent = when (action.value)
            {
                BackupMode.NONE -> Event.SELECT_DEVICE_BACKUP_EXIT
                BackupMode.STANDARD -> Event.SELECT_DEVICE_BACKUP_STANDARD
                BackupMode.CUSTOM -> Event.SELECT_DEVICE_BACKUP_CUSTOM
            }

            // The event is logged before persistence runs, so it is recorded even if apply later
            // throws.
            analytics.logEvent(analyticsEvent)

            // apply runs only when the stream is subscribed; if it throws, the Completable errors
            // and andThen never emits NewBackupValue. Choosing STANDARD before the quota has
            // loaded passes null here, which DefaultBackupModeApplier rejects.
            Completable.fromCallable { persistence.apply(action.value, accountQuota) }
                .andThen(Observable.just<BackupResult>(BackupResult.NewBackupValue(action.value)))
        }

        is BackupAction.InitializeAction ->
        {
            analytics.logEvent(Event.SELECT_DEVICE_BACKUP_SCREEN)

            // concatWith keeps the order: LoadingResult first, then AvailableQuota once the Single
            // succeeds. A failing Single ends the stream with its error, and accountQuota stays
            // null.
            Observable.just<BackupResult>(BackupResult.LoadingResult).concatWith(
                quotaRetriever
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSuccess { this.accountQuota = it }
                .map(QuotaResultMapper)
            )
        }
    }

    sealed class BackupAction
    {
        object InitializeAction : BackupAction()
        data class SelectBackup(val value: BackupMode): BackupAction()
    }

    sealed class BackupEffect
    {
        data class NavigateToNextScreen(val mode: BackupMode): BackupEffect()
        data class GenericError(val throwable: Throwable): BackupEffect()
    }

    sealed class BackupResult
    {
        //we return the same value as the user intent only if persistence succeeded
        data class NewBackupValue(val value: BackupMode): BackupResult()
        // Emitted first on initialization, so the quota text shows a loading message until the
        // quota arrives.
        object LoadingResult: BackupResult()
        data class AvailableQuota(val accountQuota: Quota): BackupResult()
        data class GenericError(val throwable: Throwable): BackupResult()
    }
}
