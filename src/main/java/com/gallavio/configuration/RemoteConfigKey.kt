/*
 * Lists remote configuration flags, each paired with the lower-case string held in its key
 * property.
 */
package com.gallavio.configuration

enum class RemoteConfigKey(val key: String) {
    UseOnboardingFeatureOrientedAndroid("use_onboarding_feature_oriented_android"),
    SignupPhoneAutofillEnabled("signup_phone_autofill_enabled"),
    SkipWelcomeScreen("skip_welcome_screen"),
    BackupModeSelectionEnabled("backup_mode_selection_enabled"),
    BackupModeSelectionCardEnabled("backup_mode_selection_card_enabled"),
}
