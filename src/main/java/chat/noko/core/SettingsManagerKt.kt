/*
 * Keeps the app's settings in one DataStore preferences file, the API key in SecureStorage, and
 * the persona and character list in a sealed file. Each public Flow maps the live file contents.
 * The synchronous getters read a snapshot instead. Every edit refreshes that snapshot, and after
 * initBasic so does a background collector of the file; until then those getters see empty
 * preferences and return their defaults. initSecure loads the secrets. A persona list reaches
 * observers only after its sealed write succeeds, and a sealed list that fails to read blocks all
 * later writes.
 */
package chat.noko.core

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.DbgServerChoice
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.SecureStorage
import chat.noko.model.PRESET_ID_CE
import chat.noko.model.PRESET_ID_DEFAULT
import chat.noko.model.PersonaType
import chat.noko.model.builtInPresets
import chat.noko.model.isModelSupportedByPreset
import chat.noko.model.nokoJson
import chat.noko.model.PersonaEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * SecureStorage key for the user's API key. initSecure reads it and setApiKey writes it.
 */
private const val KEY_API_KEY = "api_key"

private const val KEY_PRESETS_JSON = "prompt_presets_json"

/**
 * Base name of the sealed persona file, which becomes personas_json.sealed in the app files
 * folder.
 */
private const val KEY_PERSONAS_JSON = "personas_json"

/**
 * Label passed to both SecureStorage.seal and SecureStorage.unseal for the personas file, so the
 * read and the write use the same label.
 */
private const val SEAL_LABEL_PERSONAS = "personas_v1"

/**
 * Returned by appLanguage and currentAppLanguage when no language tag is stored.
 */
const val APP_LANGUAGE_SYSTEM = "system"

/**
 * Whether a stored model id has to be replaced: true for a missing or blank id,
 * for `yume`, and, while CE Mode is off, for any id containing a `/`.
 */
internal fun shouldCoerceModelId(storedModel: String?, ceModeEnabled: Boolean): Boolean =
    storedModel.isNullOrBlank() ||
        storedModel == "yume" ||
        (!ceModeEnabled && storedModel?.contains('/') == true)

/**
 * Writes a persona list and publishes the new snapshot only when the write
 * reports [EntryWriteResult.SUCCESS]; the write result is returned either way.
 */
internal fun publishPersonasAfterWrite(
    updated: List<PersonaEntry>,
    write: (List<PersonaEntry>) -> EntryWriteResult,
    publish: (List<PersonaEntry>) -> Unit,
): EntryWriteResult {
    val result = write(updated)
    // Publishing only on success keeps the in-memory list equal to what was written. After a
    // failed write, observers keep the previous list while the caller still gets the failure
    // result.
    if (result == EntryWriteResult.SUCCESS) publish(updated)
    return result
}

/**
 * Called at the end of initSecure, after the API key and personas are loaded. It stays null unless
 * something assigns it.
 */
internal var debugSeedHook: (() -> Unit)? = null // debug seam

/**
 * Shared JSON configuration, used here for the hidden-creator map and the persona list.
 */
private val json: Json = nokoJson

/**
 * App settings in a DataStore preferences file in the data folder, plus the secrets kept in
 * [SecureStorage] (API key) and the sealed list of personas and characters.
 *
 * Flows follow the file; the synchronous reads answer from the last snapshot loaded by
 * [initBasic] or written by a setter.
 */
