/*
 * Sends requests to the community Explore endpoints and turns failed responses into exceptions
 * carrying a user-facing message. Every endpoint method goes through request, which joins the
 * trimmed base with a path, sets the method, adds a Bearer header when a token is given and then
 * runs the caller's own configuration. The response then passes through checked, which reads the
 * body and throws through throwForStatus for any non-2xx status. Submissions are assembled by the
 * top-level multipart builders before being sent. The companion keeps one shared client and
 * rebuilds it, closing the old one, whenever the configured server URL changes.
 */
package chat.noko.core.api

import androidx.compose.runtime.internal.StabilityInferred
import chat.noko.core.platform.NokoConfig
import chat.noko.model.ExploreCard
import chat.noko.model.ExploreCardSummary
import chat.noko.model.ExploreListPage
import chat.noko.model.ExploreSort
import chat.noko.model.ExploreTaxonomy
import chat.noko.model.nokoJson
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Every top-level multipart builder here encodes the submission meta with this same configured
 * instance.
 */
private val json: Json = nokoJson

/** Known `status` values for a user's own gallery submissions. */
const val MINE_STATUS_PENDING = "pending"
const val MINE_STATUS_APPROVED = "approved"
const val MINE_STATUS_REJECTED = "rejected"

/** Form-part name for gallery image at [index] (0-based). */
public fun galleryPartName(index: Int): String = "gallery$index"

/** Filename for gallery image at [index]. */
public fun galleryFileName(index: Int): String = "gallery$index.jpg"

/**
 * Multipart parts for a submission: the meta as a JSON-typed `card`
 * part, the master image with its MIME type, an optional wallpaper and
 * one part per gallery image.
 */
public fun buildSubmitFormData(
    meta: SubmitMeta,
    imageBytes: ByteArray,
    imageMime: String,
    wallpaperBytes: ByteArray?,
    galleryBytes: List<ByteArray>,
): List<PartData> {
    // Gallery parts are named only by position (gallery0, gallery1, …), so the counts must match.
    // For example, two meta entries with three byte arrays throws IllegalArgumentException before
    // anything is encoded.
    require(galleryBytes.size == meta.gallery.size) {
        "gallery bytes (${galleryBytes.size}) must align with meta.gallery (${meta.gallery.size})"
    }
    val metaJson = json.encodeToString(SubmitMeta.serializer(), meta)
    // Only the filename extension is derived here. For example, "image/gif" falls to the else
    // branch and gives master.jpg, while the part's Content-Type header still carries "image/gif"
    // unchanged.
    val ext = when (imageMime) {
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        else -> ".jpg"
    }
    return formData {
        // The meta goes as a plain text part with an explicit JSON content type rather than as a
        // file.
        append("card", metaJson, headersOf(HttpHeaders.ContentType, "application/json"))
        append("image", imageBytes, Headers.build {
            append(HttpHeaders.ContentType, imageMime)
            append(HttpHeaders.ContentDisposition, "filename=\"master$ext\"")
        })
        // Wallpaper is always sent as JPEG.
        wallpaperBytes?.let {
            append("wallpaper", it, Headers.build {
                append(HttpHeaders.ContentType, "image/jpeg")
                append(HttpHeaders.ContentDisposition, "filename=\"wallpaper.jpg\"")
            })
        }
        // Gallery images are always sent as JPEG.
        galleryBytes.forEachIndexed { i, bytes ->
            append(galleryPartName(i), bytes, Headers.build {
                append(HttpHeaders.ContentType, "image/jpeg")
                append(HttpHeaders.ContentDisposition, "filename=\"${galleryFileName(i)}\"")
            })
        }
    }
}

/** Wrap [buildSubmitFormData]'s parts into a [MultiPartFormDataContent] body. */
public fun buildSubmitMultipart(
    meta: SubmitMeta,
    imageBytes: ByteArray,
    imageMime: String,
    wallpaperBytes: ByteArray?,
    galleryBytes: List<ByteArray>,
): MultiPartFormDataContent = MultiPartFormDataContent(
    buildSubmitFormData(
        meta = meta,
        imageBytes = imageBytes,
        imageMime = imageMime,
        wallpaperBytes = wallpaperBytes,
        galleryBytes = galleryBytes,
    ),
)

/**
 * Client for the community Explore API at the configured api-server. [request] attaches the
 * Bearer token.
 */
