/*
 * Names the three gate surfaces: none, a blocking shell, or an overlay.
 */
package chat.noko.ui

enum class BiometricGateMode { NONE, COLD_BLOCKING, WARM_OVERLAY }
