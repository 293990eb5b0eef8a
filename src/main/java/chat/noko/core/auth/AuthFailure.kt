package chat.noko.core.auth

import chat.noko.core.api.ApiException
import chat.noko.core.api.ExploreApiException

/** Dig the `(httpStatus, code)` out of any auth-flavored failure. */
private fun statusAndCode(e: Throwable): Pair<Int, String?>? = when (e) {
    is ApiException -> e.httpStatus to e.errorCode
    is AuthException -> e.httpStatus to e.errorCode
    is ExploreApiException -> e.status to e.code
    else -> null
}

/**
 * Reacts to a failed authenticated call:
 *
 * - `account_suspended` → [AuthReactor.markSuspended] (failures ignored) →
 *   [AuthFailureKind.Suspended]. Matched on the error code, not the status.
 * - 401 while signed in → try one [AuthReactor.refresh]:
 *   - refreshed → [AuthFailureKind.Refreshed];
 *   - refused or decisively unauthorized → [AuthReactor.signOut] →
 *     [AuthFailureKind.SignedOut];
 *   - any other failure → [AuthFailureKind.None] (stay signed in).
 * - everything else → [AuthFailureKind.None].
 */
suspend fun reactToAuthFailure(
    e: Throwable,
    auth: AuthReactor = DefaultAuthReactor,
): AuthFailureKind {
    // Failures that carry no HTTP status or error code are not auth failures, so nothing is done.
    val pair = statusAndCode(e) ?: return AuthFailureKind.None

    // Suspension is checked before the 401 test, so it wins whatever the status, even while signed
    // out.
    if (pair.second == "account_suspended") {
        runCatching { auth.markSuspended(e.message) }
        return AuthFailureKind.Suspended
    }

    if (pair.first != 401 || !auth.isSignedIn()) return AuthFailureKind.None

    // Refresh is tried once; a thrown error counts the same as returning false, except for the
    // transient case below.
    val refreshed = runCatching { auth.refresh() }
    if (refreshed.getOrDefault(false)) return AuthFailureKind.Refreshed

    val err = refreshed.exceptionOrNull()
    // Only a refused refresh (false) or an unauthorized AuthException signs out; a network or
    // server error keeps the session.
    val transient = err != null && !(err is AuthException && err.isUnauthorized())
    if (transient) return AuthFailureKind.None // transient: stay signed in
    // Sign-out errors are swallowed so the caller still sees SignedOut.
    runCatching { auth.signOut() }
    return AuthFailureKind.SignedOut
}
