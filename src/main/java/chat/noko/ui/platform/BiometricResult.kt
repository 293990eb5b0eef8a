/*
 * The outcomes a biometric prompt reports back for its caller to branch on.
 */
package chat.noko.ui.platform

/** Outcome of a biometric prompt. */
enum class BiometricResult {
    Success,
    Failed,
    Unavailable,
}
