package chat.noko.ui.platform

/**
 * Desktop has no haptic engine, so every call is a no-op.
 */
class NokoHaptics {
    fun tap() {}

    fun confirm() {}

    fun reject() {}

    fun toggleOn() {}

    fun toggleOff() {}

    fun tick() {}

    /**
     * The strength is ignored here because there is no haptic output.
     */
    fun streamTick(strength: Float) {}

    fun softTap() {}

    fun longPress() {}

    /** The other names callers use map onto the haptics above. */
    fun go() = confirm()

    fun selection() = tick()

    fun performLightImpact() = softTap()

    fun perform(event: NokoHapticEvent) = when (event) {
        NokoHapticEvent.Confirm -> confirm()
    }
}
