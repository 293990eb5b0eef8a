package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.ui.platform.UrlOpener

/** Opens the customer portal URL. Clears `busy` in both the success and failure
 *  paths so the CTA is never stuck disabled. */
suspend fun runPlanPortal(
    urlOpener: UrlOpener,
    portalError: MutableState<Boolean>,
    portalBusy: MutableState<Boolean>,
) = runCatching { AuthManager.webPortalUrl() }
    .onSuccess { url ->
        urlOpener.open(url)
    }
    .onFailure { portalError.value = true }
    .also { portalBusy.value = false }
