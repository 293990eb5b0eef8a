/*
 * Tests the on-disk stores through their shared objects: SettingsManager preferences and sealed
 * entry lists, AvatarStorage media files, and ChatStorage chats, folders and recents. Assertions
 * read both the in-memory flows and the files themselves, through PreferencesSerializer and
 * readSealedList, so a value kept only in memory fails. The pure helpers for model-id coercion,
 * activity days, suggestion history and hidden creators run against a bare MutablePreferences with
 * no disk. The SettingsManager calls come after initBasic or initSecure, so each test that uses
 * them calls one first.
 */
package chat.noko.core

import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.mutablePreferencesOf
import chat.noko.core.platform.AppPaths
import chat.noko.model.CharacterImage
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.buffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LocalStoresTest {
    /**
     * This is the same file system the stores write to, so exists() checks see their real files.
     */
    private val fs = AppPaths.fileSystem

    @Test
    fun settingsWrittenAreOnDiskForTheNextStart() = runBlocking {
        // Initialises the basic settings store before any setter runs.
        SettingsManager.initBasic()
        SettingsManager.setThemeMode(ThemeMode.DARK)
        SettingsManager.setAppLanguage("ru")
        SettingsManager.setReplyLength("long")
        SettingsManager.setSelectedModel("deepseek/x", "X", 4096, 7L)
        SettingsManager.setAgeBracket(AgeBracket.Teen)

        // What the next start reads is what the file holds.
        val onDisk = fs.source(AppPaths.settingsFile).buffer().use { PreferencesSerializer.readFrom(it) }
        assertEquals("DARK", onDisk[SettingsManager.THEME_MODE])
        assertEquals("ru", onDisk[SettingsManager.APP_LANGUAGE])
        assertEquals("deepseek/x", onDisk[SettingsManager.SELECTED_MODEL_ID])
        // The context length is stored as the Int 4096; the trailing 7L is not read back here.
        assertEquals(4096, onDisk[SettingsManager.SELECTED_MODEL_CONTEXT_LENGTH])
        assertEquals(ThemeMode.DARK, SettingsManager.currentThemeMode())
        assertEquals("long", SettingsManager.replyLength.first())
        assertEquals(AgeBracket.Teen, SettingsManager.ageBracket.first())

        // A new model without a context length drops the old one; the same model keeps it.
        SettingsManager.setSelectedModel("deepseek/x", "X", null, null)
        assertEquals(4096, SettingsManager.selectedModelContextLength.first())
        SettingsManager.setSelectedModel("selkie")
        assertEquals(0, SettingsManager.selectedModelContextLength.first())
    }

    @Test
    fun settingRulesAndCodecs() {
        // Of these four cases, only an id with a slash and the flag set to true is left uncoerced.
        assertTrue(shouldCoerceModelId(null, false))
        assertTrue(shouldCoerceModelId("yume", true))
        assertTrue(shouldCoerceModelId("a/b", false))
        assertFalse(shouldCoerceModelId("a/b", true))

        val prefs = mutablePreferencesOf()
        (1..35).forEach { recordActivityDay(prefs, "2026-01-%02d".format(it)) }
        assertEquals(30, prefs[SettingsManager.ACTIVITY_DAYS]!!.split(',').size)
        (1..9L).forEach { noteSuggestionShown(prefs, "t$it", it) }
        assertEquals((2..9L).associateBy { "t$it" }, SettingsManager.decodeSuggestionShown(prefs[SettingsManager.SUGGESTION_SHOWN]))

        // Hiding and then unhiding the only creator removes the key entirely rather than leaving
        // an empty record.
        hideCreator(prefs, "c1", "Ann")
        unhideCreatorEdit("c1", prefs)
        assertNull(prefs[SettingsManager.HIDDEN_CREATORS])
        // Malformed input decodes to an empty map instead of throwing.
        assertEquals(emptyMap(), SettingsManager.decodeHiddenCreators("not json"))
    }

    /**
     * Builds a minimal entry whose name is derived from its id, with an optional avatar file name.
     */
    private fun entry(id: String, type: PersonaType, avatar: String? = null) =
        PersonaEntry(id = id, type = type, name = "N-$id", avatarFileName = avatar)

    @Test
    fun personasAndCharactersAreSavedListedEditedAndDeletedWithTheirMedia() = runBlocking {
        // Loads the sealed entry lists that saveEntry and getEntries work on.
        SettingsManager.initSecure()
        // Writes the media bytes and returns handles whose fileName is what entries refer to.
        val avatar = AvatarStorage.stageAvatar(byteArrayOf(1, 2, 3), "ch1")
        val shared = AvatarStorage.stageGallery(byteArrayOf(4), "img1")
        val character = entry("ch1", PersonaType.CHARACTER, avatar.fileName)
            .copy(gallery = listOf(CharacterImage(id = "img1", fileName = shared.fileName, name = "pic")))
        assertEquals(EntryWriteResult.SUCCESS, SettingsManager.saveEntry(character))
        assertEquals(EntryWriteResult.SUCCESS, SettingsManager.saveEntry(entry("p1", PersonaType.PERSONA)))
        // Another entry uses the same gallery file, so deleting ch1 must keep it.
        SettingsManager.saveEntry(entry("ch2", PersonaType.CHARACTER).copy(gallery = character.gallery))
        // Saving under an existing id replaces that entry.
        SettingsManager.saveEntry(character.copy(name = "Edited"))
        assertEquals(listOf("p1"), SettingsManager.getEntries(PersonaType.PERSONA).map { it.id }.filter { it == "p1" })
        assertEquals("Edited", SettingsManager.characters.first().single { it.id == "ch1" }.name)

        // A restart reads the sealed list back.
        SettingsManager._personasFlow.value = emptyList()
        SettingsManager.initSecure()
        assertEquals("Edited", SettingsManager.getEntries(PersonaType.CHARACTER).single { it.id == "ch1" }.name)

        ChatStorage.saveChat("chat-ch1", listOf(ChatMessage(role = ChatMessage.Role.USER, content = "hi")),
            ChatSessionMeta(id = "chat-ch1", characterId = "ch1", characterName = "Edited", updatedAt = 1))
        // The transaction takes the entry and four steps as function references: delete the
        // metadata, clean up media, delete the character's chats, and check whether a file is
        // still referenced elsewhere.
        val result = deleteCharacterTransaction(
            SettingsManager.getEntries(PersonaType.CHARACTER).single { it.id == "ch1" },
            SettingsManager::deleteEntry,
            AvatarStorage::cleanupBorrowed,
            ChatStorage::deleteChatsForCharacter,
            SettingsManager::isMediaReferenced,
        )
        assertEquals(CharacterDeletionResult(metadataDeleted = true, cleanupFailed = false), result)
        // The avatar used only by ch1 is removed, while the gallery file ch2 also lists stays.
        assertFalse(fs.exists(AvatarStorage.getPath(avatar.fileName)))
        assertTrue(fs.exists(AvatarStorage.getPath(shared.fileName)))
        assertTrue(ChatStorage.recentChats.value.none { it.id == "chat-ch1" })
        assertTrue(SettingsManager.getEntries(PersonaType.CHARACTER).none { it.id == "ch1" })

        // Replacing an avatar drops the old file unless an entry still uses it.
        val first = AvatarStorage.saveBytes(byteArrayOf(1), "p9")
        val second = AvatarStorage.saveBytes(byteArrayOf(2), "p9")
        assertFalse(fs.exists(AvatarStorage.getPath(first)))
        // Once entry p9 points at the second file, the next replacement leaves that file in place.
        SettingsManager.saveEntry(entry("p9", PersonaType.PERSONA, second))
        AvatarStorage.saveBytes(byteArrayOf(3), "p9")
        assertTrue(fs.exists(AvatarStorage.getPath(second)))
    }

    @Test
    fun chatsAreSavedListedFiledPinnedReopenedAndDeleted() = runBlocking {
        val id = "chat-a"
        val messages = listOf(
            ChatMessage(role = ChatMessage.Role.ASSISTANT, content = "Hello", isGreeting = true),
            ChatMessage(role = ChatMessage.Role.USER, content = "Hi there", senderName = "Me"),
        )
        val meta = ChatSessionMeta(id = id, characterId = "c", characterName = "C", lastMessagePreview = "Me: Hi there", updatedAt = 5)
        ChatStorage.saveChat(id, messages, meta)
        assertEquals(meta, ChatStorage.recentChats.value.single { it.id == id })

        // The padded name is stored trimmed, as "Work".
        val folder = ChatStorage.createFolder(" Work ")
        ChatStorage.setChatsFolder(setOf(id), folder.id)
        ChatStorage.togglePin(id)
        // A later save keeps the folder and the pin.
        ChatStorage.saveChat(id, messages, meta.copy(updatedAt = 6))
        val listed = ChatStorage.recentChats.value.single { it.id == id }
        assertEquals(folder.id to true, listed.folderId to listed.pinned)
        assertEquals("Work", ChatStorage.folders.value.single { it.id == folder.id }.name)

        assertEquals(messages, ChatStorage.loadChat(id))
        // The recents file on disk holds the same metadata as the in-memory list, folder and pin
        // included.
        assertEquals(listed, ChatStorage.readSealedList(AppPaths.chats / "recents.sealed", ChatSessionMeta.serializer())!!.single { it.id == id })

        // Deleting a folder clears folderId on its chats instead of deleting them.
        ChatStorage.deleteFolder(folder.id)
        assertNull(ChatStorage.recentChats.value.single { it.id == id }.folderId)
        ChatStorage.deleteChats(setOf(id))
        assertTrue(ChatStorage.recentChats.value.none { it.id == id })
        assertFalse(fs.exists(ChatStorage.chatFile(id)))
        assertNull(ChatStorage.loadChat(id))
    }

    @Test
    fun recentsKeepPinnedChatsWhenCapped() {
        // 205 chats where only the last, m204, is pinned.
        val list = (0 until 205).map { ChatSessionMeta(id = "m$it", characterId = "c", characterName = "C", pinned = it == 204) }
        // Capping keeps 200 entries, and the pinned m204 survives even though a plain cut of the
        // first 200 would drop it.
        val capped = ChatStorage.capRecents(list)
        assertEquals(200, capped.size)
        assertNotNull(capped.singleOrNull { it.id == "m204" })
    }
}
