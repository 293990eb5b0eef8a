/*
 * Settings parse this by entry name. An unknown or absent value reads as SYSTEM.
 */
package chat.noko.core

enum class ThemeMode { SYSTEM, LIGHT, DARK }
