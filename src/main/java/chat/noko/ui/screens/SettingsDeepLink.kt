package chat.noko.ui.screens

/**
 * Deep-link target telling the settings screen which tab or flow to open.
 */
sealed interface SettingsDeepLink {
    /**
     * Open Characters tab and start the import flow with the given
     * card bytes.
     */
    data class CHARACTER_IMPORT(val bytes: ByteArray) : SettingsDeepLink

    /**
     * Open the editor for the character with the given [id].
     */
    data class CHARACTER_EDIT(val id: String) : SettingsDeepLink

    /** Open the Characters tab. */
    data object CHARACTERS : SettingsDeepLink

    /** Open the Personas tab. */
    data object PERSONAS : SettingsDeepLink

    /** Open the Billing & Usage tab. */
    data object BILLING_AND_USAGE : SettingsDeepLink
}
