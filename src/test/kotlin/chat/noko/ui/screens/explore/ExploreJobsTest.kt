/*
 * Exercises the explore helpers directly against a StubBackend, without composing screens: paging
 * and filtering, liking with rollback, adopting a card, hiding a creator, reporting and
 * publishing. Each test gets a fresh backend and ExploreApi from the field initialisers and signs
 * in as "explorer" before it runs. Afterwards it signs out, clears the server property and closes
 * the client before stopping the backend. The helpers write into Compose MutableState holders and
 * a SnackbarHostState, so the tests read those holders back instead of the UI.
 */
package chat.noko.ui.screens.explore

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import chat.noko.core.AvatarStorage
import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.explore.ExplorePager
import chat.noko.model.ExploreSort
import chat.noko.model.ORIGIN_EXPLORE
import chat.noko.model.PersonaType
import chat.noko.stubs.StubBackend
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.MediaDraftPhase
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ExploreJobsTest {
    /**
     * Started in the initialiser, so baseUrl is known when api is built on the next line.
     */
    private val stub = StubBackend().start()
    private val api = ExploreApi(stub.baseUrl)

    /**
     * The trailing Unit makes the hook return Unit whatever devLogin returns.
     */
    @BeforeTest fun signIn() = runBlocking {
        System.setProperty("noko.api.server", stub.baseUrl)
        AuthManager.init()
        AuthManager.devLogin("explorer")
        Unit
    }

    @AfterTest fun stop() {
        runBlocking { AuthManager.signOut() }
        System.clearProperty("noko.api.server")
        // Closes the client before the backend it talks to goes away.
        api.close()
        stub.stop()
    }

    /**
     * Gives each helper that needs one a new media draft in the editing phase.
     */
    private fun media() = CharacterMediaDraft(CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING))

    @Test
    fun pagerBrowsesEveryPageThenSearchAndTagsNarrowIt() = runBlocking {
        val pager = ExplorePager(api)
        pager.loadNext()
        val firstPage = pager.cards.size
        // Loads until endReached, so every page is in cards; the set comparison below then proves
        // no card id repeats across pages.
        while (!pager.endReached) pager.loadNext()
        assertTrue(pager.cards.size >= firstPage)
        assertEquals(pager.cards.size, pager.cards.map { it.id }.toSet().size)
        // The same filter keeps what is loaded; a new one starts over.
        assertFalse(pager.setFilter(ExploreSort.Recent, emptySet(), " "))
        // A new filter drops the loaded cards, so a single loadNext yields only the matches.
        pager.setFilter(ExploreSort.Recent, setOf("mentor", "fantasy"), "")
        pager.loadNext()
        assertEquals(listOf("Old Tomas"), pager.cards.map { it.name })
        pager.setFilter(ExploreSort.Recent, emptySet(), "raining")
        pager.loadNext()
        assertEquals(listOf("Inspector Vale"), pager.cards.map { it.name })
    }

    @Test
    fun likeIsKeptWhenTheServerTakesItAndRolledBackWhenNot() = runBlocking {
        val state = ExploreListState(api)
        state.likedIds = setOf("c_pip")
        toggleLike(true, state, "c_pip")
        assertEquals(true, state.likeServerState["c_pip"])
        // Asks the server itself, not the local state, whether the like was stored.
        assertTrue("c_pip" in api.likedIds(AuthManager.ensureFreshAccess()!!))
        // The server does not take the like on "c_gone", so toggleLike rolls it back and leaves
        // only "c_pip".
        state.likedIds = setOf("c_pip", "c_gone")
        toggleLike(true, state, "c_gone")
        assertEquals(setOf("c_pip"), state.likedIds)
    }

    @Test
    fun adoptingACardSavesItAsACharacterWithItsAvatar() = runBlocking {
        // Initialised first because addToPersonas saves the adopted character through
        // SettingsManager.
        SettingsManager.initSecure()
        val token = AuthManager.ensureFreshAccess()!!
        // Download count before adoption; adopting must raise it by exactly one.
        val before = api.get(token, "c_juno").downloads
        val result = addToPersonas(api, token, api.get(token, "c_juno"), media())
        assertFalse(result.cleanupFailed)
        val saved = SettingsManager.getEntries(PersonaType.CHARACTER).single { it.id == "c_juno" }
        assertEquals("Juno", saved.name)
        assertEquals(ORIGIN_EXPLORE, saved.origin)
        // The entry must name an avatar file that local storage can read back.
        assertNotNull(AvatarStorage.readBytes(saved.avatarFileName!!))
        assertEquals(before + 1, api.get(token, "c_juno").downloads)
    }

    @Test
    fun hidingTheCreatorStoresItAndLeavesTheCard() = runBlocking {
        SettingsManager.initBasic()
        val card = api.get(AuthManager.ensureFreshAccess()!!, "c_pip")
        var left = false
        // The helper is given this test's coroutine scope, so the loop below waits for it to call
        // the leave callback.
        hideCreatorAndBack(card, this, mutableStateOf(false), media(), { left = true }, "err", mutableStateOf(null), mutableStateOf(null))
        while (!left) delay(10)
        // hiddenCreators maps the creator id to the nickname shown for it.
        assertEquals(card.creatorNickname, SettingsManager.hiddenCreators.first()[card.creatorId])
        // Cleared so the hidden creator does not carry over into other tests.
        SettingsManager.clearHiddenCreators()
    }

    @Test
    fun reportIsSentAndTheSheetCloses() = runBlocking {
        val host = SnackbarHostState()
        val text = mutableStateOf("  spam  ")
        val sending = mutableStateOf(true)
        val open = mutableStateOf(true)
        // Launched separately because showing the snackbar suspends until it is dismissed. The
        // loop waits for the message, and dismissing it lets the job finish.
        val job = launch { reportCard(host, "sign in", api, "c_pip", "sent", text, sending, open) }
        while (host.currentSnackbarData == null) delay(10)
        assertEquals("sent", host.currentSnackbarData!!.visuals.message)
        host.currentSnackbarData!!.dismiss()
        job.join()
        // The padded report text must be emptied once it is sent.
        assertEquals("", text.value)
        // Both the sheet-open and sending flags must end false.
        assertFalse(open.value || sending.value)
    }

    @Test
    fun publishingSendsTheFrozenDraftAndLandsInMyCharacters() = runBlocking {
        val phase = mutableStateOf(SubmitPhase.PUBLISHING)
        val error = mutableStateOf("")
        val frozen = ExploreSubmissionSnapshot(
            localCopyRequested = false, localCopyId = "local-1",
            draft = CharacterDraftSnapshot(name = "Wren", tagline = "Lighthouse keeper", greeting = "Hi."),
            tags = listOf("cozy"), galleryIds = emptyList(),
        )
        // The phase starts at PUBLISHING and, on success, must end at REMOTE_SUCCEEDED with the
        // error left empty.
        exploreSubmit(frozen, byteArrayOf(1, 2, 3), null, "sign in", api, media(), phase, mutableStateOf(true), error, mutableStateOf(frozen))
        assertEquals("", error.value)
        assertEquals(SubmitPhase.REMOTE_SUCCEEDED, phase.value)
        // The server must now list "Wren" among the signed-in user's characters.
        assertTrue(api.myCharacters(AuthManager.ensureFreshAccess()!!).any { it.name == "Wren" })
    }
}