@StabilityInferred(parameters = 0)
class ExploreApi(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')
    // Certificate-pinned client for the api-server.
    private val client = createPinnedHttpClient(base) { installNokoServerDefaults() }

    private suspend fun request(
        method: HttpMethod,
        path: String,
        token: String? = null,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        // The full URL is plain string concatenation, so ids and other path segments are inserted
        // as given.
        val res = client.request("$base$path") {
            this.method = method
            // The header is added only when a token is passed. fetchAvatarBytes skips this method
            // entirely and sends no token.
            token?.let { header("Authorization", "Bearer $it") }
            // The caller's block runs after the method and header are set, so it can add query
            // parameters or a body, or replace either of them.
            configure()
        }
        // No response reaches body decoding until its status has been checked.
        return checked(res)
    }

    private suspend fun checked(resp: HttpResponse): HttpResponse {
        // The body is read as text only on failure, to pull a server message for the exception.
        if (!resp.status.isSuccess()) throwForStatus(resp.status, resp.bodyAsText())
        return resp
    }

    // ---- Discover ---------------------------------------------------------------------

    suspend fun list(
        accessToken: String,
        sort: ExploreSort = ExploreSort.Recent,
        tags: List<String> = emptyList(),
        query: String = "",
        cursor: String? = null,
        limit: Int = 24,
    ): ExploreListPage =
        request(HttpMethod.Get, "/v1/explore/characters", accessToken) {
            // Query parameters are only added when they carry a value. For example, tags
            // ["a","","b"] with a blank query and no cursor send sort, tag=a, tag=b and limit=24.
            parameter("sort", sort.wire)
            tags.filter { it.isNotBlank() }.forEach { parameter("tag", it) }
            if (query.isNotBlank()) parameter("q", query)
            // A null or blank cursor is left out, so the first page is requested.
            if (!cursor.isNullOrBlank()) parameter("cursor", cursor)
            parameter("limit", limit)
        }.body()

    suspend fun tags(accessToken: String): ExploreTaxonomy =
        request(HttpMethod.Get, "/v1/explore/tags", accessToken).body()

    suspend fun like(accessToken: String, id: String) { request(HttpMethod.Put, "/v1/explore/$id/like", accessToken) }
    suspend fun unlike(accessToken: String, id: String) { request(HttpMethod.Delete, "/v1/explore/$id/like", accessToken) }
    // Turning the list into a set collapses any duplicate ids.
    suspend fun likedIds(accessToken: String): Set<String> =
        request(HttpMethod.Get, "/v1/explore/likes", accessToken).body<LikedIdsResponse>().ids.toSet()

    // ---- Card detail ------------------------------------------------------------------

    suspend fun get(accessToken: String, id: String): ExploreCard =
        request(HttpMethod.Get, "/v1/explore/characters/$id", accessToken).body()

    // The server's wrapper object is unwrapped, so callers get just the list of cards.
    suspend fun related(accessToken: String, id: String, limit: Int = 10): List<ExploreCardSummary> =
        request(HttpMethod.Get, "/v1/explore/characters/$id/related", accessToken) {
            parameter("limit", limit)
        }.body<RelatedResponse>().cards

    /** Fetch card art bytes with a plain GET, without the Bearer token. */
    suspend fun fetchAvatarBytes(url: String): ByteArray = checked(client.get(url)).body<ByteArray>()

    /** Fetch the card through the download endpoint. */
    suspend fun download(accessToken: String, id: String): ExploreCard =
        request(HttpMethod.Post, "/v1/explore/$id/download", accessToken).body()

    // ---- Submission -------------------------------------------------------------------

    suspend fun submit(
        accessToken: String,
        meta: SubmitMeta,
        imageBytes: ByteArray,
        imageMime: String,
        wallpaperBytes: ByteArray? = null,
        galleryBytes: List<ByteArray> = emptyList(),
    ): SubmitResponse = request(HttpMethod.Post, "/v1/explore/submit", accessToken) {
        // Building the body here means a gallery count mismatch throws inside the request block,
        // before anything is sent.
        val mp = buildSubmitMultipart(meta, imageBytes, imageMime, wallpaperBytes, galleryBytes)
        setBody(mp)
    }.body()

    suspend fun report(accessToken: String, id: String, reason: String) {
        request(HttpMethod.Post, "/v1/explore/$id/report", accessToken) {
            // Send the report as JSON.
            contentType(ContentType.Application.Json)
            setBody(ReportRequest(reason))
        }
    }

    // The server's wrapper object is unwrapped, so callers get just the list of the user's own
    // cards.
    suspend fun myCharacters(accessToken: String): List<MineCard> =
        request(HttpMethod.Get, "/v1/explore/mine", accessToken).body<MineListResponse>().cards

    suspend fun deleteCharacter(accessToken: String, id: String) {
        request(HttpMethod.Delete, "/v1/explore/$id", accessToken)
    }

    fun close() = client.close()

    // Because this returns Nothing, checked never returns a failed response.
    private fun throwForStatus(status: HttpStatusCode, body: String): Nothing {
        val error = parseWireError(body)
        val detail = error?.message
        // 401, 404 and 5xx always use fixed text and ignore any server message. 429, 400, 403 and
        // other codes prefer the server's message. For example, a 418 whose body yields no message
        // becomes "Request failed (418)".
        val msg = when (status.value) {
            401 -> "Sign-in expired"
            404 -> "Not found"
            429 -> detail ?: "Slow down \u2014 try again in a moment"
            in 500..599 -> "Server is having issues, try again later"
            400 -> detail ?: "Invalid request"
            403 -> detail ?: "Not allowed"
            else -> detail ?: "Request failed (${status.value})"
        }
        // The HTTP status and any wire error code travel with the message, so callers can branch
        // on them; the code is null when the body yields no error.
        throw ExploreApiException(msg, status.value, error?.code)
    }

    companion object {
        /**
         * sharedBase records the URL the current shared instance was built with.
         */
        private var sharedInstance: ExploreApi? = null
        private var sharedBase: String? = null

        /** The shared Explore API, rebuilt when the configured server URL changes. */
        fun shared(): ExploreApi {
            val base = NokoConfig.apiServerBase
            val existing = sharedInstance
            return if (existing != null && sharedBase == base) {
                existing
            } else {
                // For example, when the setting changes from A to B, A's client is closed and a
                // new instance for B is built and stored.
                existing?.close()
                sharedBase = base
                ExploreApi(base).also { sharedInstance = it }
            }
        }
    }
}
