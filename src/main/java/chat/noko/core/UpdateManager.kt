/*
 * Holds the result of the last update check in a StateFlow. refresh fetches the manifest through
 * AuthManager and compares it with NokoConfig.versionName using compareVersions. debugForce
 * overwrites the state by hand.
 */
package chat.noko.core

import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Compares this build's version with the server's update manifest: a newer release is offered,
 * and a version below the oldest supported one (or a retired app) is a sunset.
 */
object UpdateManager {
    data class UpdateState(
        val latest: String,
        val url: String,
        val updateAvailable: Boolean,
        val sunset: Boolean,
    )

    private val _state = MutableStateFlow<UpdateState?>(null)

    /** Null until a check has answered. */
    val state: StateFlow<UpdateState?> = _state

    /** Fetches the manifest; a failed check leaves the last state as it was. */
    suspend fun refresh() {
        val manifest = try {
            AuthManager.fetchAppVersion()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return
        }
        val current = NokoConfig.versionName
        // Example: latest "1.10" against current "1.9" offers an update. A blank latest or
        // minSupported turns off that comparison.
        _state.value = UpdateState(
            latest = manifest.latest,
            url = manifest.url,
            updateAvailable = manifest.latest.isNotBlank() && compareVersions(manifest.latest, current) > 0,
            sunset = manifest.sunset ||
                (manifest.minSupported.isNotBlank() && compareVersions(current, manifest.minSupported) < 0),
        )
    }

    /** Debug menu: shows the update prompt or the sunset screen without a server answer. */
    fun debugForce(update: Boolean, sunset: Boolean) {
        // updateAvailable comes straight from update, so this latest string is shown but never
        // compared. The url from the last check is kept.
        val latest = if (update) "99.0.0" else NokoConfig.versionName
        _state.value = UpdateState(latest, _state.value?.url.orEmpty(), update, sunset)
    }
}
