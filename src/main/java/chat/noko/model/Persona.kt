package chat.noko.model

/**
 * Picker-sort preference keys.
 */
const val PICKER_SORT_RECENT_CHAT  = "recent_chat"
const val PICKER_SORT_MOST_USED    = "most_used"
const val PICKER_SORT_RECENTLY_ADDED = "recently_added"

/**
 * Origin tags on [PersonaEntry].
 */
const val ORIGIN_EXPLORE = "explore"
/**
 * Tags are plain strings, so comparisons must use these exact values.
 */
const val ORIGIN_IMPORTED = "imported"
const val ORIGIN_LOCAL = "local"
