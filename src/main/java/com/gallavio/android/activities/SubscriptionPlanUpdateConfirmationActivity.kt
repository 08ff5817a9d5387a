/*
 * Shows a confirmation screen for a subscription plan passed in the launching intent. It fills the
 * localized title, description, price and button texts by replacing placeholder tokens with the
 * plan's fields. The primary button sets RESULT_OK before finishing. Cancel, up navigation and
 * back all finish without setting a result, so the caller sees the default canceled result. The
 * plan and localization lookups are lazy, so both are first read during onCreate.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import app.screen.ScreenView
import com.gallavio.client.controller.Controller
import app.ui.BaseActivity
import com.gallavio.android.AppInitializer
import com.gallavio.subscription.model.Plan
import app.ui.binding.ActSubscriptionPlanUpdateConfirmationBinding
import messages.MessageLookup

class SubscriptionPlanUpdateConfirmationActivity : BaseActivity(), ScreenView {

    private lateinit var binding: ActSubscriptionPlanUpdateConfirmationBinding

    /**
     * This fails on first access if the intent carries no Plan under EXTRA_PLAN, and that first
     * access happens in onCreate.
     */
    private val plan: Plan by lazy {
        intent.getSerializableExtra("EXTRA_PLAN") as Plan
    }

    private val localization: MessageLookup by lazy {
        AppInitializer.getInstance().localization
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActSubscriptionPlanUpdateConfirmationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        with(binding) {
            title.text = localization.getLanguage("subscription_plan_update_confirmation_card_title")
                .replace(PLAN_DISPLAY_NAME_VAR, plan.displayname)

            description.text = localization.getLanguage("subscription_plan_update_confirmation_card_description")
                .replace(PLAN_DESCRIPTION_VAR, plan.description)

            price.text = localization.getLanguage("subscription_plan_update_confirmation_card_price")
                .replace(PLAN_PRICE_VAR, plan.price.toDouble().toString())
                .replace(PLAN_CURRENCY_VAR, plan.currency)

            primaryButton.text = localization.getLanguage("subscription_plan_update_confirmation_button_ok")
                .replace(PLAN_PRICE_VAR, plan.price.toDouble().toString())
                .replace(PLAN_CURRENCY_VAR, plan.currency)

            secondaryButton.text = localization.getLanguage("subscription_plan_update_confirmation_button_cancel")

            primaryButton.setOnClickListener {
                // This must be set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK)
                close()
            }

            secondaryButton.setOnClickListener {
                close()
            }
        }
    }

    private fun close() {
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        close()
        return true
    }

    override fun onBackPressed() {
        close()
    }

    override fun getScreenActivity(): Activity {
        return this
    }

    override fun getScreenId() = Controller.ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID

    companion object {
        /**
         * The escaped dollar signs keep these as literal ${...} tokens to find in localized
         * strings, not Kotlin string templates.
         */
        private const val PLAN_DISPLAY_NAME_VAR = "\${PLAN_DISPLAY_NAME}"
        private const val PLAN_DESCRIPTION_VAR = "\${PLAN_DESCRIPTION}"
        private const val PLAN_PRICE_VAR = "\${PLAN_PRICE}"
        private const val PLAN_CURRENCY_VAR = "\${PLAN_CURRENCY}"
    }
}
