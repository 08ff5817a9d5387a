/*
 * Shows and edits the password, expiration and allow-changes settings of one folder's shared link,
 * and can route the user to an upgrade screen instead. User taps and switch changes become events
 * that are pushed into a PublishSubject, which onStart binds to a LinkPermissionsViewModel. The
 * view model's states come back through renderViewState, and its one-off effects come back through
 * handleViewEvent. While a state is being rendered, updatingViewState is set so that the switch
 * listeners do not echo the rendered values back as new events. featureHookStatus is filled from
 * an observed premium-hook status and decides whether an action opens the upgrade flow. Every
 * setter needs the subject, which exists only from onStart to onStop.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import app.ui.binding.LinkPermissionsBinding

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.dal.PromotedPlanProvider
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import com.gallavio.folders.DefaultFileDeleter
import com.gallavio.folders.DefaultFileDownloader
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.util.RxUtils
import com.gallavio.util.Version
import com.gallavio.zefiro.R

import app.wiring.AppFactory

import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import io.reactivex.schedulers.Schedulers
import linkpermissions.LinkPermissionsViewModel
import schedulers.MainThreadScheduler
import common.Optional
import sharing.LinkSharer
import app.mvi.ViewModelFactories

/**
 * editing removes the save menu item and makes bind emit Cancel; folderId is matched as a string
 * against each link's folderid and is sent with every event.
 */
