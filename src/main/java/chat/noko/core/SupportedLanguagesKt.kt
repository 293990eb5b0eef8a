package chat.noko.core

/**
 * The runtime-pickable languages: English, Russian and Chinese (Simplified).
 */
val SUPPORTED_LANGUAGES = listOf(
    SupportedLanguage(tag = "en", endonym = "English"),
    SupportedLanguage(tag = "ru", endonym = "Русский"),
    SupportedLanguage(tag = "zh-CN", endonym = "简体中文"),
)
