/*
 * Detects macOS or Windows once, by substring match on the lowercased os.name property.
 */
package chat.noko.core.platform

private val osName = System.getProperty("os.name")?.lowercase().orEmpty()

/** Sub-OS nuance beyond isDesktop. */
val desktopIsMac: Boolean = osName.contains("mac")

val desktopIsWindows: Boolean = osName.contains("win")
