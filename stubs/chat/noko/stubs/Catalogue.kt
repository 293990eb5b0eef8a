// Stands in for the app's backend: the explore catalogue (list with sort, search, tags and paging;
// tag taxonomy; card detail and related cards; likes; downloads; reports; multipart submissions
// and the user's own submissions). Everything is kept in memory.
package chat.noko.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class Card(val id: String, val creatorId: String, val meta: JsonObject, val createdAt: String) {
    @Volatile var status = "approved"
    @Volatile var rejectionReason = ""
    var downloads = 0L
    var likes = 0L
    var avatarKey: String? = null
    var wallpaperKey: String? = null
    val galleryKeys = mutableListOf<String>()
    val name get() = meta.s("name") ?: ""
    val tags: List<String> get() = (meta["tags"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.content } ?: emptyList()
}

private val TAXONOMY = listOf(
    Triple("genre", "Genre", listOf("fantasy" to "Fantasy", "scifi" to "Sci-fi", "romance" to "Romance", "mystery" to "Mystery", "slice-of-life" to "Slice of life")),
    Triple("tone", "Tone", listOf("cozy" to "Cozy", "dark" to "Dark", "funny" to "Funny", "wholesome" to "Wholesome")),
    Triple("role", "Role", listOf("mentor" to "Mentor", "rival" to "Rival", "companion" to "Companion", "villain" to "Villain")),
)

internal class Catalogue(private val stub: StubBackend) {
    private val cards = ConcurrentHashMap<String, Card>()
    private val likes = ConcurrentHashMap<String, MutableSet<String>>()
    /** (card id, reason) */
    val reports: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        seed("Captain Mirela", "A starship captain who never lost a crew member", listOf("scifi", "mentor", "wholesome"), 0x3366cc)
        seed("Old Tomas", "Keeps a bookshop where the books rearrange themselves", listOf("fantasy", "cozy", "mentor"), 0x996633)
        seed("Inspector Vale", "Solves murders in a city that never stops raining", listOf("mystery", "dark"), 0x444455)
        seed("Pip", "A sarcastic familiar bound to a very bad wizard", listOf("fantasy", "funny", "companion"), 0x66aa44)
        seed("Lady Corvane", "Rules the northern marches and wants your allegiance", listOf("fantasy", "dark", "villain"), 0x552244)
        seed("Juno", "Your new roommate, who bakes at three in the morning", listOf("slice-of-life", "cozy", "companion"), 0xdd8844)
    }

    private fun seed(name: String, tagline: String, tags: List<String>, rgb: Int) {
        val id = "c_" + name.lowercase().filter { it.isLetter() }
        val meta = buildJsonObject {
            put("name", name); put("tagline", tagline)
            put("description", "$name. $tagline.")
            put("personality", "Speaks plainly and remembers what you tell them.")
            put("scenario", "You meet $name for the first time.")
            put("greeting", "Hello. I'm $name.")
            put("tags", jsonStrings(tags))
        }
        val c = Card(id, "u_noko", meta, Instant.parse("2026-01-01T00:00:00Z").plusSeconds(cards.size * 86_400L).toString())
        c.likes = (cards.size * 7L) % 11; c.downloads = (cards.size * 13L) % 17
        c.avatarKey = store("avatars", "image/png", png(rgb))
        cards[id] = c
    }

    private fun png(rgb: Int): ByteArray {
        val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun store(dir: String, type: String, bytes: ByteArray): String {
        val key = "$dir/${stub.token(9)}"
        stub.files[key] = type to bytes
        return key
    }

    private fun url(key: String?) = key?.let { "${stub.baseUrl}/files/$it" } ?: ""

    /** Test-only: the moderation decision on a pending submission. */
    fun review(id: String, approve: Boolean, reason: String = "") {
        val c = cards[id] ?: return
        c.status = if (approve) "approved" else "rejected"
        c.rejectionReason = if (approve) "" else reason
    }

    fun dropCreator(accountId: String) {
        cards.values.removeIf { it.creatorId == accountId }
        likes.remove(accountId)
    }

    private fun avatarJson(c: Card) = buildJsonObject { put("thumb", url(c.avatarKey)); put("full", url(c.avatarKey)) }

    private fun summary(c: Card) = buildJsonObject {
        put("id", c.id); put("creator_id", c.creatorId); put("name", c.name)
        put("tagline", c.meta.s("tagline") ?: ""); put("greeting", c.meta.s("greeting") ?: "")
        put("tags", jsonStrings(c.tags)); put("avatar", avatarJson(c))
        put("downloads", c.downloads); put("likes", c.likes); put("created_at", c.createdAt)
    }

    private fun full(c: Card, creatorNickname: String) = buildJsonObject {
        c.meta.forEach { (k, v) -> if (k != "gallery") put(k, v) }
        put("id", c.id); put("creator_id", c.creatorId); put("creator_nickname", creatorNickname)
        put("gallery", buildJsonArray {
            (c.meta["gallery"] as? JsonArray)?.forEachIndexed { i, g ->
                add(JsonObject(g.jsonObject + ("url" to kotlinx.serialization.json.JsonPrimitive(url(c.galleryKeys.getOrNull(i))))))
            }
        })
        put("avatar", avatarJson(c)); put("wallpaper", url(c.wallpaperKey))
        put("downloads", c.downloads); put("likes", c.likes); put("created_at", c.createdAt)
    }

    private fun visible(id: String, accountId: String): Card {
        val c = cards[id] ?: throw StubError(404, "not_found", "No such character")
        if (c.status != "approved" && c.creatorId != accountId) throw StubError(404, "not_found", "No such character")
        return c
    }

    fun handle(r: StubRequest) {
        val (_, a) = stub.accounts.authed(r)
        val p = r.path.removePrefix("/v1/explore")
        val parts = p.trim('/').split('/')
        val ex = r.ex
        when {
            r.method == "GET" && p == "/characters" -> {
                val sort = r.q("sort") ?: "recent"
                if (sort !in setOf("recent", "popular", "top")) throw StubError(400, "bad_request", "Unknown sort: $sort")
                val tags = r.query["tag"].orEmpty().filter { it.isNotBlank() }
                val q = r.q("q")?.trim()?.lowercase().orEmpty()
                val limit = (r.q("limit")?.toIntOrNull() ?: 24).coerceIn(1, 100)
                val offset = r.q("cursor")?.toIntOrNull() ?: 0
                val all = cards.values.filter { it.status == "approved" }
                    .filter { c -> tags.all { it in c.tags } }
                    .filter { c -> q.isEmpty() || listOf(c.name, c.meta.s("tagline") ?: "", c.tags.joinToString(" ")).any { q in it.lowercase() } }
                    .let { l ->
                        when (sort) {
                            "popular" -> l.sortedWith(compareByDescending<Card> { it.likes }.thenByDescending { it.downloads })
                            "top" -> l.sortedWith(compareByDescending<Card> { it.downloads }.thenByDescending { it.likes })
                            else -> l.sortedByDescending { it.createdAt }
                        }
                    }
                val page = all.drop(offset).take(limit)
                stub.sendJson(ex, 200, buildJsonObject {
                    put("cards", buildJsonArray { page.forEach { add(summary(it)) } })
                    put("next_cursor", if (offset + limit < all.size) (offset + limit).toString() else "")
                })
            }
            r.method == "GET" && p == "/tags" -> stub.sendJson(ex, 200, buildJsonObject {
                put("categories", buildJsonArray {
                    TAXONOMY.forEach { (id, title, tags) ->
                        add(buildJsonObject {
                            put("id", id); put("title", title)
                            put("tags", buildJsonArray { tags.forEach { (t, l) -> add(buildJsonObject { put("id", t); put("label", l) }) } })
                        })
                    }
                })
            })
            r.method == "GET" && p == "/likes" -> stub.sendJson(ex, 200, buildJsonObject {
                put("ids", jsonStrings(likes[a.id].orEmpty().toList().sorted()))
            })
            r.method == "GET" && p == "/mine" -> stub.sendJson(ex, 200, buildJsonObject {
                put("cards", buildJsonArray {
                    cards.values.filter { it.creatorId == a.id }.sortedByDescending { it.createdAt }.forEach { c ->
                        add(buildJsonObject {
                            put("id", c.id); put("name", c.name); put("status", c.status)
                            put("rejection_reason", c.rejectionReason); put("avatar", avatarJson(c))
                        })
                    }
                })
            })
            r.method == "POST" && p == "/submit" -> stub.sendJson(ex, 200, submit(r, a))
            r.method == "GET" && parts.size == 2 && parts[0] == "characters" ->
                stub.sendJson(ex, 200, full(visible(parts[1], a.id), nicknameOf(parts[1])))
            r.method == "GET" && parts.size == 3 && parts[0] == "characters" && parts[2] == "related" -> {
                val c = visible(parts[1], a.id)
                val limit = (r.q("limit")?.toIntOrNull() ?: 10).coerceIn(1, 50)
                val related = cards.values.filter { it.id != c.id && it.status == "approved" }
                    .map { it to it.tags.count { t -> t in c.tags } }.filter { it.second > 0 }
                    .sortedWith(compareByDescending<Pair<Card, Int>> { it.second }.thenByDescending { it.first.likes })
                    .take(limit).map { it.first }
                stub.sendJson(ex, 200, buildJsonObject { put("cards", buildJsonArray { related.forEach { add(summary(it)) } }) })
            }
            parts.size == 2 && parts[1] == "like" && (r.method == "PUT" || r.method == "DELETE") -> {
                val c = visible(parts[0], a.id)
                val mine = likes.getOrPut(a.id) { ConcurrentHashMap.newKeySet() }
                synchronized(c) {
                    if (r.method == "PUT") { if (mine.add(c.id)) c.likes++ } else if (mine.remove(c.id)) c.likes--
                }
                stub.ok(ex)
            }
            r.method == "POST" && parts.size == 2 && parts[1] == "download" -> {
                val c = visible(parts[0], a.id)
                synchronized(c) { c.downloads++ }
                stub.sendJson(ex, 200, full(c, nicknameOf(c.id)))
            }
            r.method == "POST" && parts.size == 2 && parts[1] == "report" -> {
                val c = visible(parts[0], a.id)
                val reason = r.json().s("reason") ?: ""
                if (reason.isBlank()) throw StubError(400, "bad_request", "A reason is required")
                reports += c.id to reason
                stub.ok(ex)
            }
            r.method == "DELETE" && parts.size == 1 -> {
                val c = cards[parts[0]] ?: throw StubError(404, "not_found", "No such character")
                if (c.creatorId != a.id) throw StubError(403, "forbidden", "Only the creator can delete this character")
                cards.remove(c.id)
                (listOfNotNull(c.avatarKey, c.wallpaperKey) + c.galleryKeys).forEach { stub.files.remove(it) }
                stub.ok(ex)
            }
            else -> throw StubError(404, "not_found", "No route for ${r.method} ${r.path}")
        }
    }

    private fun nicknameOf(cardId: String): String {
        val c = cards[cardId] ?: return ""
        return if (c.creatorId == "u_noko") "Noko" else stub.accounts.nicknameOf(c.creatorId)
    }

    private fun submit(r: StubRequest, a: Account): JsonObject {
        val parts = multipart(r)
        val cardPart = parts["card"] ?: throw StubError(400, "bad_request", "Missing part: card")
        val meta = runCatching { Json.parseToJsonElement(cardPart.second.decodeToString()).jsonObject }
            .getOrElse { throw StubError(400, "bad_request", "The card part is not JSON") }
        if ((meta.s("name") ?: "").isBlank()) throw StubError(400, "bad_request", "A name is required")
        val image = parts["image"] ?: throw StubError(400, "bad_request", "Missing part: image")
        val gallery = (meta["gallery"] as? JsonArray)?.jsonArray ?: JsonArray(emptyList())
        val galleryParts = gallery.indices.map { parts["gallery$it"] ?: throw StubError(400, "bad_request", "Missing part: gallery$it") }
        val c = Card("c_" + stub.token(9), a.id, meta, stub.now())
        c.status = "pending"
        c.avatarKey = store("avatars", image.first, image.second)
        parts["wallpaper"]?.let { c.wallpaperKey = store("wallpapers", it.first, it.second) }
        galleryParts.forEach { c.galleryKeys += store("gallery", it.first, it.second) }
        cards[c.id] = c
        return buildJsonObject { put("id", c.id); put("status", c.status) }
    }

    /** Parts of a multipart/form-data body by name: (content type, bytes). */
    private fun multipart(r: StubRequest): Map<String, Pair<String, ByteArray>> {
        val boundary = r.contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
            ?.removePrefix("boundary=")?.trim('"') ?: throw StubError(400, "bad_request", "Not a multipart body")
        val body = r.body
        val delim = "--$boundary".toByteArray()
        val out = LinkedHashMap<String, Pair<String, ByteArray>>()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            var start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            start += 2 // CRLF after the delimiter
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0) break
            val headers = String(body, start, headerEnd - start).split("\r\n")
            val next = indexOf(body, delim, headerEnd + 4)
            if (next < 0) break
            val content = body.copyOfRange(headerEnd + 4, next - 2)
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            val name = Regex("(?<![a-z])name=(\"([^\"]*)\"|([^;\\s]+))").find(disposition)?.groupValues?.let { it[2].ifEmpty { it[3] } }
            val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim() ?: "text/plain"
            if (name != null) out[name] = type to content
            pos = next
        }
        return out
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
