/*
 * Runs the account storage settings screen as an MVI view model: each PurchaseStep intent becomes
 * one or two actions, each action runs as an Rx stream of results, and results are reduced into a
 * view state or turned into one-off CancelSubscriptionEvents. Loading first emits a Loading marker
 * and any DataAvailable cached in the LruCache. It then fetches quota, plans, current subscription
 * and history from the handlers and caches each fresh DataAvailable under one key. Cancelling a
 * subscription and emptying trash each use one intent that only yields a confirmation event and a
 * later intent that performs the blocking call on an IO thread. The private helpers turn quota
 * bytes, matched plans and subscription dates into localized strings for the view state.
 */
package accountsettings.storage

import account.ItemDetails
import analytics.monitor.AnalyticsMonitor
import android.util.LruCache
import app.mvi.MviViewModel
import com.gallavio.analytics.constants.Event
import com.gallavio.client.account.AccountQuotaHandler
import com.gallavio.client.account.SubscriptionHandler
import com.gallavio.client.controller.SubscriptionHelper
import com.gallavio.client.customization.Customization
import com.gallavio.subscription.model.Plan
import com.gallavio.util.DateUtils
import com.gallavio.util.Log
import com.gallavio.util.SizeFormatter
import com.gallavio.util.NullableUtils
import com.gallavio.util.StringUtils
import com.gallavio.util.toObservable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import kotlin.math.roundToInt
import messages.MessageLookup
import common.Optional
import trash.TrashRepository

/**
 * The LruCache is read and written only under LAST_REMOTE_STATE_KEY here, holding the last
 * DataAvailable so a reopened screen or a failed cancel can show it again.
 */
