package chat.noko.ui.platform

/**
 * Desktop has no haptic engine, so every call is a no-op.
 */
actual class NokoHaptics {
    actual fun tap() {}

    actual fun confirm() {}

    actual fun reject() {}

    actual fun toggleOn() {}

    actual fun toggleOff() {}

    actual fun tick() {}

    /**
     * The strength is ignored here because there is no haptic output.
     */
    actual fun streamTick(strength: Float) {}

    actual fun softTap() {}

    actual fun longPress() {}
}
