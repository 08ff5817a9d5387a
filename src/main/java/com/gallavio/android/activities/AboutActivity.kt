package com.gallavio.android.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.android.AppInitializer
import com.gallavio.android.activities.view.LineDividerDecoration
import com.gallavio.client.customization.Customization
import com.gallavio.zefiro.R
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.gallavio.androidsync.BuildInfo
import app.ui.binding.ActAboutBinding
import messages.MessageLookup
import app.screen.ScreenView
import com.gallavio.client.controller.Controller
import app.ui.BaseActivity
import java.text.SimpleDateFormat

class AboutActivity : BaseActivity(), ScreenView {

    /**
     * Lazy, so the lookup is fetched on first use during onCreate, once the activity exists.
     */
    private val localization: MessageLookup by lazy {
        AppInitializer.getInstance().getLocalization()
    }

    private val customization: Customization by lazy { AppInitializer.getInstance().getCustomization() }

    private data class AboutEntry(
        val title: String,
        val description: String? = null,
        val intent: Intent? = null
    )

    /**
     * Holds a fixed list built once in onCreate. The rows are never changed afterwards.
     */
    private class AboutAdapter(
        private val context: Context,
        private val entries: List<AboutEntry>
    ) : RecyclerView.Adapter<AboutAdapter.EntryViewHolder>() {

        private val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The description view is hidden with GONE when it is null, so title-only rows take no
             * space for it.
             */
            fun bind(entry: AboutEntry) {
                itemView.findViewById<TextView>(R.id.about_entry_title).text = entry.title
                itemView.findViewById<TextView>(R.id.about_entry_description).run {
                    text = entry.description
                    visibility =
                        if (entry.description != null) View.VISIBLE
                        else View.GONE
                }
            }
        }

        override fun onBindViewHolder(holder: EntryViewHolder, i: Int) {
            val entry = entries.get(i)
            holder.bind(entry)
            // Only entries with an intent get a click listener.
            entry.intent?.let { intent ->
                holder.itemView.setOnClickListener { context.startActivity(intent) }
            }
        }

        /**
         * attachToRoot is false because RecyclerView attaches each row view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            EntryViewHolder(inflater.inflate(R.layout.vwaboutentry, parent, false))

        override fun getItemCount() = entries.size
    }

    /**
     * Assigned in onCreate before anything reads it.
     */
    private lateinit var binding: ActAboutBinding

    private fun buildTermsEntry(): AboutEntry {
        val termsText = localization.getLanguage("common_lblTermsAndConditions")
        val termsIntentUrl = customization.termsAndConditionsUrl

        // An ACTION_VIEW intent with the URL lets the system pick an app that can open the link.
        val termsIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(termsIntentUrl)
        }

        return AboutEntry(title = termsText, intent = termsIntent)
    }

    /**
     * The backslash keeps Kotlin from interpolating, so the literal text ${APP_NAME} in the
     * localized string is replaced with the app name.
     */
    private fun buildTitle() = localization.getLanguage("aboutscreen_title")
        .replace("\${APP_NAME}", localization.getLanguage("app_name"))

    private fun buildPrivacyEntry(): AboutEntry {
        val privacyText = localization.getLanguage("common_lblPrivacyPolicy")

        val privacyIntentUrl = customization.privacyPolicyUrl
        val privacyIntent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(privacyIntentUrl) }

        return AboutEntry(title = privacyText, intent = privacyIntent)
    }

    private fun buildLicensesEntry(): AboutEntry {
        val licensesText = localization.getLanguage("aboutscreen_open_source_licenses")
        // An explicit intent to the Play Services licences menu activity.
        val licensesIntent = Intent(this, OssLicensesMenuActivity::class.java)

        return AboutEntry(title = licensesText, intent = licensesIntent)
    }

    private fun buildCopyrightEntry(): AboutEntry {
        val copyrightText = localization.getLanguage("aboutscreen_copy_right")
            .replace("\${COPY_RIGHT}", customization.copyright)
        val rightsReserved = localization.getLanguage("aboutscreen_copy_right_all_rights_reserved")

        return AboutEntry(title = copyrightText, description = rightsReserved)
    }

    /**
     * The pattern gives 14 digits in the default time zone. Dropping the first two leaves a
     * two-digit year followed by month, day, hour, minute and second: 12 digits.
     */
    private fun formatBuildTime() = SimpleDateFormat("yyyyMMddHHmmss")
        .format(BuildInfo.BUILD_TIMESTAMP)
        .substring(2)

    private fun buildVersionEntry(): AboutEntry {
        // Two placeholders are filled in turn. The version is turned into text through a string
        // template.
        val versionText = localization.getLanguage("aboutscreen_version")
            .replace("\${APP_NAME}", localization.getLanguage("app_name"))
            .replace("\${VERSION}", "${customization.getVersion()}")

        val buildTimestamp = localization.getLanguage("aboutscreen_build_timestamp")
            .replace("\${TIMESTAMP}", formatBuildTime())

        return AboutEntry(title = versionText, description = buildTimestamp)
    }

    /**
     * The list order is the order of the rows on screen.
     */
    private fun buildEntries() = listOf(
        buildVersionEntry(),
        buildCopyrightEntry(),
        buildTermsEntry(),
        buildPrivacyEntry(),
        buildLicensesEntry()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // run is skipped when the theme provides no action bar.
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = buildTitle()
        }

        binding.recyclerView.run {
            layoutManager = LinearLayoutManager(this@AboutActivity)
            // Draws a divider line between rows.
            addItemDecoration(LineDividerDecoration(this@AboutActivity))

            adapter = AboutAdapter(this@AboutActivity, buildEntries())
        }

        // Builds a licences entry only to reuse its localized title. This sets the static title
        // shown by OssLicensesMenuActivity.
        OssLicensesMenuActivity.setActivityTitle(buildLicensesEntry().title)
    }

    /**
     * The Up arrow simply finishes this activity and returns to whatever screen lies below it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun getScreenActivity(): Activity = this

    /**
     * Identifies this screen to the app's screen handling through ScreenView.
     */
    override fun getScreenId() = Controller.ScreenID.ABOUT_SCREEN_ID
}
