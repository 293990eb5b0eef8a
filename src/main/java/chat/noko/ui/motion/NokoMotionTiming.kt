package chat.noko.ui.motion

/**
 * App-owned timing that is not a motion spec.
 */
internal const val MESSAGE_REGEN_RECOVERY_DELAY_MS = 600L
/**
 * Equal to the regen recovery delay but kept separate, so each can be tuned alone.
 */
internal const val REASONING_COLLAPSE_DELAY_MS = 600L
internal const val ONBOARDING_GLIDE_DELAY_MS = 100L
internal const val COMPOSER_TOOLS_HAPTIC_DELAY_MS = 100L
