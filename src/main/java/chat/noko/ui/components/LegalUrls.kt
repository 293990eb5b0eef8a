package chat.noko.ui.components

// The settings footer's link targets. The host is a reserved example domain: nothing here names
// a real site.
const val UKRAINIAN_SITE_URL = "https://noko.example/uk"
const val SUPPORT_URL = "https://noko.example/support"
const val PRIVACY_URL = "https://noko.example/privacy"
const val TERMS_URL = "https://noko.example/terms"