class LinkPermissionsFragment(
    private val editing: Boolean = false,
    private val folderId: String = "",
) : BaseFragment() {

    /**
     * Holds the last allow-changes value sent by setAllowChanges.
     */
    private var allowChanges = false
    private lateinit var passwordSubtitle: TextView
    private lateinit var expirationSubtitle: TextView
    private lateinit var msOfficeCollaborationSubtitle: TextView
    private lateinit var passwordSwitch: Switch
    private lateinit var expirationSwitch: Switch
    private lateinit var msOfficeCollaborationSwitch: Switch
    /**
     * True only inside renderViewState, so that programmatic isChecked changes are ignored by the
     * switch listeners instead of being sent as events.
     */
    private var updatingViewState: Boolean = false
    /**
     * Recreated in every onStart and completed in every onStop; calling a setter before the first
     * onStart throws, because the lateinit property is still unassigned.
     */
    private lateinit var subject: PublishSubject<LinkPermissionsViewModel.Event>

    private var _binding: LinkPermissionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    /**
     * Any value of zero or less is treated as unset by showDatePicker, which then offers tomorrow.
     */
    private var expirationMillis = -1L
    private var password = ""

    private val userFeatureRepository by lazy { AppFactory.getUserFeatures() }
    private val navigationManager by lazy {
        AppFactory.createNavigationService()
    }

    private val secureShareFolderFeatureCompat by lazy {
        AppFactory.getSecureShareFolderFeatureCompat()
    }
    private val promotedPlanRepository: PromotedPlanProvider by lazy {
        AppFactory.createPlansRepository()
    }
    private val subscriptionHelper by lazy {
        AppFactory.getAppPreferences()
    }
    /**
     * Starts as FeatureNotSupported until the observed status arrives; handlers compare it with
     * FeatureActivatableByPromotedPlan to choose the upgrade path.
     */
    private var featureHookStatus: PremiumFeatureHookStatus =
        PremiumFeatureHookStatus.FeatureNotSupported

    /**
     * Called only through the factory in onStart, so the repository is built only when
     * ViewModelProvider has no existing instance; server capabilities are read from the Controller
     * singleton at that moment.
     */
    private fun createViewModel(): LinkPermissionsViewModel {
        val folderSearch = FolderSearch.EmptyFolderSearch
        val itemDeleter = DefaultFileDeleter()
        val itemDownloader = DefaultFileDownloader()
        val mediaClient = AppFactory.createMediaSapi()
        val folderClient = AppFactory.getFolderClient()
        val serverCaps = ServerCaps.fromController(Controller.getInstance())
        return LinkPermissionsViewModel(
            FoldersViewRepository(
                folderSearch,
                itemDeleter,
                itemDownloader,
                mediaClient,
                folderClient,
                serverCaps,
            )
        )
    }

    private fun isViewAndEditAvailable(): Boolean {
        val serverCaps = ServerCaps.fromController(Controller.getInstance())
        val isNewCloud = serverCaps.sapiVersion >= Version.parse("25.0.0.3")
        return if (isNewCloud) {
            userFeatureRepository.getFeature(UserFeature.VIEWANDEDIT).isPresent
        } else {
            false
        }
    }

    /**
     * Every tap handler and switch listener below uses this result as a gate; when it is false,
     * switches are put back silently and nothing is sent.
     */
    private fun checkDisplayActive(): Boolean {
        return Controller.getInstance().displayManager.isConnectedOrToast()
    }

    // Changes the checked state without notifying the listener
    private fun setCheckedSilently(
        button: CompoundButton,
        checked: Boolean,
        listener: CompoundButton.OnCheckedChangeListener
    ) {
        button.setOnCheckedChangeListener(null)
        button.setChecked(checked)
        button.setOnCheckedChangeListener(listener)
    }

    /**
     * Converts milliseconds to whole minutes by integer division, e.g. 86,400,000 ms gives 1440
     * and 90,000 ms gives 1; a value of 0 asks for the expiration to be removed.
     */
    private fun setExpiration(expiration: Long) {
        expirationMillis = expiration
        subject.onNext(
            LinkPermissionsViewModel.Event.SetExpiration(
                folderId,
                expirationMillis / 1000 / 60
            )
        )
    }

    private fun setAllowChanges(allowChanges: Boolean) {
        this.allowChanges = allowChanges
        subject.onNext(LinkPermissionsViewModel.Event.SetAllowChanges(folderId, allowChanges))
    }

    /**
     * An empty string is sent when the password switch is turned off.
     */
    private fun setPassword(password: String) {
        this.password = password
        subject.onNext(LinkPermissionsViewModel.Event.SetPassword(folderId, password))
    }

    /**
     * onOptionsItemSelected ignores this return value and reports the item as handled itself.
     */
    private fun submitSave(): Boolean {
        subject.onNext(LinkPermissionsViewModel.Event.Submit(folderId))
        return false
    }

    /**
     * Opens on the stored expiration, or on tomorrow when none is set; the chosen date is sent as
     * an offset from now, and Cancel runs cancelCallback before sending a Cancel event.
     */
    private fun showDatePicker(cancelCallback: (() -> Unit)? = null) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis =
            if (expirationMillis <= 0) System.currentTimeMillis() + 24 * 3600 * 1000 else expirationMillis
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(
            requireContext(),
            R.style.DialogTheme,
            { _, y, m, d ->
                val cal = Calendar.getInstance()
                cal[Calendar.DAY_OF_MONTH] = d
                cal[Calendar.MONTH] = m
                cal[Calendar.YEAR] = y
                val expiration = cal.time
                setExpiration(expiration.time - System.currentTimeMillis())
            },
            year,
            month,
            day
        )
        // Only this negative button runs cancelCallback; closing the dialog in any other way
        // leaves the switch as the user set it.
        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE, (getString(R.string.common_cancel)),
            { _, which ->
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    cancelCallback?.invoke()
                    subject.onNext(LinkPermissionsViewModel.Event.Cancel(folderId))
                }
            }
        )
        // Dates before tomorrow cannot be picked, so the offset passed to setExpiration is at
        // least about a day.
        dialog.datePicker.setMinDate(System.currentTimeMillis() + (24 * 3600 * 1000))
        dialog.show()
    }


    /**
     * The dialog is not cancelable, so it closes only through Save or Cancel; saving an empty
     * field shows a toast and is then treated exactly like Cancel.
     */
    private fun showPasswordDialog(cancelCallback: (() -> Unit)? = null) {
        val alert = AlertDialog.Builder(activity, R.style.DialogTheme)

        alert.setTitle(getString(R.string.link_permissions_set_password))
        alert.setCancelable(false)

        val dialogView = layoutInflater.inflate(R.layout.dialog_request_password, null)

        alert.setView(dialogView)

        alert.setPositiveButton(R.string.common_save) { _, _ ->
            val passwordString =
                dialogView.findViewById<EditText>(R.id.linkpassword).text.toString()
            if (passwordString.isNotEmpty()) {
                setPassword(passwordString)
            } else {
                Toast.makeText(
                    activity,
                    R.string.link_permissions_setpassword_empty,
                    Toast.LENGTH_LONG
                ).show()
                cancelCallback?.invoke()
                subject.onNext(LinkPermissionsViewModel.Event.Cancel(folderId))
            }
        }

        alert.setNegativeButton(R.string.common_cancel) { _, _ ->
            cancelCallback?.invoke()
            subject.onNext(LinkPermissionsViewModel.Event.Cancel(folderId))
        }

        val dialog = alert.create()
        dialog.show()
        // The width is set after show so that the dialog fills the screen width.
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * blockingGet holds the calling thread until the plan query finishes; a non-null plan opens
     * the promoted-plan screen, and any other result opens the subscription flow from the host
     * activity.
     */
    private fun openUpgradeScreen() {
        if (promotedPlanRepository.getPromotedPlan().blockingGet() != null) {
            val intent = Intent(activity, AndroidPromotedPlanScreen::class.java)
            navigationManager.startActivity(activity, intent)
        } else {
            subscriptionHelper.openSubscriptionFromActivity(
                Optional.of(getHostActivity() as Activity)
            )
        }
    }

    /**
     * The try/finally clears updatingViewState even if rendering throws, so the listeners are not
     * left muted; only the link whose folderid matches folderId updates the rows, so a state with
     * no matching link leaves the switches as they are.
     */
    fun renderViewState(viewState: LinkPermissionsViewModel.ViewState) {
        updatingViewState = true
        try {

            if (viewState.loading) {
                binding.progressBar.visibility = View.VISIBLE
            } else {
                binding.progressBar.visibility = View.GONE
            }

            viewState.links.forEach { link ->
                if (link.folderid.toString() == folderId) {
                    if (link.expires > 0) {
                        // link.expires is in minutes and is converted back to an absolute time,
                        // e.g. 1440 becomes now plus 86,400,000 ms, which is shown as tomorrow's
                        // formatted date.
                        val diff = TimeUnit.MINUTES.toMillis(link.expires)
                        val valueDate = Date(diff + System.currentTimeMillis())
                        expirationMillis = valueDate.time
                        val calExpiration = Calendar.getInstance()
                        // The day is read before the calendar is moved to the expiry, so this is
                        // today's day of year, and the comparison below detects an expiry that
                        // falls on today.
                        val day = calExpiration[Calendar.DAY_OF_YEAR]
                        calExpiration.time = valueDate
                        if (day == calExpiration[Calendar.DAY_OF_YEAR]) {
                            expirationSubtitle.text = getString(R.string.link_permissions_expiration_today)
                        } else {
                            // The month name is formatted in the device's default locale.
                            val formatter = SimpleDateFormat("dd MMMM yyyy")
                            expirationSubtitle.text = formatter.format(valueDate)
                        }
                        expirationSwitch.isChecked = true
                    } else {
                        expirationSubtitle.text = getString(R.string.link_permissions_expiration_off)
                        expirationSwitch.isChecked = false
                    }
                    if (link.password) {
                        passwordSubtitle.text = getString(R.string.link_permissions_password_enabled)
                        passwordSwitch.isChecked = true
                    } else {
                        passwordSubtitle.text = getString(R.string.link_permissions_password_disabled)
                        passwordSwitch.isChecked = false
                    }
                    if (link.allowchanges) {
                        msOfficeCollaborationSubtitle.text =
                            getString(R.string.link_permissions_msoffice_enabled)
                        msOfficeCollaborationSwitch.isChecked = true
                    } else {
                        msOfficeCollaborationSubtitle.text = getString(R.string.link_permissions_msoffice_disabled)
                        msOfficeCollaborationSwitch.isChecked = false
                    }
                }
            }
        } finally {
            updatingViewState = false
        }
    }

    /**
     * Each effect produces one toast, except ShareLink, which hands the link to LinkSharer and
     * then finishes the host activity.
     */
    fun handleViewEvent(event: LinkPermissionsViewModel.Effect) {
        when (event) {
            is LinkPermissionsViewModel.Effect.PasswordChanged -> {
                if (event.password.isEmpty()) {
                    Toast.makeText(activity, R.string.link_permissions_removed_password, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity, R.string.link_permissions_setpassword_completed, Toast.LENGTH_LONG).show()
                }
            }
            is LinkPermissionsViewModel.Effect.ExpirationChanged -> {
                // 0L matches the value that setExpiration(0) sends when the switch is turned off.
                if (event.expiration == 0L) {
                    Toast.makeText(activity, R.string.link_permissions_expiration_removed, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity, R.string.link_permissions_setexpiration_completed, Toast.LENGTH_LONG).show()
                }
            }
            is LinkPermissionsViewModel.Effect.AllowChangesChanged -> {
                if (event.allowChanges) {
                    Toast.makeText(activity, R.string.link_permissions_setmsoffice_enable_completed, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity, R.string.link_permissions_setmsoffice_disable_completed, Toast.LENGTH_LONG).show()
                }
            }
            is LinkPermissionsViewModel.Effect.ShareLink -> {
                val linkSharer = LinkSharer()
                linkSharer.shareLink(activity, event.link)
                activity?.finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menu.findItem(R.menu.menu_link_permissions) == null) {
            inflater.inflate(R.menu.menu_link_permissions, menu)
            // In editing mode the save item is dropped, so changes are applied only through the
            // individual events.
            if (editing) {
                menu.removeItem(R.id.menuid_link_save)
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = LinkPermissionsBinding.inflate(inflater, container, false)

        // startWith together with distinctUntilChanged gives an immediate baseline and skips
        // repeated statuses; the premium badges are only ever made visible here and are never
        // hidden again.
        secureShareFolderFeatureCompat.observeStatus()
            .startWith(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(MainThreadScheduler.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { status ->
                    featureHookStatus = status
                    if (featureHookStatus ==
                        PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan
                    ) {
                        binding.proHookExpiration.visibility = View.VISIBLE
                        binding.proHookPassword.visibility = View.VISIBLE
                    }
                },
                RxUtils.LOG_ERROR
            )

        passwordSubtitle = binding.passwordSubtitle
        expirationSubtitle = binding.expirationSubtitle
        msOfficeCollaborationSubtitle = binding.msOfficeSubtitle

        passwordSwitch = binding.passwordSwitch
        expirationSwitch = binding.expirationSwitch
        msOfficeCollaborationSwitch = binding.msOfficeSwitch

        // Tapping the row opens the upgrade flow for promoted-plan users and the date picker for
        // everyone else.
        binding.expirationLayout.setOnClickListener {
            if (checkDisplayActive()) {
                if (featureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                    openUpgradeScreen()
                } else {
                    showDatePicker()
                }
            }
        }

        binding.passwordLayout.setOnClickListener {
            if (checkDisplayActive()) {
                if (featureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                    openUpgradeScreen()
                } else {
                    showPasswordDialog()
                }
            }
        }

        // The checks run in a fixed order: an inactive display reverts the switch, a render in
        // progress is ignored, a promoted plan reverts the switch and opens the upgrade flow,
        // switching on asks for a password, and switching off clears it.
        val passwordCheckedChanged = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (checkDisplayActive().not()) {
                    setCheckedSilently(passwordSwitch, !isChecked, this)
                    return
                }
                if (updatingViewState) {
                    return
                }
                if (featureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                    setCheckedSilently(passwordSwitch, !isChecked, this)
                    openUpgradeScreen()
                } else {
                    if (isChecked) {
                        showPasswordDialog {
                            // Inside this lambda, this is the listener object, and !isChecked is
                            // false, so cancelling the dialog turns the switch back off without
                            // firing the listener.
                            setCheckedSilently(passwordSwitch, !isChecked, this)
                        }
                    } else {
                        setPassword("")
                    }
                }
            }
        }
        passwordSwitch.setOnCheckedChangeListener(passwordCheckedChanged)

        val expirationCheckedChanged = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (checkDisplayActive().not()) {
                    setCheckedSilently(expirationSwitch, !isChecked, this)
                    return
                }
                if (updatingViewState) {
                    return
                }
                if (featureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                    setCheckedSilently(expirationSwitch, !isChecked, this)
                    openUpgradeScreen()
                } else {
                    if (isChecked) {
                        showDatePicker {
                            // Cancelling the picker turns the expiration switch back off silently.
                            setCheckedSilently(expirationSwitch, !isChecked, this)
                        }
                    } else {
                        setExpiration(0)
                    }
                }
            }
        }
        expirationSwitch.setOnCheckedChangeListener(expirationCheckedChanged)

        // This is evaluated only once, using whatever featureHookStatus holds while the view is
        // created.
        if (featureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan ||
            !isFeatureActive(UserFeature.VIEWANDEDIT)
        ) {
            binding.proHookMsOffice.visibility = View.VISIBLE
        }

        binding.msOfficeLayout.setOnClickListener {
            if (checkDisplayActive()) {
                if (featureHookStatus != PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan &&
                    isFeatureActive(UserFeature.VIEWANDEDIT)
                ) {
                    // Sends the opposite of the switch's current value; the switch itself changes
                    // only when the next state is rendered.
                    setAllowChanges(!msOfficeCollaborationSwitch.isChecked)
                } else {
                    openUpgradeScreen()
                }
            }
        }

        val msOfficeCheckedChanged = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (checkDisplayActive().not()) {
                    setCheckedSilently(msOfficeCollaborationSwitch, !isChecked, this)
                    return
                }
                if (updatingViewState) {
                    return
                }
                // This uses the same condition as the row tap: a promoted plan or an inactive
                // VIEWANDEDIT feature reverts the switch and opens the upgrade flow.
                if (featureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan ||
                    !isFeatureActive(UserFeature.VIEWANDEDIT)) {
                        setCheckedSilently(msOfficeCollaborationSwitch, !isChecked, this)
                        openUpgradeScreen()
                    } else {
                    setAllowChanges(isChecked)
                }
            }
        }
        msOfficeCollaborationSwitch.setOnCheckedChangeListener(msOfficeCheckedChanged)

        // When view-and-edit is unavailable, the whole allow-changes row is hidden.
        binding.msOfficeLayout.visibility = if (isViewAndEditAvailable()) View.VISIBLE else View.GONE

        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops the binding so that no view is held after its destruction; binding must not
        // be used after this point.
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuid_link_save) {
            submitSave()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // A fresh subject is needed because onStop completes the previous one, and a completed
        // subject cannot emit any more events.
        subject = PublishSubject.create()
        // ViewModelProvider returns the existing view model across stop and start, so
        // createViewModel runs only when no instance exists yet.
        val viewModel =
            ViewModelProvider(
                this,
                ViewModelFactories.create { createViewModel() })
                .get(LinkPermissionsViewModel::class.java)
        lifecycleDisposable().add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe { state -> renderViewState(state) }
        )
        lifecycleDisposable().add(
            viewModel.events
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe { event -> handleViewEvent(event) }
        )
        // The lambda passed to bind emits a Cancel event for folderId in editing mode.
        viewModel.bind(subject) {
            if (editing) {
                subject.onNext(LinkPermissionsViewModel.Event.Cancel(folderId))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Completing the subject ends the event stream bound in onStart.
        subject.onComplete()
    }

    /**
     * Unlike isViewAndEditAvailable, this requires the feature to be present and to have ACTIVE
     * status.
     */
    private fun isFeatureActive(userFeature: UserFeature): Boolean {
        val feature = userFeatureRepository.getFeature(userFeature)
        return feature.isPresent && feature.get().status == Feature.Status.ACTIVE
    }

    companion object
}
