/*
 * Guards one read attempt: the watchdog can be issued only once, and the first finish call fixes
 * the terminal result while later calls return false.
 */
package chat.noko.ui

internal class CharacterImportReadAttemptState {
    var terminal: CharacterImportReadTerminal? = null
        private set
    private var watchdogIssued = false

    fun issueWatchdog(): Boolean {
        if (watchdogIssued) return false
        watchdogIssued = true
        return true
    }

    fun finish(result: CharacterImportReadTerminal): Boolean {
        if (terminal != null) return false
        terminal = result
        return true
    }
}
