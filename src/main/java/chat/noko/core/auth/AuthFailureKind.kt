package chat.noko.core.auth

/** What reactToAuthFailure did with a failure. */
enum class AuthFailureKind {
  /** The account is suspended. */
  Suspended,
  /** A refresh succeeded. */
  Refreshed,
  /** Auth is dead even after refresh; the user was signed out. */
  SignedOut,
  /** Not an auth failure — nothing touched. */
  None,
}
