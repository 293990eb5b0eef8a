package chat.noko.ui.screens

/**
 * Which mode the PIN screen is presenting.
 *
 * - [Unlock] — ask for the already-set PIN.
 * - [Create] — enter a fresh PIN.
 * - [Confirm] — re-enter the new PIN to confirm.
 */
enum class PinScreenMode { Unlock, Create, Confirm }
