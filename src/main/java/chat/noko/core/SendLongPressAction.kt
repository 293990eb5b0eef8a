/*
 * Defines the send button's long-press choices and a volatile, process-wide flag marking a lock as
 * user-requested.
 */
package chat.noko.core

/** What a long press on the send button does. */
enum class SendLongPressAction { NOTHING, ZEN, NEW_CHAT, NEW_SECRET_CHAT }

/** Set while the user locks the app by hand, so the lock screen can tell it from an idle lock. */
object PinManualLock {
    @Volatile
    var requestedManualLock: Boolean = false
}
