package chat.noko.ui.screens

/**
 * Root destinations of the settings hierarchy.
 */
enum class SettingsRootDestination {
    /**
     * Order of entries defines ordinal values; reordering changes anything keyed by ordinal.
     */
    ACCOUNT,
    CHAT_PREFERENCES,
    PERSONAS,
    CHARACTERS,
    APPEARANCE,
    PRIVACY_APP_LOCK,
    NOKO_LABS,
    TREATMENTS,
}
