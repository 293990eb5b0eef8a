package chat.noko.core.api

import chat.noko.model.nokoJson
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.http.content.PartData
import kotlinx.serialization.json.Json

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
    // Part names are indexed from 0, so each byte array must line up with the meta entry at the
    // same index; a count mismatch throws IllegalArgumentException before any part is built.
    require(galleryBytes.size == meta.gallery.size) {
        "gallery bytes (${galleryBytes.size}) must align with meta.gallery (${meta.gallery.size})"
    }
    val metaJson = json.encodeToString(SubmitMeta.serializer(), meta)
    // Any MIME type other than PNG or WebP gets ".jpg", so "image/gif" would be named "master.jpg"
    // while its Content-Type still says "image/gif".
    val ext = when (imageMime) {
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        else -> ".jpg"
    }
    return formData {
        // The meta goes in as text with an explicit JSON content type rather than as a file part.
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
