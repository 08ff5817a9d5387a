/*
 * Shows account storage usage and subscription status, and turns user actions into PurchaseStep
 * values for AccountSettingsStorageViewModel. Button clicks, the empty-trash menu item, resume and
 * dialog confirmations all push into one PublishSubject, which onStart hands to the view model
 * through bind. The view model answers on two streams: view states, which renderStorage writes
 * onto the widgets, and one-shot CancelSubscriptionEvent values, where each subtype goes to its
 * own dialog, toast or navigation handler. Both streams are observed on the main thread. onStart
 * reads a widget from getView(), so it relies on the view already existing.
 */
package accountsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.AnalyticsHolder;
import com.jakewharton.rxbinding2.view.RxView;
import app.mvi.ViewModels;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.wiring.AppFactory;

import accountsettings.storage.AccountSettingsStorageViewModel;
import accountsettings.storage.AccountSettingsStorageViewState;
import accountsettings.storage.CancelSubscriptionEvent;
import accountsettings.storage.PurchaseStep;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.dal.PlansRepository;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;

import schedulers.MainThreadScheduler;

import common.Optional;

public class AccountSettingsStorageFragment extends BaseFragment {
        /**
         * Single intake for every user action sent to the view model, fed by clicks, the menu,
         * onResume and dialog callbacks. A PublishSubject keeps nothing for late subscribers, so
         * any step emitted while nothing subscribes to it is lost.
         */
        private final PublishSubject<PurchaseStep> events = PublishSubject.create();

        /**
         * Factory passed to ViewModels.createFragmentViewModel in onStart. It takes configuration,
         * the string source, the cache and the customization from the Controller singleton, and
         * the billing gateway from AppFactory.
         */
        private AccountSettingsStorageViewModel createViewModel() {
            return new AccountSettingsStorageViewModel(
                    new AccountQuotaHandler(Controller.getInstance().getConfiguration()),
                    new SubscriptionHandler(Controller.getInstance().getConfiguration()),
                    new SubscriptionHelper(),
                    AppFactory.createBillingGateway(),
                    Controller.getInstance().getSourceManager(),
                    Controller.getInstance().getCache(),
                    AnalyticsHolder.monitor,
                    Controller.getInstance().getCustomization()
            );
        }

        /**
         * Callback given to viewModel.bind that pushes Start into the subject. It returns
         * Unit.INSTANCE because the parameter it fills is a Kotlin function type.
         */
        private Unit emitCloseRequest() {
            this.events.onNext(PurchaseStep.Start.INSTANCE);
            return Unit.INSTANCE;
        }

        /**
         * Ignores the click object and maps every upgrade click to Success. The throws clause fits
         * RxJava's Function.apply, which is declared to throw Exception.
         */
        private static PurchaseStep.Success toUpgradeEvent(Object event) throws Exception {
            return PurchaseStep.Success.INSTANCE;
        }

        /**
         * Same shape for the terminate button, which always maps to Retry.
         */
        private static PurchaseStep.Retry toTerminateEvent(Object event) throws Exception {
            return PurchaseStep.Retry.INSTANCE;
        }

        /**
         * Delegates unchanged. Active or inactive styling comes from the state's isActive flag
         * inside bindSubscription, not from which container is passed.
         */
        private void bindActiveSubscription(View container, AccountSettingsStorageViewState.SubscriptionViewState subscription) {
            this.bindSubscription(container, subscription);
        }

        private void bindInactiveSubscription(View container, AccountSettingsStorageViewState.SubscriptionViewState subscription) {
            this.bindSubscription(container, subscription);
        }

        /**
         * Positive-button handler of the dialog built in showTerminateDialog; it sends Initial.
         */
        private void onTerminateConfirmed() {
            this.events.onNext(PurchaseStep.Initial.INSTANCE);
        }

        /**
         * Confirm handler of showEmptyTrashDialog. Verify is sent only when isConnectedOrToast
         * returns true; otherwise the confirmation goes no further.
         */
        private void onEmptyTrashConfirmed(ScreenNavigator syncManager) {
            if (syncManager.isConnectedOrToast()) {
                this.events.onNext(PurchaseStep.Verify.INSTANCE);
            }
        }

        /**
         * Handles Confirmation events with a two-button dialog. The dialog has no title, uses the
         * event's message as its body and looks up its button labels by key. Proceed calls
         * onTerminateConfirmed, and the cancel side gets a null handler.
         */
        private void showTerminateDialog(CancelSubscriptionEvent.Confirmation event) {
            String terminateServiceDialogMessage = event.getMessage();
            String proceed = Controller.getInstance().getSourceManager().getString(
                    "terminate_service_dialog_proceed"
            );
            String cancel = Controller.getInstance().getSourceManager().getString(
                    "terminate_service_dialog_cancel"
            );

            ServiceLocator.getDialogManager().createDialog(
                    this.getHostActivity(),
                    null,
                    terminateServiceDialogMessage,
                    proceed,
                    () -> this.onTerminateConfirmed(),
                    cancel,
                    null
            );
        }

