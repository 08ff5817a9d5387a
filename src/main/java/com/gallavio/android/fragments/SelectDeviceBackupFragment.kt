/*
 * Lets the user choose standard or custom backup and sends that choice to a
 * BackupSelectionViewModel as intents through a PublishSubject. onCreate builds the subject,
 * subscribes to the view model's states and effects on the main thread, then binds the intents and
 * emits Initialize. onDestroy completes the subject and disposes those subscriptions. The
 * continue-button subscription belongs to the view and is cleared in onDestroyView. Custom mode
 * first opens the manual backup screen for a result, and SelectBackup(CUSTOM) is sent only when
 * that screen returns RESULT_OK.
 */
package com.gallavio.android.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.gallavio.android.AppInitializer
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.util.Log
import com.gallavio.util.RxUtils
import com.gallavio.zefiro.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import messages.MessageLookup
import app.mvi.ViewModelFactories
import schedulers.MainThreadScheduler
import app.screen.ScreenNavigator
import selectbackup.BackupIntent
import selectbackup.BackupSelectionViewModel
import com.jakewharton.rxbinding2.view.RxView
import app.wiring.AppFactory

class SelectDeviceBackupFragment : BaseFragment(R.layout.fragment_select_device_backup) {

    /**
     * Resolved lazily from the AppInitializer singleton, so nothing is fetched until first use.
     */
    private val appInitializer: AppInitializer by lazy { AppInitializer.getInstance() }
    private val localization: MessageLookup by lazy { appInitializer.localization }
    private val displayManager: ScreenNavigator by lazy { appInitializer.homeScreen }
    private val customization: Customization by lazy { appInitializer.customization }

    /**
     * Both are lateinit and set in onCreate, so any use before onCreate throws.
     */
    private lateinit var disposable: CompositeDisposable
    private lateinit var intents: PublishSubject<BackupIntent>
    /**
     * This set is cleared rather than disposed, so it can take new subscriptions when the view is
     * created again. A disposed CompositeDisposable would dispose anything added later.
     */
    private val viewDisposable = CompositeDisposable()

    private lateinit var viewModel: BackupSelectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disposable = CompositeDisposable()
        intents = PublishSubject.create()

        // The factory lambda runs only when no view model of this class already exists for this
        // fragment's store.
        viewModel = ViewModelProvider(this, ViewModelFactories.create { AppFactory.createSignupFlow(customization) })
            .get(BackupSelectionViewModel::class.java)

