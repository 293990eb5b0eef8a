@file:JvmName("BiometricGateModeKt")

package chat.noko.ui

/**
 * Pure decision for which biometric gate surface to render. Until [secureReady]
 * the blocking shell is used; afterwards the overlay. NONE means no gate UI is
 * needed at all.
 */
fun biometricGateMode(
    biometricAuth: Boolean,
    needsAuth: Boolean,
    onboardingComplete: Boolean?,
    secureReady: Boolean
): BiometricGateMode = when {
    // Each disabling condition returns before secureReady is checked, so NONE wins over both gate
    // modes.
    !biometricAuth -> BiometricGateMode.NONE
    !needsAuth -> BiometricGateMode.NONE
    // Only an explicitly completed onboarding is eligible; null counts as not completed.
    onboardingComplete != true -> BiometricGateMode.NONE
    // Only reached when auth is enabled, needed and onboarding is known complete.
    !secureReady -> BiometricGateMode.COLD_BLOCKING
    else -> BiometricGateMode.WARM_OVERLAY
}