        /**
         * Handles Confirmed events with a titled two-button dialog. The sync manager is read once
         * here and captured, so the confirm handler checks connectivity on that same instance.
         */
        private void showEmptyTrashDialog(CancelSubscriptionEvent.Confirmed event) {
            ScreenNavigator syncMgr = Controller.getInstance().getSyncManager();
            MessageLookup messages = Controller.getInstance().getSourceManager();

            ServiceLocator.getDialogManager().showTwoButtonDialog(
                    (ScreenView)this.getHostActivity(),
                    messages.getString("accountsettings_dialog_trash_title"),
                    messages.getString("accountsettings_dialog_trash_message"),
                    messages.getString("accountsettings_dialog_empty_trash_Ok"),
                    () -> this.onEmptyTrashConfirmed(syncMgr),
                    messages.getString("accountsettings_dialog_empty_trash_Cancel"),
                    null
            );
        }

        /**
         * Handles Loading events by posting a toast with the empty-trash failure text; the event's
         * contents are not read.
         */
        private void showEmptyTrashFailed(CancelSubscriptionEvent.Loading event) {
            ScreenNavigator syncManager = Controller.getInstance().getSyncManager();
            String emptyTrashFailedMessage = Controller.getInstance().getSourceManager().getString(
                    "accountsettings_storage_empty_trash_failed"
            );
            syncManager.postToast(emptyTrashFailedMessage);
        }

        /**
         * Handles Requested events by posting the trash message as a toast.
         */
        private void showTrashInfo(CancelSubscriptionEvent.Requested event) {
            ScreenNavigator syncManager = Controller.getInstance().getSyncManager();
            String trashMessage = Controller.getInstance().getSourceManager().getString(
                    "accountsettings_trash_message"
            );
            syncManager.postToast(trashMessage);
        }

        /**
         * Message supplier passed to LogUtils.error in showStorageError.
         */
        private static String getErrorMessage() {
            return "Received error";
        }

        /**
         * Handles Failure events. It logs the throwable under a fixed tag, then shows the text
         * that ChooseSubscriptionScreenController derives from the same throwable.
         */
        private void showStorageError(CancelSubscriptionEvent.Failure event) {
            LogUtils.error(
                    "AndroidAccountSettingsStorageFragment",
                    () -> AccountSettingsStorageFragment.getErrorMessage(),
                    event.getThrowable()
            );
            AndroidDialogManager dialogManager = new AndroidDialogManager();
            dialogManager.showMessage(
                    (ScreenView)this.getHostActivity(),
                    ChooseSubscriptionScreenController.getErrorMessage(event.getThrowable())
            );
        }

        /**
         * Handles NoOp events. The promoted plan is resolved synchronously with blockingGet: a
         * non-null result opens the promoted-plan screen, otherwise the subscription flow opens
         * for the host activity.
         */
        private void openUpgrade(CancelSubscriptionEvent.NoOp event) {
            PlansRepository repo = new PlansRepository();
            if (repo.getPromotedPlan().blockingGet() != null) {
                Controller.getInstance().getSyncManager().showScreenById(
                        Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID
                );
            } else {
                SubscriptionHelper.getInstance().openSubscription(Optional.of((ScreenView)this.getHostActivity()));
            }
        }

        /**
         * Handles Dismissed events with a subscription-updated toast.
         */
        private void showSubscriptionUpdated(CancelSubscriptionEvent.Dismissed event) {
            String subscriptionUpdated = Controller.getInstance().getSourceManager().getString(
                    "choosesubscription_msgUpdateSucceeded"
            );
            Controller.getInstance().getSyncManager().postToast(subscriptionUpdated);
        }