        // distinctUntilChanged drops a state equal to the previous one, so an unchanged state does
        // not reset the radio buttons. observeOn moves rendering onto the main thread.
        disposable.add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(
                    ::renderState,
                    { e -> Log.error("SelectDeviceBackupFragment", { "Error: " }, e) }
                )
        )

        disposable.add(
            viewModel.events
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(
                    ::handleEvent,
                    { e -> Log.error("SelectDeviceBackupFragment", { "Event error: " }, e) }
                )
        )

        // Initialize is sent from the callback passed to bind. A PublishSubject delivers only to
        // observers already subscribed, so anything sent before the view model subscribes would be
        // lost.
        viewModel.bind(intents) {
            intents.onNext(BackupIntent.Initialize)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the intent stream for the view model before this fragment's
        // own subscriptions are disposed.
        intents.onComplete()
        RxUtils.disposeAndNull(disposable)
    }

    override fun onDestroyView() {
        viewDisposable.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps the two radio buttons mutually exclusive, whether the row or the button itself is clicked
        view.findViewById<View>(R.id.select_device_backup_option_standard)?.setOnClickListener {
            view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = true
            view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = false
        }
        view.findViewById<View>(R.id.select_device_backup_option_standard_radio_button)?.setOnClickListener {
            view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = true
            view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = false
        }
        view.findViewById<View>(R.id.select_device_backup_option_custom)?.setOnClickListener {
            view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = false
            view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = true
        }
        view.findViewById<View>(R.id.select_device_backup_option_custom_radio_button)?.setOnClickListener {
            view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = false
            view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = true
        }

        // This subscription is tied to the view and lasts until onDestroyView.
        viewDisposable.add(
            RxView.clicks(
                requireView()
                    .findViewById<View>(R.id.fragment_select_device_backup_continue_button)
            )
                .subscribe({ _ ->
                    when (selectedBackupMode()) {
                        // Custom mode does not send an intent here. It opens the manual backup
                        // screen with request code RESULT_FIRST_USER, and onActivityResult sends
                        // the intent later. The else branch covers both STANDARD and NONE.
                        BackupMode.CUSTOM -> displayManager.showScreenWithResult(
                            Controller.ScreenID.MANUAL_BACKUP_SCREEN_ID,
                            null,
                            Activity.RESULT_FIRST_USER,
                            this
                        )
                        else -> intents.onNext(BackupIntent.SelectBackup(selectedBackupMode()))
                    }
                }, { e -> Log.error("SelectDeviceBackupFragment", { "Error: " }, e) })
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code must match the one passed at the custom-mode navigation. Any other
        // result, such as a cancel, sends nothing.
        if (requestCode == Activity.RESULT_FIRST_USER && resultCode == Activity.RESULT_OK) {
            intents.onNext(BackupIntent.SelectBackup(BackupMode.CUSTOM))
        }
    }

    /**
     * Sends Exit into the same intent stream. It needs onCreate to have run first, because intents
     * is lateinit.
     */
    fun emitStartIntent() {
        intents.onNext(BackupIntent.Exit)
    }

    /**
     * Standard is checked first, so if both buttons were checked STANDARD would win. If neither is
     * checked, the result is NONE.
     */
    private fun selectedBackupMode(): BackupMode =
        if (standardRadioButton().isChecked) {
            BackupMode.STANDARD
        } else if (customRadioButton().isChecked) {
            BackupMode.CUSTOM
        } else {
            BackupMode.NONE
        }

    private fun customRadioButton(): RadioButton =
        requireView().findViewById(R.id.select_device_backup_option_custom_radio_button)

    private fun standardRadioButton(): RadioButton =
        requireView().findViewById(R.id.select_device_backup_option_standard_radio_button)

    private fun quotaView(): TextView =
        this.requireView().findViewById(R.id.select_device_backup_quota)

    /**
     * Each distinct state sets the radio buttons again, which overrides whatever the user last
     * tapped.
     */
    private fun renderState(state: SelectDeviceBackupViewState) {
        setBackupMode(state.backupMode())
        renderQuota(state.quota())
    }

    /**
     * Only NavigateToNextScreen is handled, and it goes to the home screen. Every other effect is
     * ignored.
     */
    private fun handleEvent(event: BackupSelectionViewModel.BackupEffect) {
        when (event) {
            is BackupSelectionViewModel.BackupEffect.NavigateToNextScreen -> {
                displayManager.showScreenById(Controller.ScreenID.HOME_SCREEN_ID)
            }
            else -> Unit
        }
    }

    /**
     * Each mode sets both buttons explicitly, so exactly one or neither ends up checked.
     */
    private fun setBackupMode(mode: BackupMode) {
        when (mode) {
            BackupMode.NONE -> {
                standardRadioButton().isChecked = false
                customRadioButton().isChecked = false
            }
            BackupMode.STANDARD -> {
                standardRadioButton().isChecked = true
                customRadioButton().isChecked = false
            }
            BackupMode.CUSTOM -> {
                standardRadioButton().isChecked = false
                customRadioButton().isChecked = true
            }
        }
    }

    /**
     * The backslash makes ${QUOTA} a literal placeholder rather than a Kotlin string template.
     * Every occurrence of it in the localized text is replaced with the quota string from the
     * state.
     */
    private fun renderQuota(s: String) {
        quotaView().text =
            localization
                .getLanguage("select_device_backup_quota_available")
                .replace("\${QUOTA}", s)
    }
}