class AccountSettingsStorageViewModel(
    private val accountQuotaHandler: AccountQuotaHandler,
    private val subscriptionHandler: SubscriptionHandler,
    private val subscriptionHelper: SubscriptionHelper,
    private val trashManager: TrashRepository,
    private val localization: MessageLookup,
    private var cache: LruCache<String, Any>,
    private val analytics: AnalyticsMonitor,
    private val customization: Customization

) : MviViewModel<PurchaseStep, AccountSettingsStorageViewState, AccountSettingsStorageAction, AccountSettingsStorageResult, CancelSubscriptionEvent>() {

    /**
     * An Error result leaves the view state unchanged in reduce and is surfaced only through
     * toEvent as a Failure event.
     */
    override fun errorState(throwable: Throwable): AccountSettingsStorageResult {
        return AccountSettingsStorageResult.Error(throwable)
    }

    /**
     * Starts in the loading state so progress shows before LoadData delivers its first result.
     */
    override fun initialState(): AccountSettingsStorageViewState {
        return AccountSettingsStorageViewState.empty().asLoading()
    }

    override fun intentToAction(
        intent: PurchaseStep,
        currentViewState: AccountSettingsStorageViewState
    ): Observable<AccountSettingsStorageAction> {

        // Verify is the only intent that yields two actions, Closed (empty the trash) and
        // UpdateData (reload), so emptying the trash is paired with a remote refresh.
        return when (intent) {

            is PurchaseStep.Start -> Observable.just(AccountSettingsStorageAction.LoadData)

            is PurchaseStep.Restore -> Observable.just(AccountSettingsStorageAction.UpdateData)

            is PurchaseStep.Success -> Observable.just(AccountSettingsStorageAction.ShowSubscriptions)

            is PurchaseStep.Retry -> Observable.just(AccountSettingsStorageAction.StartCancelCurrentSubscription)

            is PurchaseStep.Initial -> Observable.just(AccountSettingsStorageAction.CancelCurrentSubscription)

            is PurchaseStep.Pending -> Observable.just(AccountSettingsStorageAction.StartEmptyTrash)

            is PurchaseStep.Verify -> toObservable(
                AccountSettingsStorageAction.Closed,
                AccountSettingsStorageAction.UpdateData
            )
        }
    }

    /**
     * Actions that call the handlers or the trash repository are subscribed on Schedulers.io(),
     * while ShowSubscriptions and StartEmptyTrash just emit constant results.
     */
    override fun execute(action: AccountSettingsStorageAction): Observable<AccountSettingsStorageResult> {
        return when (action) {

            is AccountSettingsStorageAction.LoadData -> loadData(refresh = false).subscribeOn(Schedulers.io())

            is AccountSettingsStorageAction.UpdateData -> loadData(refresh = true).subscribeOn(Schedulers.io())

            is AccountSettingsStorageAction.ShowSubscriptions -> Observable.just<AccountSettingsStorageResult>(AccountSettingsStorageResult.Refreshed)
                .concatWith(Observable.just(AccountSettingsStorageResult.Analytics(Event.SUBSCRIPTION_UPGRADE_PROFILE_PAGE)))

            is AccountSettingsStorageAction.StartCancelCurrentSubscription -> {
                // The plan lookup inside runs blocking handler calls, so it needs the IO scheduler
                // too.
                startCancelSubscription().subscribeOn(Schedulers.io())
            }

            is AccountSettingsStorageAction.CancelCurrentSubscription -> cancelSubscription().subscribeOn(Schedulers.io())

            is AccountSettingsStorageAction.StartEmptyTrash -> emptyTrashConfirmation()

            is AccountSettingsStorageAction.Closed -> confirmEmptyTrash().toObservable().subscribeOn(Schedulers.io())
        }
    }

    /**
     * Only Loading, DataAvailable and TrashEmptied change the state; Analytics logs its event as a
     * side effect, and every other result keeps the state and acts only through toEvent.
     */
    override fun reduce(
        result: AccountSettingsStorageResult,
        currentViewState: AccountSettingsStorageViewState
    ): AccountSettingsStorageViewState {

        var nextState = currentViewState
        when (result) {
            is AccountSettingsStorageResult.Loading -> nextState = currentViewState.asLoading()

            is AccountSettingsStorageResult.DataAvailable -> nextState = toViewState(result)

            is AccountSettingsStorageResult.TrashEmptied -> nextState = currentViewState.copy(
                subscriptionTrashUsed = trashSizeText(0)
            )

            is AccountSettingsStorageResult.Analytics -> logEvent(result.event)

            else -> {}
        }
        return nextState
    }

    /**
     * Loading, DataAvailable and Analytics give null here, so they raise no one-off event.
     */
    override fun toEvent(result: AccountSettingsStorageResult): CancelSubscriptionEvent? {
        return when (result) {
            is AccountSettingsStorageResult.Refreshed -> CancelSubscriptionEvent.NoOp

            is AccountSettingsStorageResult.StartCancelSubscription -> buildTerminateDialog(result)

            is AccountSettingsStorageResult.SubscriptionCancelled -> CancelSubscriptionEvent.Dismissed

            is AccountSettingsStorageResult.EmptyTrashConfirmation -> CancelSubscriptionEvent.Confirmed

            is AccountSettingsStorageResult.TrashEmptied -> CancelSubscriptionEvent.Requested

            is AccountSettingsStorageResult.Retried -> CancelSubscriptionEvent.Loading

            is AccountSettingsStorageResult.Error -> CancelSubscriptionEvent.Failure(result.throwable)

            else -> null
        }
    }

    /**
     * A first load emits Loading, then the cached DataAvailable if there is one, then fresh data;
     * a refresh skips both, so the screen keeps its current content until new data arrives.
     */
    private fun loadData(refresh: Boolean): Observable<AccountSettingsStorageResult> {
        return if (refresh) fetchRemoteData() else
            Observable.concat(loadCachedResult().toObservable(), fetchRemoteData())
                .startWith(AccountSettingsStorageResult.Loading)
    }

    /**
     * The Optional plan is carried in the result so buildTerminateDialog can pick the dialog text.
     */
    private fun startCancelSubscription(): Observable<AccountSettingsStorageResult> {
        return getCurrentPlanOptional().flatMapObservable {
            Observable.just(
                AccountSettingsStorageResult.StartCancelSubscription(it)
            )
        }
    }

    /**
     * All handler calls run inside fromCallable on the subscribing thread, and any exception they
     * throw ends the stream as an error. With no current subscription the result is Loading rather
     * than data, so the screen stays in its loading state and nothing is cached.
     */
    private fun fetchRemoteData(): Observable<AccountSettingsStorageResult> {
        return Observable.fromCallable<AccountSettingsStorageResult> {

            val activeSubscription = NullableUtils.nullable(
                Optional.ofNullable(subscriptionHandler.currentSubscription)
            )

            activeSubscription?.let {

                val upgradeVisible = subscriptionHelper.isSubscriptionLinkAvailable
                // Termination is offered only when an external link is available and the
                // subscription is not already of the canceled type.
                val terminateVisible = subscriptionHelper.isExternalLinkAvailable &&
                    !activeSubscription.matchesType(CANCELED_TYPE)

                val quota = accountQuotaHandler.refreshQuota()

                AccountSettingsStorageResult.DataAvailable(
                    quota,
                    subscriptionHandler.getAvailablePlans(false) ?: emptyList(),
                    activeSubscription,
                    subscriptionHandler.subscriptionHistory,
                    upgradeVisible,
                    terminateVisible
                )
            } ?: AccountSettingsStorageResult.Loading
        }.doOnNext {
            // storeToCache keeps only DataAvailable, so a Loading result never overwrites the last
            // good data.
            storeToCache(it)
        }
    }

    private fun loadCachedResult(): Maybe<AccountSettingsStorageResult> {
        return Maybe.fromCallable {
            // The safe cast yields null when the key is missing or holds another type, and a null
            // from Maybe.fromCallable completes the Maybe empty, so nothing is emitted.
            cache.get(LAST_REMOTE_STATE_KEY) as? AccountSettingsStorageResult.DataAvailable
        }
    }

    private fun storeToCache(result: AccountSettingsStorageResult) {
        (result as? AccountSettingsStorageResult.DataAvailable)?.let {
            cache.put(LAST_REMOTE_STATE_KEY, it)
        }
    }

    /**
     * Completion maps to true and any error to false, so a failed empty never reaches the Error
     * result; it becomes Retried, which toEvent turns into a Loading event, while success gives
     * TrashEmptied and a Requested event.
     */
    private fun confirmEmptyTrash(): Single<AccountSettingsStorageResult> {
        return trashManager.emptyTrash()
            .toSingleDefault(true)
            .onErrorReturnItem(false)
            .map {

                if (it) {
                    AccountSettingsStorageResult.TrashEmptied
                } else {
                    AccountSettingsStorageResult.Retried
                }
            }
    }

    private fun emptyTrashConfirmation(): Observable<AccountSettingsStorageResult> {
        return Observable.just(AccountSettingsStorageResult.EmptyTrashConfirmation)
    }

    private fun logEvent(event: Event) {
        analytics.logEvent(event)
    }

    /**
     * Emits Loading, then SubscriptionCancelled once the handler call returns, then freshly
     * fetched data. If the cancel or the fetch fails, an Error is emitted followed by the cached
     * DataAvailable, if any, so the view can fall back to the last known data.
     */
    private fun cancelSubscription(): Observable<AccountSettingsStorageResult> {

        val operation = Single.fromCallable<AccountSettingsStorageResult> {
            subscriptionHandler.cancelSubscription()
            AccountSettingsStorageResult.SubscriptionCancelled
        }

        return Observable.concat(
            operation.toObservable(),
            fetchRemoteData()
        )
            .startWith(AccountSettingsStorageResult.Loading)
            .onErrorResumeNext(Function<Throwable, ObservableSource<out AccountSettingsStorageResult>> { throwable ->
                Observable.concat(Observable.just(AccountSettingsStorageResult.Error(throwable)), loadCachedResult().toObservable())
            })
    }

    /**
     * Matches the current subscription's id against plan names and takes the first plan with that
     * name; unlike findPlanByName, free forever plans are not excluded.
     */
    private fun getCurrentPlanOptional(): Single<Optional<Plan>> {
        return Single.fromCallable {

            val availablePlans = subscriptionHandler.getAvailablePlans(false)

            Optional.ofNullable(subscriptionHandler.currentSubscription).map { item ->
                item.id
            }.map { planName ->
                Observable.fromIterable(availablePlans)
                    .filter { plan ->
                        plan.name == planName
                    }
                    .blockingFirst(null)
            }
        }
    }

    /**
     * A plan whose period is "forever", or no matched plan at all, selects the
     * immediate-termination text; a plan with period "month" selects the normal cancel text. The
     * app name message then fills the app name placeholder.
     */
    private fun buildTerminateDialog(event: AccountSettingsStorageResult.StartCancelSubscription):
        CancelSubscriptionEvent {

        val planTerminatesImmediately = event.plan.map { plan ->
            plan.period == "forever"
        }.orElse(true)

        val message = localization.getMessage(
            when (planTerminatesImmediately) {
                true -> TERMINATE_IMMEDIATE_KEY
                false -> TERMINATE_CANCEL_KEY
            }
        ).replace(APP_NAME_PLACEHOLDER, localization.getMessage(APP_NAME_KEY))

        return CancelSubscriptionEvent.Confirmation(message)
    }

    private fun toViewState(available: AccountSettingsStorageResult.DataAvailable): AccountSettingsStorageViewState {

        // Unlimited quotas show a localized label instead of a size, and the progress bar is
        // hidden for them.
        val quota = if (available.accountQuota.isUnlimited) {
            localization.getMessage(ACCOUNT_SETTINGS_STORAGE_UNLIMITED)
        } else {
            SizeFormatter.format(available.accountQuota.quota)
        }

        // The current subscription's id is used as the plan name to look up, so the active plan is
        // found by name and not by object.
        val currentPlan = findPlanByName(
            Optional.ofNullable(available.currentSubscription).map {
                it.id
            },
            available.plans
        )
        // Used 2,500,000 of a 10,000,000 quota gives 25 percent.
        val percentUsed = percentUsed(available.accountQuota.used, available.accountQuota.quota)

        return AccountSettingsStorageViewState(
            loading = false,
            subscriptionSize = quota,
            subscriptionPercentage = percentUsed,
            progressVisible = !available.accountQuota.isUnlimited,
            subscriptionSizeUsed = usedSizeText(available.accountQuota.used),
            subscriptionTrashUsed = trashSizeText(available.accountQuota.softDeleted),
            upgradeVisible = available.upgradeVisible,
            terminateVisible = available.terminateVisible,
            activeSubscription = activePlanResult(
                currentPlan,
                available.currentSubscription
            ),
            unactiveSubscription = previousPlanResult(
                available.plans,
                available.currentSubscription,
                available.subscriptionHistory
            ),
            terminateStatusMessage = cancellationMessage(available.currentSubscription),
            infoUpgradeMessage = buildUpgradeInfo()
        )
    }

    /**
     * Only subscriptions of the cancellation type get a message. The day count between the item's
     * uri and the current time picks the indexed message variant.
     */
    private fun cancellationMessage(item: ItemDetails?): Optional<String> {
        return item?.takeIf {
            it.matchesType(CANCELLATION_TYPE)
        }?.let {
            val days = DateUtils.daysBetween(it.uri, Calendar.getInstance().getTimeInMillis()).toInt()

            Optional.of(localization.getIndexedMessage(CANCEL_MESSAGE_KEY, days))
        } ?: Optional.empty()
    }

    /**
     * Fills the "used" template with the formatted byte count.
     */
    private fun usedSizeText(size: Long): String {
        return buildSizeMessage(localization, ACCOUNT_SETTINGS_STORAGE_USED_KEY, size)
    }

    /**
     * TrashEmptied reuses this with 0, so the trash line can be reset without a reload.
     */
    private fun trashSizeText(size: Long): String {
        return buildSizeMessage(localization, ACCOUNT_SETTINGS_STORAGE_TRASH_KEY, size)
    }

    private fun previousPlanResult(
        plans: List<Plan>,
        currentSubscription: ItemDetails,
        subscriptionHistory: List<ItemDetails>
    ): Optional<AccountSettingsStorageViewState.SubscriptionViewState> {

        // First migrated subscription that still has remaining time
        val previousSubscription: ItemDetails? = Observable.fromIterable(subscriptionHistory)
            .filter { it.matchesType(MIGRATED_TYPE) }
            .filter { it.size.orElse(0L) > 0 }
            .firstElement()
            .blockingGet()

        // The migrated item's id is matched to a plan for the title. Its size is added as a
        // millisecond offset to the date parsed from the current subscription's name, so a size of
        // 86,400,000 shows a date one day after that.
        return findPlanByName(
            Optional.ofNullable<ItemDetails>(previousSubscription).map { it.id },
            plans
        ).map {

            AccountSettingsStorageViewState.SubscriptionViewState(
                isActive = false,
                title = it.displayname,
                expiration =
                when (val expiry = previousSubscription!!.size) {
                    else -> formatExpiryMessage(
                        Optional.ofNullable(currentSubscription.name),
                        expiry
                    )
                }
            )
        }
    }

    /**
     * The active plan gets no offset, so its expiry is exactly the date parsed from the
     * subscription's name.
     */
    private fun activePlanResult(
        plan: Optional<Plan>,
        subscription: ItemDetails
    ): Optional<AccountSettingsStorageViewState.SubscriptionViewState> {

        return plan.map { p ->
            AccountSettingsStorageViewState.SubscriptionViewState(
                isActive = true,
                title = p.displayname,
                expiration = formatExpiryMessage(
                    Optional.ofNullable(subscription.name),
                    Optional.empty()
                )
            )
        }
    }

    /**
     * The name is parsed as a calendar date and converted to epoch milliseconds, the optional
     * offset is added (0 when empty), and the short-formatted date fills the DATE placeholder; an
     * empty name yields an empty result.
     */
    private fun formatExpiryMessage(
        name: Optional<String>,
        time: Optional<Long>
    ): Optional<String> {

        return name.map {
            val now = DateUtils.parseCalendar(it).time.time

            StringUtils.replace(
                localization.getMessage(SUBSCRIPTION_EXPIRES_ON),
                DATE_KEY,
                localization.formatShortDate(now + time.orElse(0L))
            )
        }
    }

    /**
     * Returns the first plan with the given name that passes the price and period filter; an empty
     * name yields an empty result without searching.
     */
    private fun findPlanByName(
        name: Optional<String>,
        plans: List<Plan>
    ): Optional<Plan> {

        return name.map { activePlanName ->

            Observable.fromIterable(plans)
                .filter { plan ->
                    plan.name == activePlanName
                }
                .filter {
                    // Drops only plans that are both free and "forever": price 0.0 with period
                    // "forever" is excluded, price 0.0 with period "month" or a paid "forever"
                    // plan still matches.
                    it.price != 0.0 || FOREVER != it.period
                }
                .doOnError {
                    Log.error(TAG, { "error iterating on plans" }, it)
                }
                .blockingFirst(null)
        }
    }

    /**
     * The info text appears only for eligible users, with its upgrade placeholder filled from the
     * customization's language code.
     */
    private fun buildUpgradeInfo(): Optional<String> {
        return if (subscriptionHelper.isSubscriptionEligible) {
            Optional.of(
                localization.getMessage(ACCOUNT_SETTINGS_INFO_TEXT).replace(
                    UPGRADE_URL_KEY,
                    customization.languageCode
                )
            )
        } else {
            Optional.empty()
        }
    }

    /**
     * Converts to double before dividing so that a used value smaller than the quota does not
     * truncate to zero, then rounds to the nearest whole percent.
     */
    private fun percentUsed(numerator: Long, denominator: Long): Int {
        return (numerator.toDouble() / denominator * 100).roundToInt()
    }

    private fun buildSizeMessage(
        lookup: MessageLookup,
        key: String,
        size: Long
    ): String {
        // Every ${N} in the looked-up template is replaced with the human-readable size.
        return lookup.getMessage(key)
            .replace(SIZE_PLACEHOLDER, SizeFormatter.format(size))
    }

    private companion object {
        private const val ACCOUNT_SETTINGS_STORAGE_TRASH_KEY = "account_settings_storage_trash"
        private const val ACCOUNT_SETTINGS_STORAGE_USED_KEY = "account_settings_storage_used"
        private const val ACCOUNT_SETTINGS_INFO_TEXT = "account_settings_info_text"
        private const val SUBSCRIPTION_EXPIRES_ON = "subscription_expires_on"
        /**
         * The single cache key shared by storeToCache and loadCachedResult.
         */
        private const val LAST_REMOTE_STATE_KEY = "AccountSettingsStorageResult.DataAvailable_LAST_REMOTE_STATE"
        private const val CANCELED_TYPE = "canceled"
        /**
         * Shares its value with CANCELED_TYPE, so a subscription that hides the terminate option
         * is the same one that shows a cancellation message.
         */
        private const val CANCELLATION_TYPE = "canceled"
        private const val MIGRATED_TYPE = "migrated"
        private const val APP_NAME_KEY = "app_name"
        /**
         * The backslash escapes keep these as literal ${...} placeholders instead of Kotlin string
         * templates.
         */
        private const val APP_NAME_PLACEHOLDER = "\${APP_NAME}"
        private const val SIZE_PLACEHOLDER = "\${N}"
        private const val UPGRADE_URL_KEY = "\${UPGRADE_URL}"
        private const val TERMINATE_CANCEL_KEY = "terminate_service_dialog_message"
        private const val TERMINATE_IMMEDIATE_KEY = "terminate_service_dialog_message_immediate_termination"
        private const val ACCOUNT_SETTINGS_STORAGE_UNLIMITED = "account_settings_storage_unlimited"
        private const val CANCEL_MESSAGE_KEY = "terminate_service_plan_has_been_canceled"
        private const val DATE_KEY = "\${DATE}"
        private const val FOREVER = "forever"
        private const val TAG = "AccountSettingsStorageViewModel"
    }
}
