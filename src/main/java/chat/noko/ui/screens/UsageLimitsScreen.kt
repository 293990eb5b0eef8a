package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.authErrorText
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.isStoreDistribution
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_account_billing
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.theme.nokoBrandPurple
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

// Micro-units in one credit.
private const val MICROS_PER_CREDIT = 10_000L

// Hero card colours, starting from the brand purple.
private val HeroTop = nokoBrandPurple
private val HeroBottom = Color(0xFF4630B8)
private val HaloGlow = Color(0xFFEDE7FF)
private val HeadlineBase = Color(0xFFD8CCFF)
private val HeroError = Color(0xFFFFB4AB)

@Composable
fun UsageLimitsScreen(onBack: () -> Unit) {
    val authState by AuthManager.state.collectAsState()
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)

    val signedInUser = (authState as? AuthState.SignedIn)?.user
    // Re-fetch whenever the signed-in account changes.
    val userKey = signedInUser?.id
    val currentUser = (authState as? AuthState.SignedIn)?.user

    // Seed from the cached snapshot so a warm open paints instantly.
    val seeded = remember(userKey) { AuthManager.cachedUsage() }
    // Keying on userKey resets the snapshot, error and loading flag when the account changes, so
    // one user's usage never shows under another.
    var snapshot by remember(userKey) { mutableStateOf(seeded) }
    var error by remember(userKey) { mutableStateOf<String?>(null) }
    // The spinner shows only when there is no cached snapshot to paint.
    var loading by remember(userKey) { mutableStateOf(seeded == null) }
    // True while the account has a suspended subscription.
    var suspendedSub by remember { mutableStateOf(false) }

    // Unit key: this check runs once while the screen stays composed, not again per account.
    LaunchedEffect(Unit) { suspendedSub = PurchaseManager.hasSuspendedSubscription() }

    // A new userKey cancels the running fetch, including its delay, and starts another.
    LaunchedEffect(userKey) {
        // Signed out, there is nothing to fetch, so clear the spinner and stop.
        if (userKey == null) {
            loading = false
            return@LaunchedEffect
        }
        // A painted snapshot stays visible while it refreshes, with no spinner over it.
        if (snapshot == null) loading = true
        error = null
        // Brief delay before fetching fresh usage.
        delay(450)
        try {
            snapshot = AuthManager.fetchUsage()
        } catch (e: Throwable) {
            // Keep what painted; only an empty screen shows the error.
            if (snapshot == null) {
                error = authErrorText(e)
            }
        } finally {
            // Clears the spinner on success, failure or cancellation alike.
            loading = false
        }
    }

    NokoScreenScaffold(
        title = stringResource(Res.string.settings_account_billing),
        onBack = onBack,
    ) { paddingValues ->
        UsageLimitsContent(
            currentUser = currentUser, snapshot = snapshot, suspendedSub = suspendedSub, reduceMotion = reduceMotion, loading = loading, error = error, paddingValues = paddingValues
        )
    }
}

/** True when in-app purchases are unsupported and this is not a store
 distribution build. */
private val webRail get() = !PurchaseManager.isSupported() && !isStoreDistribution()