object SettingsManager {
    // --- keys ---
    val ACTIVITY_DAYS = stringPreferencesKey("activity_days")
    /**
     * These strings are the names stored in the file. Renaming one leaves its saved value under
     * the old name, and readers then fall back to their defaults.
     */
    val AGE_BRACKET = stringPreferencesKey("age_bracket")
    val APP_LANGUAGE = stringPreferencesKey("app_language")
    val CHARACTER_PICKER_SORT = stringPreferencesKey("character_picker_sort")
    val HIDDEN_CREATORS = stringPreferencesKey("hidden_creators")
    val REPLY_LENGTH = stringPreferencesKey("reply_length")
    val SELECTED_MODEL_ID = stringPreferencesKey("selected_model_id")
    val SELECTED_MODEL_NAME = stringPreferencesKey("selected_model_name")
    val SELECTED_PRESET_ID = stringPreferencesKey("selected_preset_id")
    val SUGGESTION_SHOWN = stringPreferencesKey("suggestion_shown")
    val THEME_MODE = stringPreferencesKey("theme_mode")
    val SELECTED_MODEL_CONTEXT_LENGTH = intPreferencesKey("selected_model_context_length")
    val SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK = longPreferencesKey("selected_model_reserve_input_micros_per_mtok")
    val CE_MODE_ENABLED = booleanPreferencesKey("ce_mode_enabled")
    val CE_REASONING_ENABLED = booleanPreferencesKey("ce_reasoning_enabled")
    val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
    val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
    val REASONING_ENABLED = booleanPreferencesKey("reasoning_enabled")
    val SHOW_CHAT_WALLPAPERS = booleanPreferencesKey("show_chat_wallpapers")
    val UNDER_13_LOCKOUT = booleanPreferencesKey("under_13_lockout")
    val WALLPAPER_PROMPT_SHOWN = booleanPreferencesKey("wallpaper_prompt_shown")
    val WARN_SHORT_FIRST_MESSAGE = booleanPreferencesKey("warn_short_first_message")
    private val REDUCE_MOTION = booleanPreferencesKey("reduce_motion")
    private val HAPTICS_ENABLED = booleanPreferencesKey("haptics_enabled")
    private val AMOLED_MODE = booleanPreferencesKey("amoled_mode")
    private val SCREEN_SECURITY = booleanPreferencesKey("screen_security")
    private val HIDE_FROM_RECENTS = booleanPreferencesKey("hide_from_recents")
    private val INCOGNITO_KEYBOARD = booleanPreferencesKey("incognito_keyboard")
    private val CLEAR_CLIPBOARD = booleanPreferencesKey("clear_clipboard")
    private val BIOMETRIC_AUTH = booleanPreferencesKey("biometric_auth")
    private val SHOW_AVATARS = booleanPreferencesKey("show_avatars")
    private val SHOW_NAMES = booleanPreferencesKey("show_names")
    private val SHOW_FORMAT_CHIPS = booleanPreferencesKey("show_format_chips")
    private val REMEMBER_CHAT_PERSONA = booleanPreferencesKey("remember_chat_persona")
    private val POLKIT_TRIM_EMOJIS = booleanPreferencesKey("noko_polkit_trim_emojis")
    private val POLKIT_STRUCTURE_ACTIONS = booleanPreferencesKey("noko_polkit_structure_actions")
    private val POLKIT_STREAM_NOTIFICATIONS = booleanPreferencesKey("noko_polkit_stream_notifications")
    private val CHARACTER_HTML_STRIP = booleanPreferencesKey("character_html_strip")
    private val CHARACTER_FORMAT_NAME = booleanPreferencesKey("character_format_name")
    private val TOUR_CHAT_PENDING = booleanPreferencesKey("tour_chat_pending")
    private val TOUR_EXPLORE_PENDING = booleanPreferencesKey("tour_explore_pending")
    private val SELECTED_PERSONA_ID = stringPreferencesKey("selected_persona_id")
    private val SELECTED_CHARACTER_ID = stringPreferencesKey("selected_character_id")
    private val EDITORIAL_MODEL = stringPreferencesKey("editorial_model")
    private val UPDATE_DISMISSED_VERSION = stringPreferencesKey("update_dismissed_version")
    private val DBG_SERVER_CHOICE = stringPreferencesKey("dbg_server_choice")
    private val SEND_LONG_PRESS_ACTION = stringPreferencesKey("send_long_press_action")
    private val ACCOUNT_USERNAME = stringPreferencesKey("account_username")

