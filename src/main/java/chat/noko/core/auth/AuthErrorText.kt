package chat.noko.core.auth

import chat.noko.core.api.humanizeException
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_suspended_title
import chat.noko.shared.resources.common_session_expired
import java.util.concurrent.CancellationException
import org.jetbrains.compose.resources.getString

// Every failure goes through reactToAuthFailure first — a suspended/signed-out account
// surfaces the matching message. Otherwise an AuthException goes through
// humanizeAuthException and anything else through humanizeException.
// CancellationException is rethrown, never turned into an error text.
suspend fun authErrorText(e: Throwable, auth: AuthReactor = DefaultAuthReactor): String {
    // Rethrown first so a cancelled coroutine stops instead of being reported as a failure or
    // triggering sign-out handling.
    if (e is CancellationException) throw e
    return when (reactToAuthFailure(e, auth)) {
        AuthFailureKind.Suspended -> getString(Res.string.account_suspended_title)
        AuthFailureKind.SignedOut -> getString(Res.string.common_session_expired)
        // After a successful refresh the failure still needs text, because the failed call itself
        // is not retried here.
        AuthFailureKind.Refreshed, AuthFailureKind.None ->
            if (e is AuthException) humanizeAuthException(e) else humanizeException(e)
    }
}

/** The same text, called on the failure itself. */
@JvmName("authErrorTextOf")
suspend fun Throwable.authErrorText(auth: AuthReactor = DefaultAuthReactor): String = authErrorText(this, auth)
