/*
 * Compile-time build constants cover the release flag, version, commit hash, API server and
 * environment, followed by debug-only overrides and two feature flags, both false.
 */
package chat.noko.shared

object DebugDefaults {
    const val IS_RELEASE = true
    const val VERSION_NAME = "2.2.0"
    const val GIT_SHA = "1aa6c655"
    const val NOKO_API_SERVER = "https://api.sample-service.example"
    const val NOKO_ENV = "prod"
    const val DBG_APIKEY = ""
    const val DBG_PROVIDER_URL = ""
    const val DBG_APISERVER = ""
    const val DBG_DEVLOGIN_EMAIL = ""
    const val DBG_REQUIREAPIKEY = true
    const val FLAG_MODELS_UNLOCK = false
    const val FLAG_AUTOSKIP_ONBOARDING = false
}