        /**
         * Writes every widget from the state on each call, so what is shown depends only on the
         * latest state. With no view present, a delivered state changes nothing.
         */
        private void renderStorage(AccountSettingsStorageViewState state) {
            if (this.getView() == null) {
                return;
            }
            this.getView().findViewById(R.id.account_settings_loading)
                    .setVisibility(state.getLoading() ? View.VISIBLE : View.GONE);
            ((TextView)this.getView().findViewById(R.id.account_settings_storage_size_title)).setText(state.getSubscriptionSize());
            ((ProgressBar)this.getView().findViewById(R.id.account_settings_storage_size_percentage)).setProgress(state.getSubscriptionPercentage());
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so neighbouring
            // views do not move when it hides.
            this.getView().findViewById(R.id.account_settings_storage_size_percentage)
                    .setVisibility(state.getProgressVisible() ? View.VISIBLE : View.INVISIBLE);
            ((TextView)this.getView().findViewById(R.id.account_settings_storage_size_used)).setText(state.getSubscriptionSizeUsed());
            ((TextView)this.getView().findViewById(R.id.account_settings_storage_size_trash)).setText(state.getSubscriptionTrashUsed());
            this.getView().findViewById(R.id.account_settings_upgrade)
                    .setVisibility(state.getUpgradeVisible() ? View.VISIBLE : View.GONE);
            this.getView().findViewById(R.id.account_settings_terminate_subscription)
                    .setVisibility(state.getTerminateVisible() ? View.VISIBLE : View.GONE);

            View activeSubscriptionView = this.getView()
                    .findViewById(R.id.account_settings_active_subscription);
            // Hidden first so that an absent active subscription leaves it GONE; bindSubscription
            // makes it visible only when the Optional holds a value. Example: active present and
            // inactive empty shows only this container.
            activeSubscriptionView.setVisibility(View.GONE);
            state.getActiveSubscription()
                    .ifPresent(subscription -> this.bindActiveSubscription(activeSubscriptionView, subscription));

            View inactiveSubscriptionView = this.getView()
                    .findViewById(R.id.account_settings_inactive_subscription);
            // Same reset for the inactive container.
            inactiveSubscriptionView.setVisibility(View.GONE);
            state.getUnactiveSubscription()
                    .ifPresent(subscription -> this.bindInactiveSubscription(inactiveSubscriptionView, subscription));

            TextView terminateStatusTextView = (TextView)this.getView()
                    .findViewById(R.id.account_settings_terminate_status_text);
            // Visibility and text both follow the Optional. When it is empty, the view is hidden
            // and keeps whatever text it had before.
            terminateStatusTextView.setVisibility(state.getTerminateStatusMessage().isPresent() ? View.VISIBLE : View.GONE);
            state.getTerminateStatusMessage().ifPresent(s -> terminateStatusTextView.setText(s));

            TextView infoTextView = (TextView)this.getView()
                    .findViewById(R.id.account_settings_info_text);
            // Same pattern for the upgrade info message.
            infoTextView.setVisibility(state.getInfoUpgradeMessage().isPresent() ? View.VISIBLE : View.GONE);
            state.getInfoUpgradeMessage().ifPresent(s -> infoTextView.setText(s));
        }

