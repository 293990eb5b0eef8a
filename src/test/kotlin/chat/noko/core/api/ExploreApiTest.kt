/*
 * Runs ExploreApi against StubBackend with a token from a dev login made when the test instance is
 * built. The tests page the catalogue by cursor, filter by tags and text, sort by likes, and fetch
 * card detail and related cards. They also cover likes, downloads, reports, submissions and
 * deletions. Failures come back as ExploreApiException carrying status, code and message.
 */
package chat.noko.core.api

import chat.noko.core.auth.AuthApi
import chat.noko.model.ExploreSort
import chat.noko.stubs.StubBackend
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ExploreApiTest {
    private val stub = StubBackend().start()
    private val api = ExploreApi(stub.baseUrl)
    private val token = runBlocking { AuthApi(stub.baseUrl).devLogin("explorer").tokens.access_token }

    /**
     * Closes the API's client before stopping the server.
     */
    @AfterTest fun stop() { api.close(); stub.stop() }

    @Test
    fun browsesTheCatalogue() = runBlocking {
        val first = api.list(token, ExploreSort.Recent, limit = 4)
        assertEquals(4, first.cards.size)
        // The second page starts at the first page's cursor, and an empty nextCursor means there
        // are no more pages.
        val rest = api.list(token, ExploreSort.Recent, cursor = first.nextCursor, limit = 4)
        assertEquals("", rest.nextCursor)
        // No card appears on both pages.
        assertTrue((first.cards + rest.cards).map { it.id }.toSet().size == first.cards.size + rest.cards.size)
        assertEquals(listOf("Old Tomas"), api.list(token, tags = listOf("fantasy", "mentor", "")).cards.map { it.name })
        // Text search matches regardless of case.
        assertEquals("Inspector Vale", api.list(token, query = "RAINING").cards.single().name)
        val popular = api.list(token, ExploreSort.Popular).cards.map { it.likes }
        // The Popular order is by likes, from most to fewest.
        assertEquals(popular.sortedDescending(), popular)
        assertTrue(api.tags(token).categories.flatMap { it.tags }.any { it.id == "cozy" && it.label == "Cozy" })
    }

    @Test
    fun cardDetailRelatedLikesDownloadAndReport() = runBlocking {
        val card = api.get(token, "c_pip")
        assertEquals("Pip", card.name)
        assertTrue(api.related(token, card.id, limit = 2).all { r -> r.tags.any { it in card.tags } && r.id != card.id })
        api.like(token, card.id)
        // Liking twice counts once, so the count rises by exactly 1.
        api.like(token, card.id)
        assertEquals(setOf(card.id), api.likedIds(token))
        assertEquals(card.likes + 1, api.get(token, card.id).likes)
        api.unlike(token, card.id)
        assertEquals(emptySet(), api.likedIds(token))
        // The download returns the updated card, with its count raised by 1.
        val downloaded = api.download(token, card.id)
        assertEquals(card.downloads + 1, downloaded.downloads)
        assertTrue(api.fetchAvatarBytes(downloaded.avatar.thumb).isNotEmpty())
        api.report(token, card.id, "spam")
        val missing = assertFailsWith<ExploreApiException> { api.get(token, "c_nobody") }
        assertEquals(404, missing.status)
        assertEquals("Not found", missing.message)
    }

    @Test
    fun submitsListsAndDeletesOwnCharacters() = runBlocking {
        val meta = SubmitMeta(
            name = "Wren", tagline = "A cartographer", tags = listOf("fantasy"),
            gallery = listOf(SubmitGalleryImage("map", listOf("map"), "when maps come up")),
        )
        // The avatar bytes and their MIME type come after the metadata. The avatar thumbnail
        // served back afterwards equals those bytes.
        val submitted = api.submit(token, meta, byteArrayOf(1, 2, 3), "image/png", byteArrayOf(4), listOf(byteArrayOf(5)))
        val mine = api.myCharacters(token).single()
        assertEquals(submitted.id, mine.id)
        // A new submission is listed as pending.
        assertEquals(MINE_STATUS_PENDING, mine.status)
        assertTrue(api.fetchAvatarBytes(mine.avatar.thumb).contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals("when maps come up", api.get(token, mine.id).gallery.single().whenToUse)
        api.deleteCharacter(token, mine.id)
        assertEquals(emptyList(), api.myCharacters(token))
        // Deleting a card this account did not submit fails with 403 and the code "forbidden".
        val other = assertFailsWith<ExploreApiException> { api.deleteCharacter(token, "c_pip") }
        assertEquals(403, other.status)
        assertEquals("forbidden", other.code)
    }

    @Test
    fun expiredSignInIsReportedAsSuch() = runBlocking {
        // An unknown token gives 401 with the sign-in-expired message.
        val e = assertFailsWith<ExploreApiException> { api.tags("stale") }
        assertEquals(401, e.status)
        assertEquals("Sign-in expired", e.message)
    }
}
