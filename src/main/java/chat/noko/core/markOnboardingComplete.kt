/*
 * Sets the onboarding-complete flag; calling it again changes nothing.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Ставит метку «обучение пройдено».
 */
internal fun markOnboardingComplete(prefs: MutablePreferences) {
    prefs[SettingsManager.ONBOARDING_COMPLETE] = true
}