        /**
         * Fills one subscription container. isActive picks the accent color, the active title key
         * and a hidden expiration description. Otherwise the light foreground color and the
         * inactive key are used, and the description is shown. A missing expiration becomes empty
         * text. The last step makes the container visible, reversing the GONE set in
         * renderStorage.
         */
        private void bindSubscription(View container, AccountSettingsStorageViewState.SubscriptionViewState subscription) {
            ((TextView)container.findViewById(R.id.subscription_title)).setText(subscription.getTitle());
            int color = subscription.isActive()
                    ? this.getResources().getColor(R.color.accent)
                    : this.getResources().getColor(R.color.custom_main_foreground_light_color);
            ((TextView)container.findViewById(R.id.subscription_title)).setTextColor(color);
            String typeText = Controller.getInstance().getSourceManager()
                    .getString(subscription.isActive()
                            ? "account_settings_active_subscription_title"
                            : "account_settings_inactive_subscription_title");
            ((TextView)container.findViewById(R.id.subscription_type)).setText(typeText);
            ((TextView)container.findViewById(R.id.subscription_expiration)).setText(subscription.getExpiration().orElse(""));
            container.findViewById(R.id.subscription_expiration_description)
                    .setVisibility(subscription.isActive() ? View.GONE : View.VISIBLE);
            container.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Adds the storage menu. These menu callbacks run only because onCreateView calls
            // setHasOptionsMenu(true).
            inflater.inflate(R.menu.menu_account_storage, menu);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(
                    R.layout.fra_account_settings_storage,
                    container,
                    false
            );
            this.setHasOptionsMenu(true);
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The analytics event is logged before the connectivity check, so it is recorded even
            // when offline, while Pending is sent only when connected. The item counts as handled
            // in both cases; any other item returns false so other handlers can take it.
            if (item.getItemId() == R.id.menu_account_storage_empty_trash) {
                AnalyticsHolder.monitor.logEvent(Event.EMPTY_TRASH);
                if (Controller.getInstance().getSyncManager().isConnectedOrToast()) {
                    this.events.onNext(PurchaseStep.Pending.INSTANCE);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Pushes Restore on every resume. onStart has already run by then, so bind has already
            // been given the subject.
            this.events.onNext(PurchaseStep.Restore.INSTANCE);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Obtains the view model through ViewModels, with createViewModel as the factory
            // supplier.
            AccountSettingsStorageViewModel viewModel = (AccountSettingsStorageViewModel) ViewModels.createFragmentViewModel(
                    this,
                    AccountSettingsStorageViewModel.class,
                    () -> this.createViewModel()
            );
            // distinctUntilChanged compares states with equals and skips repeats, so an identical
            // state does not redraw. observeOn moves rendering to the main thread, where views
            // must be touched.
            io.reactivex.Observable<AccountSettingsStorageViewState> viewState = viewModel.getStates()
                    .distinctUntilChanged()
                    .observeOn(MainThreadScheduler.mainThread());
            // Each subscription goes into lifecycleDisposable. Errors are logged through
            // RxUtils.LOG_ERROR, and after an error that stream delivers nothing more.
            this.lifecycleDisposable().add(
                    viewState.subscribe(
                            state -> this.renderStorage(state),
                            RxUtils.LOG_ERROR
                    )
            );

            // One events stream is split with ofType, each subtype going to its own handler. NoOp
            // opens upgrade; Dismissed, Loading and Requested post toasts; Confirmation and
            // Confirmed show dialogs; Failure logs and shows an error. Subtypes with no branch
            // here are ignored.
            io.reactivex.Observable<CancelSubscriptionEvent> events = viewModel.getEvents()
                    .observeOn(MainThreadScheduler.mainThread());
            this.lifecycleDisposable().add(
                    events.ofType(CancelSubscriptionEvent.NoOp.class)
                            .subscribe(event -> this.openUpgrade(event), RxUtils.LOG_ERROR)
            );
            this.lifecycleDisposable()
                    .add(
                            events.ofType(CancelSubscriptionEvent.Dismissed.class)
                                    .subscribe(event -> this.showSubscriptionUpdated(event), RxUtils.LOG_ERROR)
                    );
            this.lifecycleDisposable()
                    .add(
                            events.ofType(CancelSubscriptionEvent.Confirmation.class)
                                    .subscribe(event -> this.showTerminateDialog(event), RxUtils.LOG_ERROR)
                    );
            this.lifecycleDisposable()
                    .add(
                            events.ofType(CancelSubscriptionEvent.Confirmed.class)
                                    .subscribe(event -> this.showEmptyTrashDialog(event), RxUtils.LOG_ERROR)
                    );
            this.lifecycleDisposable()
                    .add(
                            events.ofType(CancelSubscriptionEvent.Requested.class)
                                    .subscribe(event -> this.showTrashInfo(event), RxUtils.LOG_ERROR)
                    );
            this.lifecycleDisposable()
                    .add(
                            events.ofType(CancelSubscriptionEvent.Loading.class)
                                    .subscribe(event -> this.showEmptyTrashFailed(event), RxUtils.LOG_ERROR)
                    );
            this.lifecycleDisposable()
                    .add(
                            events.ofType(CancelSubscriptionEvent.Failure.class)
                                    .subscribe(event -> this.showStorageError(event), RxUtils.LOG_ERROR)
                    );

            // Hands the subject and the Start callback to the view model once every event
            // subscription above is in place.
            viewModel.bind(this.events, () -> this.emitCloseRequest());
            // getView() is not checked here; onStart runs after onCreateView has returned a view.
            TextView purgeDateText = (TextView) this.getView().findViewById(
                    R.id.account_settings_storage_item_trash_expire
            );
            // The long from system information is narrowed to int. Example: 30 gives the indexed
            // message with 30 and a visible label, while 0 or a negative value hides it.
            int trashExpireTimeDays = (int)Controller.getInstance().getSystemInformation().getTrashExpireTimeInDays();
            String expireText = Controller.getInstance().getSourceManager().getIndexedMessage(
                    "item_trash_expire_message",
                    trashExpireTimeDays
            );
            purgeDateText.setText(expireText);
            purgeDateText.setVisibility(trashExpireTimeDays > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Each upgrade click becomes Success and each terminate click becomes Retry. Both are
            // pushed straight into the subject, which acts as the subscriber of the click streams.
            RxView.clicks(view.findViewById(R.id.account_settings_upgrade))
                    .map(event -> AccountSettingsStorageFragment.toUpgradeEvent(event))
                    .subscribe(this.events);
            RxView.clicks(view.findViewById(R.id.account_settings_terminate_subscription))
                    .map(event -> AccountSettingsStorageFragment.toTerminateEvent(event))
                    .subscribe(this.events);
        }
    }
