/*
 * Fixed list of device families, each with the text shown for it. UNKNOWN is the fallback.
 */
package chat.noko.ui.util

/** The device family read from a session's user agent, with its display [label]. */
enum class DeviceKind(val label: String) {
    ANDROID("Android"),
    IPHONE("iPhone"),
    IPAD("iPad"),
    IOS("iOS"),
    MAC("Mac"),
    WINDOWS("Windows"),
    LINUX("Linux"),
    DESKTOP("Desktop"),
    UNKNOWN("Unknown device"),
}
