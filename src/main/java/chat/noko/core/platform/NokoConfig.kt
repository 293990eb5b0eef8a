package chat.noko.core.platform

/**
 * Cross-platform runtime configuration, the common view of what each platform reads from its own
 * build flags and passes to [NokoConfig.install].
 *
 * On non-debug builds [NokoConfig.apiServerBase] always resolves to [NokoConfig.releaseApiServer],
 * unless a profiling build has a [NokoConfig.dbgApiServer] set.
 *
 * Debug routing (highest priority first):
 *  1. profiling build with a non-blank [NokoConfig.dbgApiServer] → that server.
 *  2. the debug picker ([NokoConfig.dbgServerChoice]):
 *     * [DbgServerChoice.LOCAL] → [NokoConfig.dbgLocalServerBase].
 *     * [DbgServerChoice.LIVE] → [NokoConfig.releaseApiServer].
 *  3. debug fallback: [NokoConfig.dbgApiServer] if present, else [NokoConfig.releaseApiServer].
 */

/** Destination chosen on the debug server picker — see [NokoConfig.dbgServerChoice]. */
enum class DbgServerChoice { LIVE, LOCAL }

/**
 * Properties are set only through install or their internal setters, except dbgServerChoice, which
 * is publicly writable so the debug picker can change routing at runtime.
 */
object NokoConfig {
    /** Whether this is a debug build. */
    var isDebug: Boolean = false
        /**
         * Until install runs, every property holds its default, so apiServerBase resolves to
         * releaseApiServer.
         */
        internal set

    /** Debug API key; `""` when none is set. */
    var dbgApiKey: String = ""
        internal set

    /** Whether a debug build requires the API key to be presented. */
    var dbgRequireApiKey: Boolean = true
        internal set

    /** Feature flag: unlock models. */
    var flagModelsUnlock: Boolean = false
        internal set

    /** Skip onboarding automatically at launch. */
    var flagAutoSkipOnboarding: Boolean = false
        internal set

    /** Profiling build flag; routes [apiServerBase] to [dbgApiServer] when that is set. */
    var profiling: Boolean = false
        internal set

    /** Display version, e.g. `"0.4.0"`. */
    var versionName: String = "0.0.0"
        internal set

    /** Short git SHA of the build; `""` when unknown. */
    var gitSha: String = ""
        internal set

    /** Debug-only local provider URL; `""` when unset. */
    var dbgProviderUrl: String = ""
        internal set

    /** Debug api-server base preferred over prod on debug builds; `""` when unset. */
    var dbgApiServer: String = ""
        internal set

    /** Email the debug account should be backed by; `""` when unset. */
    var dbgDevLoginEmail: String = ""
        internal set

    /** Production api-server base. */
    var releaseApiServer: String = "https://backend.example"
        internal set

    /** Environment name reported by the build; defaults to `prod`. */
    var environment: String = "prod"
        internal set

    /** Build distribution: `play` for the Google Play build, otherwise `oss` by default. */
    var distribution: String = "oss"
        internal set

    /** True only on the Google Play build. */
    val isPlayDistribution: Boolean get() = distribution == "play"

    /** Debug server pick (see [DbgServerChoice]). null = unpicked. */
    var dbgServerChoice: DbgServerChoice? = null

    /** The local-server endpoint the debug build's LOCAL pick routes to: [dbgApiServer] if set,
     *  else `http://localhost:8080` (the Android emulator cannot reach the host loopback, so
     *  `10.0.2.2` there). */
    val dbgLocalServerBase: String
        get() = dbgApiServer.ifBlank {
            // A blank dbgApiServer, including whitespace only, falls through to the loopback
            // default.
            if (PlatformInfo.isAndroid) "http://10.0.2.2:8080" else "http://localhost:8080"
        }

    /**
     * Backend base set on this machine: system property `noko.api.server`, else environment
     * variable `NOKO_API_SERVER`; `""` when neither is set. When set it wins over the routing
     * below, so runs and tests talk to a local server instead of the hosts the build names.
     */
    val localApiServer: String
        get() = System.getProperty("noko.api.server")?.takeIf { it.isNotBlank() }
            ?: System.getenv("NOKO_API_SERVER")?.takeIf { it.isNotBlank() } ?: ""

    /**
     * OpenRouter-style base set on this machine: system property `noko.llm.base`, else environment
     * variable `NOKO_LLM_BASE`; `""` when neither is set. Used in place of the provider host.
     */
    val localLlmBase: String
        get() = System.getProperty("noko.llm.base")?.takeIf { it.isNotBlank() }
            ?: System.getenv("NOKO_LLM_BASE")?.takeIf { it.isNotBlank() } ?: ""

    /** The resolved api-server base (see the routing notes above). */
    val apiServerBase: String
        get() = when {
            // A server set on this machine wins.
            localApiServer.isNotBlank() -> localApiServer
            // Profiling build: the configured dev api-server.
            profiling && dbgApiServer.isNotBlank() -> dbgApiServer
            // Non-debug: production.
            !isDebug -> releaseApiServer
            // Debug: honor the picker.
            dbgServerChoice == DbgServerChoice.LOCAL -> dbgLocalServerBase
            // An explicit LIVE pick overrides a set dbgApiServer, which the unpicked fallback
            // below would otherwise use.
            dbgServerChoice == DbgServerChoice.LIVE -> releaseApiServer
            // Unpicked debug: dev server if set, else prod.
            dbgApiServer.isNotBlank() -> dbgApiServer
            else -> releaseApiServer
        }

    /** Installs the platform build configuration. Pure assignments. */
    fun install(
        isDebug: Boolean,
        dbgApiKey: String = "",
        dbgRequireApiKey: Boolean = true,
        flagModelsUnlock: Boolean = false,
        flagAutoSkipOnboarding: Boolean = false,
        profiling: Boolean = false,
        versionName: String = "0.0.0",
        gitSha: String = "",
        dbgProviderUrl: String = "",
        dbgApiServer: String = "",
        dbgDevLoginEmail: String = "",
        releaseApiServer: String = "https://backend.example",
        environment: String = "prod",
        distribution: String = "oss",
    ) {
        // Each call replaces every field; an argument left out resets that field to its default
        // rather than keeping the earlier value.
        this.isDebug = isDebug
        this.dbgApiKey = dbgApiKey
        this.dbgRequireApiKey = dbgRequireApiKey
        this.flagModelsUnlock = flagModelsUnlock
        this.flagAutoSkipOnboarding = flagAutoSkipOnboarding
        this.profiling = profiling
        this.versionName = versionName
        this.gitSha = gitSha
        this.dbgProviderUrl = dbgProviderUrl
        // With profiling true, a non-blank value here wins over releaseApiServer even on non-debug
        // builds.
        this.dbgApiServer = dbgApiServer
        this.dbgDevLoginEmail = dbgDevLoginEmail
        // Non-debug builds always use this value unless profiling is on with a non-blank
        // dbgApiServer.
        this.releaseApiServer = releaseApiServer
        this.environment = environment
        // isPlayDistribution compares exactly with "play", so any other value, including
        // differently cased text, counts as not Play.
        this.distribution = distribution
    }
}
