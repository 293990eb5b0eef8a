package chat.noko.core.platform

/** Platform flags for the desktop build. */
object PlatformInfo {
    val name: String = "Desktop"
    /**
     * Mac is tested before Windows, and anything else is reported as Linux.
     */
    val osLabel: String = if (desktopIsMac) "macOS" else if (desktopIsWindows) "Windows" else "Linux"
    val isAndroid: Boolean = false
    val isIos: Boolean = false
    val isDesktop: Boolean = true

    // Platform capabilities; only the ones available on this platform are true.
    val supportsBiometric: Boolean = false
    /**
     * Only macOS and Windows report screen security on desktop; Linux stays false.
     */
    val supportsScreenSecurity: Boolean = desktopIsMac || desktopIsWindows
    val supportsIncognitoKeyboard: Boolean = false
    val supportsHideFromRecents: Boolean = false
    val supportsDynamicColor: Boolean = false
    val supportsHaptics: Boolean = false
    val supportsClipboardClear: Boolean = false
}