    /**
     * SupervisorJob keeps one failed child, such as the file collector, from cancelling the scope.
     * The same scope is handed to DataStore, and its IO dispatcher runs the file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The flow properties below read data while the object initializes, so this DataStore is built
     * on first access to SettingsManager. A single object instance keeps one DataStore per file,
     * which DataStore requires.
     */
    private val dataStore: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.createWithPath(scope = scope) { AppPaths.settingsFile }
    }

    /**
     * Re-read on each access. The mapped flows are cold, so each collector subscribes to the
     * file-backed flow on its own.
     */
    private val data: Flow<Preferences> get() = dataStore.data

    // Last known snapshot, for the synchronous reads.
    private val snapshot = MutableStateFlow(emptyPreferences())

    /**
     * dataStore.edit returns the preferences as committed. Storing them here lets synchronous
     * getters see a write as soon as edit returns, without waiting for the collector. If the edit
     * throws, the snapshot stays unchanged and the exception reaches the caller.
     */
    private suspend fun edit(transform: (MutablePreferences) -> Unit) {
        snapshot.value = dataStore.edit { transform(it) }
    }

    /**
     * A missing key yields the default, and that default is never written back to the file.
     */
    private fun flag(key: Preferences.Key<Boolean>, default: Boolean): Flow<Boolean> =
        data.map { it[key] ?: default }

    private suspend fun setFlag(key: Preferences.Key<Boolean>, value: Boolean) = edit { it[key] = value }

    // --- lifecycle ---

    /** Loads the settings file; blank or retired model ids fall back to the default model. */
    suspend fun initBasic() {
        // This edit runs even when nothing changes, because its committed result is what first
        // fills the snapshot. For example, a stored "yume" is replaced. "org/model" is replaced
        // while CE Mode is off and kept while it is on.
        edit { prefs ->
            if (shouldCoerceModelId(prefs[SELECTED_MODEL_ID], prefs[CE_MODE_ENABLED] ?: false)) {
                selectDefaultModel(prefs)
            }
        }
        // Read from the snapshot filled just above. A stored name that matches no entry sets the
        // config to null, while an absent key leaves the config untouched.
        snapshot.value[DBG_SERVER_CHOICE]?.let { name ->
            NokoConfig.dbgServerChoice = DbgServerChoice.entries.firstOrNull { it.name == name }
        }
        // The collector is launched only once, so calling initBasic again refreshes the snapshot
        // without stacking more collectors.
        if (!following) {
            following = true
            // Runs for the life of the scope and copies every emitted file state into the
            // snapshot, including changes not made through edit.
            scope.launch { data.collect { snapshot.value = it } }
        }
    }

    /**
     * Volatile so every thread that calls initBasic sees the flag once it has been set.
     */
    @Volatile
    private var following = false

    /** Loads the secrets: the API key and the sealed personas list. */
    suspend fun initSecure() {
        // A missing key becomes an empty string, so apiKey is never null.
        _apiKey.value = SecureStorage.getString(KEY_API_KEY).orEmpty()
        // This read also sets or clears personasUnreadable, which decides whether later persona
        // writes are allowed.
        _personasFlow.value = readEncryptedPersonas()
        debugSeedHook?.invoke()
    }

    // --- appearance and privacy ---

    val themeMode: Flow<ThemeMode> = data.map { parseThemeMode(it[THEME_MODE]) }
    /**
     * Before initBasic the snapshot is empty, so this returns SYSTEM.
     */
    fun currentThemeMode(): ThemeMode = parseThemeMode(snapshot.value[THEME_MODE])
    suspend fun setThemeMode(mode: ThemeMode) = edit { applyThemeMode(it, mode) }
    /**
     * Matches on the enum entry name. A null, unknown or renamed value reads as SYSTEM.
     */
    private fun parseThemeMode(raw: String?) = ThemeMode.entries.firstOrNull { it.name == raw } ?: ThemeMode.SYSTEM

    val appLanguage: Flow<String> = data.map { it[APP_LANGUAGE] ?: APP_LANGUAGE_SYSTEM }
    /**
     * Like the other synchronous getters, this returns the default until the snapshot has been
     * loaded.
     */
    fun currentAppLanguage(): String = snapshot.value[APP_LANGUAGE] ?: APP_LANGUAGE_SYSTEM
    suspend fun setAppLanguage(tag: String) = edit { applyAppLanguage(it, tag) }

    val amoledMode: Flow<Boolean> = flag(AMOLED_MODE, false)
    /**
     * Reads the snapshot and returns false when the key is absent, the same default the amoledMode
     * flow uses.
     */
    fun isAmoled(): Boolean = snapshot.value[AMOLED_MODE] ?: false
    suspend fun setAmoledMode(enabled: Boolean) = setFlag(AMOLED_MODE, enabled)

    val dynamicColor: Flow<Boolean> = flag(DYNAMIC_COLOR, false)
    suspend fun setDynamicColor(enabled: Boolean) = edit { applyDynamicColor(it, enabled) }

    val reduceMotion: Flow<Boolean> = flag(REDUCE_MOTION, false)
    suspend fun setReduceMotion(enabled: Boolean) = setFlag(REDUCE_MOTION, enabled)

    val hapticsEnabled: Flow<Boolean> = flag(HAPTICS_ENABLED, true)
    suspend fun setHapticsEnabled(enabled: Boolean) = setFlag(HAPTICS_ENABLED, enabled)

    val screenSecurity: Flow<Boolean> = flag(SCREEN_SECURITY, false)
    suspend fun setScreenSecurity(enabled: Boolean) = setFlag(SCREEN_SECURITY, enabled)

    val hideFromRecents: Flow<Boolean> = flag(HIDE_FROM_RECENTS, false)
    suspend fun setHideFromRecents(enabled: Boolean) = setFlag(HIDE_FROM_RECENTS, enabled)

    val incognitoKeyboard: Flow<Boolean> = flag(INCOGNITO_KEYBOARD, false)
    suspend fun setIncognitoKeyboard(enabled: Boolean) = setFlag(INCOGNITO_KEYBOARD, enabled)

    val clearClipboard: Flow<Boolean> = flag(CLEAR_CLIPBOARD, false)
    suspend fun setClearClipboard(enabled: Boolean) = setFlag(CLEAR_CLIPBOARD, enabled)

    val biometricAuth: Flow<Boolean> = flag(BIOMETRIC_AUTH, false)
    suspend fun setBiometricAuth(enabled: Boolean) = setFlag(BIOMETRIC_AUTH, enabled)

    val showChatWallpapers: Flow<Boolean> = flag(SHOW_CHAT_WALLPAPERS, true)
    suspend fun setShowChatWallpapers(enabled: Boolean) = edit { applyShowChatWallpapers(it, enabled) }

    val wallpaperPromptShown: Flow<Boolean> = flag(WALLPAPER_PROMPT_SHOWN, false)
    suspend fun setWallpaperPromptShown() = edit { applyWallpaperPromptShown(it) }

    // --- chat preferences ---

    val showAvatars: Flow<Boolean> = flag(SHOW_AVATARS, true)
    suspend fun setShowAvatars(enabled: Boolean) = setFlag(SHOW_AVATARS, enabled)

    val showNames: Flow<Boolean> = flag(SHOW_NAMES, true)
    suspend fun setShowNames(enabled: Boolean) = setFlag(SHOW_NAMES, enabled)

    val showFormatChips: Flow<Boolean> = flag(SHOW_FORMAT_CHIPS, true)
    suspend fun setShowFormatChips(enabled: Boolean) = setFlag(SHOW_FORMAT_CHIPS, enabled)

    val warnShortFirstMessage: Flow<Boolean> = WarnShortFirstMessageFlow(data)
    suspend fun setWarnShortFirstMessage(enabled: Boolean) = setFlag(WARN_SHORT_FIRST_MESSAGE, enabled)

    val rememberChatPersona: Flow<Boolean> = flag(REMEMBER_CHAT_PERSONA, false)
    suspend fun setRememberChatPersona(enabled: Boolean) = setFlag(REMEMBER_CHAT_PERSONA, enabled)

    val nokoPolkitTrimEmojis: Flow<Boolean> = flag(POLKIT_TRIM_EMOJIS, false)
    suspend fun setNokoPolkitTrimEmojis(enabled: Boolean) = setFlag(POLKIT_TRIM_EMOJIS, enabled)

    val nokoPolkitStructureActions: Flow<Boolean> = flag(POLKIT_STRUCTURE_ACTIONS, false)
    suspend fun setNokoPolkitStructureActions(enabled: Boolean) = setFlag(POLKIT_STRUCTURE_ACTIONS, enabled)

    val nokoPolkitStreamNotifications: Flow<Boolean> = flag(POLKIT_STREAM_NOTIFICATIONS, true)
    suspend fun setNokoPolkitStreamNotifications(enabled: Boolean) = setFlag(POLKIT_STREAM_NOTIFICATIONS, enabled)

    /**
     * Stored by enum name. A missing or unrecognized name reads as NOTHING.
     */
    val sendLongPressAction: Flow<SendLongPressAction> = data.map { prefs ->
        SendLongPressAction.entries.firstOrNull { it.name == prefs[SEND_LONG_PRESS_ACTION] } ?: SendLongPressAction.NOTHING
    }
    suspend fun setSendLongPressAction(action: SendLongPressAction) = edit { it[SEND_LONG_PRESS_ACTION] = action.name }

    /**
     * An empty string stands for "no persona selected".
     */
    val selectedPersonaId: Flow<String> = data.map { it[SELECTED_PERSONA_ID] ?: "" }
    suspend fun setSelectedPersonaId(id: String) = edit { it[SELECTED_PERSONA_ID] = id }

    val selectedCharacterId: Flow<String?> = data.map { it[SELECTED_CHARACTER_ID] }
    /**
     * Passing null removes the key, so the flow emits null rather than a stored empty string.
     */
    suspend fun setSelectedCharacterId(id: String?) = edit {
        if (id == null) it.remove(SELECTED_CHARACTER_ID) else it[SELECTED_CHARACTER_ID] = id
    }

    val characterPickerSort: Flow<String> = CharacterPickerSortFlow(data)
    suspend fun setCharacterPickerSort(sort: String) = edit { it[CHARACTER_PICKER_SORT] = sort }

    // --- model, preset, reply ---

    val selectedModelId: Flow<String> = SelectedModelIdFlow(data)
    val selectedModelName: Flow<String> = SelectedModelNameFlow(data)
    val selectedModelContextLength: Flow<Int> = ContextLengthFlow(data)
    val reserveInputMicros: Flow<Long> = ReserveInputMicrosFlow(data)

    suspend fun setSelectedModel(
        id: String,
        name: String = id,
        maxContextLength: Int? = null,
        reserveInputMicrosPerMtok: Long? = null,
    ) = edit { applySelectedModel(it, id, name, maxContextLength, reserveInputMicrosPerMtok) }

    suspend fun setEditorialModel(id: String) = edit { it[EDITORIAL_MODEL] = id }

    val selectedPresetId: Flow<String> = PresetIdFlow(data)
    suspend fun setSelectedPresetId(id: String) = edit { it[SELECTED_PRESET_ID] = id }

    /** Picks the CE preset in CE mode, else the default; falls back to a preset that serves the model. */
    suspend fun alignPresetToModel(modelId: String, ceModeEnabled: Boolean) {
        val preferred = if (ceModeEnabled) PRESET_ID_CE else PRESET_ID_DEFAULT
        // Example: with CE Mode on and a model the CE preset does not serve, the first built-in
        // preset that serves the model wins. If no preset serves it, the preferred id is kept
        // anyway.
        val presetId = if (isModelSupportedByPreset(modelId, preferred)) preferred
        else builtInPresets().firstOrNull { isModelSupportedByPreset(modelId, it.id) }?.id ?: preferred
        // The chosen id is written through the normal setter, so it is persisted and reflected in
        // the snapshot.
        setSelectedPresetId(presetId)
    }

    val replyLength: Flow<String> = ReplyLengthFlow(data)
    suspend fun setReplyLength(length: String) = edit { it[REPLY_LENGTH] = length }

    val reasoningEnabled: Flow<Boolean> = ReasoningEnabledFlow(data)
    suspend fun setReasoningEnabled(enabled: Boolean) = edit { applyReasoningEnabled(it, enabled) }

    val ceModeEnabled: Flow<Boolean> = flag(CE_MODE_ENABLED, false)
    suspend fun setCeModeEnabled(enabled: Boolean) = edit { applyCeModeEnabled(it, enabled) }

    val ceReasoningEnabled: Flow<Boolean> = flag(CE_REASONING_ENABLED, false)
    suspend fun setCeReasoningEnabled(enabled: Boolean) = edit { applyCeReasoningEnabled(it, enabled) }

    private val _apiKey = MutableStateFlow("")
    /**
     * Held in memory only. It stays empty until initSecure or setApiKey runs.
     */
    val apiKey: Flow<String> = _apiKey

    /** Keeps the user's own provider key sealed in [SecureStorage]. */
    suspend fun setApiKey(key: String) {
        // Written to SecureStorage first. If that write throws, the in-memory value and its
        // observers keep the old key.
        SecureStorage.putString(KEY_API_KEY, key)
        _apiKey.value = key
    }

    // --- the open chat (kept in memory only) ---

    private val _midChatActive = MutableStateFlow(false)
    /**
     * Kept in memory only, so it starts as false on every process start.
     */
    val midChatActive: StateFlow<Boolean> = _midChatActive
    fun setMidChatActive(active: Boolean) { _midChatActive.value = active }

    /** Per-chat preset, reply length and reasoning of the open chat; null means the global value. */
    data class ActiveChatSnapshot(val presetId: String?, val replyLength: String?, val reasoning: Boolean?)

    /**
     * All fields null means the open chat uses the global preset, reply length and reasoning
     * settings.
     */
    private val _activeChatSnapshot = MutableStateFlow(ActiveChatSnapshot(null, null, null))
    val activeChatSnapshot: StateFlow<ActiveChatSnapshot> = _activeChatSnapshot
    /**
     * Replaces all three fields at once. Any field passed as null falls back to its global value.
     */
    fun setActiveChatSnapshot(presetId: String?, replyLength: String?, reasoning: Boolean?) {
        _activeChatSnapshot.value = ActiveChatSnapshot(presetId, replyLength, reasoning)
    }

    // --- age, onboarding, tours, updates ---

    val ageBracket: Flow<AgeBracket?> = data.map { prefs -> prefs[AGE_BRACKET]?.let { AgeBracket.fromWire(it) } }
    suspend fun setAgeBracket(bracket: AgeBracket?) = edit { applyAgeBracket(it, bracket) }

    val under13Lockout: Flow<Boolean> = flag(UNDER_13_LOCKOUT, false)
    suspend fun setUnder13Lockout(locked: Boolean) = edit { applyUnder13Lockout(it, locked) }

    val onboardingComplete: Flow<Boolean> = flag(ONBOARDING_COMPLETE, false)
    suspend fun setOnboardingComplete() = edit { markOnboardingComplete(it) }

    val tourChatPending: Flow<Boolean> = flag(TOUR_CHAT_PENDING, false)
    val tourExplorePending: Flow<Boolean> = flag(TOUR_EXPLORE_PENDING, false)
    /**
     * Both flags are set in one edit, so observers never see only one of the tours pending.
     */
    suspend fun setToursPending() = edit { it[TOUR_CHAT_PENDING] = true; it[TOUR_EXPLORE_PENDING] = true }
    /**
     * Removing the keys makes both flags read as their false default again.
     */
    suspend fun clearAllToursPending() = edit { it.remove(TOUR_CHAT_PENDING); it.remove(TOUR_EXPLORE_PENDING) }
    suspend fun clearTourChatPending() = edit { it.remove(TOUR_CHAT_PENDING) }
    suspend fun clearTourExplorePending() = edit { it.remove(TOUR_EXPLORE_PENDING) }

    /** "" when no version was dismissed. */
    val updateDismissedVersion: Flow<String?> = data.map { it[UPDATE_DISMISSED_VERSION] ?: "" }
    /**
     * Stored verbatim. The flow above reads an empty string when nothing is stored, so it never
     * actually emits null.
     */
    suspend fun setUpdateDismissedVersion(version: String) = edit { it[UPDATE_DISMISSED_VERSION] = version }

    val accountUsername: Flow<String> = data.map { it[ACCOUNT_USERNAME] ?: "" }

    /**
     * The setting is persisted first, then the running config is updated. On the next launch,
     * initBasic restores the config from the stored name.
     */
    suspend fun setDbgServerChoice(choice: DbgServerChoice) {
        edit { it[DBG_SERVER_CHOICE] = choice.name }
        NokoConfig.dbgServerChoice = choice
    }

    // --- character import policy ---

    fun isCharacterHtmlStripEnabled(): Boolean = snapshot.value[CHARACTER_HTML_STRIP] ?: true
    /**
     * The getter treats an absent key as true, so stripping stays on until it is explicitly set to
     * false.
     */
    suspend fun setCharacterPolicyHtmlStrip(enabled: Boolean) = setFlag(CHARACTER_HTML_STRIP, enabled)

    fun isCharacterFormatNameEnabled(): Boolean = snapshot.value[CHARACTER_FORMAT_NAME] ?: true
    suspend fun setCharacterPolicyFormatName(enabled: Boolean) = setFlag(CHARACTER_FORMAT_NAME, enabled)

    // --- explore: hidden creators ---

    private val hiddenCreatorsSerializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * Keyed by creator id, which unhideCreatorEdit removes by key. Null or malformed JSON decodes
     * to an empty map instead of throwing.
     */
    fun decodeHiddenCreators(raw: String?): Map<String, String> =
        raw?.let { runCatching { json.decodeFromString(hiddenCreatorsSerializer, it) }.getOrNull() } ?: emptyMap()

    /**
     * This is the inverse of decodeHiddenCreators and uses the same String-to-String map
     * serializer.
     */
    fun encodeHiddenCreators(map: Map<String, String>): String = json.encodeToString(hiddenCreatorsSerializer, map)

    val hiddenCreators: Flow<Map<String, String>> = data.map { decodeHiddenCreators(it[HIDDEN_CREATORS]) }
    /**
     * Qualified so the call names the package-level function, not this member of the same name.
     */
    suspend fun hideCreator(id: String, nickname: String) = edit { chat.noko.core.hideCreator(it, id, nickname) }
    /**
     * Removing the last id deletes the key entirely, so the flow goes back to the empty-map
     * default.
     */
    suspend fun unhideCreator(id: String) = edit { unhideCreatorEdit(id, it) }
    suspend fun clearHiddenCreators() = edit { chat.noko.core.clearHiddenCreators(it) }

    // --- home suggestions and activity ---

    /** "type:day,…" to type → epoch day; malformed parts are skipped. */
    fun decodeSuggestionShown(raw: String?): Map<String, Long> =
        raw.orEmpty().split(',').mapNotNull { part ->
            val type = part.substringBeforeLast(':', "")
            // substringBeforeLast lets a type contain ':'. For example, "a:b:5" maps "a:b" to 5.
            val day = part.substringAfterLast(':').toLongOrNull()
            // Example: "greet:19700,bad,x:y" gives only greet → 19700. "bad" has no ':' and so no
            // type, and "y" is not a number. An empty input gives an empty map, and for a repeated
            // type the last entry wins.
            if (type.isEmpty() || day == null) null else type to day
        }.toMap()

    val suggestionShown: Flow<Map<String, Long>> = data.map { decodeSuggestionShown(it[SUGGESTION_SHOWN]) }
    /**
     * Qualified, like hideCreator above, so it names the package-level function and not this
     * member.
     */
    suspend fun noteSuggestionShown(type: String, epochDay: Long) = edit { chat.noko.core.noteSuggestionShown(it, type, epochDay) }

    /** Local calendar days ("YYYY-MM-DD") with activity, oldest first; the last 30 are kept. */
    val activityDays: Flow<List<String>> = data.map { p -> p[ACTIVITY_DAYS]?.split(',')?.filter { it.isNotBlank() }.orEmpty() }

    /**
     * Also qualified, so the edit runs the package-level recordActivityDay rather than calling
     * this member again.
     */
    suspend fun recordActivityDay(day: String) = edit { chat.noko.core.recordActivityDay(it, day) }

    // --- personas and characters ---

    internal val _personasFlow = MutableStateFlow<List<PersonaEntry>>(emptyList())
    internal val personasMutex = Mutex()

    // Set when a sealed list exists but could not be read; writes are then refused so the
    // unreadable list is not replaced by a partial one.
    @Volatile
    private var personasUnreadable = false

    /**
     * A getter, so the path is rebuilt from AppPaths.files each time it is used.
     */
    private val personasFile get() = AppPaths.files / "$KEY_PERSONAS_JSON.sealed"
    private val personasSerializer = ListSerializer(PersonaEntry.serializer())

    val allEntries: Flow<List<PersonaEntry>> = _personasFlow
    /**
     * Entries are split by type, and an entry of any other type shows up only in allEntries.
     */
    val personas: Flow<List<PersonaEntry>> = _personasFlow.map { list -> list.filter { it.type == PersonaType.PERSONA } }
    val characters: Flow<List<PersonaEntry>> = _personasFlow.map { list -> list.filter { it.type == PersonaType.CHARACTER } }
    /**
     * Returns the current in-memory list, which is empty before initSecure or after a failed read.
     */
    fun getEntries(type: PersonaType): List<PersonaEntry> = _personasFlow.value.filter { it.type == type }

    /**
     * Qualified calls to the package-level functions, which share names with these members.
     */
    suspend fun saveEntry(entry: PersonaEntry): EntryWriteResult = chat.noko.core.saveEntry(entry)
    suspend fun deleteEntry(id: String): EntryWriteResult = chat.noko.core.deleteEntry(id)

    /** True when any persona or character names [fileName] as its avatar, wallpaper or gallery image. */
    fun isMediaReferenced(fileName: String): Boolean = _personasFlow.value.any { entry ->
        entry.avatarFileName == fileName || entry.wallpaperFileName == fileName ||
            entry.gallery.any { it.fileName == fileName }
    }

    /**
     * Writes through commitPersonasWriter and publishes to _personasFlow only when that write
     * returns SUCCESS.
     */
    internal fun commitPersonas(updated: List<PersonaEntry>): EntryWriteResult =
        publishPersonasAfterWrite(updated, ::commitPersonasWriter) { _personasFlow.value = it }

    internal fun writeEncryptedPersonas(entries: List<PersonaEntry>): EntryWriteResult {
        // Refused before any encoding, so an unreadable sealed file is never overwritten.
        if (personasUnreadable) return EntryWriteResult.INTEGRITY_REFUSED
        // Any exception while encoding, sealing or writing is reported as INTEGRITY_REFUSED rather
        // than thrown.
        return runCatching {
            val plain = json.encodeToString(personasSerializer, entries).encodeToByteArray()
            FileUtils.writeAtomically(personasFile, SecureStorage.seal(SEAL_LABEL_PERSONAS, plain))
        }.fold({ EntryWriteResult.SUCCESS }, { EntryWriteResult.INTEGRITY_REFUSED })
    }

    private fun readEncryptedPersonas(): List<PersonaEntry> {
        val fs = AppPaths.fileSystem
        // A missing file gives an empty list and leaves personasUnreadable as it was.
        if (!fs.exists(personasFile)) return emptyList()
        // A successful read clears the flag. A failed read sets it and returns an empty list, so
        // observers see no entries while writes stay refused.
        return runCatching {
            val sealed = fs.read(personasFile) { readByteArray() }
            json.decodeFromString(personasSerializer, SecureStorage.unseal(SEAL_LABEL_PERSONAS, sealed).decodeToString())
        }.onSuccess { personasUnreadable = false }
            .onFailure { personasUnreadable = true }
            .getOrDefault(emptyList())
    }
}
