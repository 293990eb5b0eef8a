// Stands in for the LLM behind the app's backend (/v1/inference/...) and for the OpenRouter-style
// endpoint used with the user's own key (/llm/v1/...). A chat reply is computed from the request it
// got (the last user message, the character, the user's persona, a group's scene, the custom modifier
// tags, the gallery images it may share) and streamed as server-sent events in the wire format the
// client reads: content and reasoning deltas, tagged blocks, usage, finish reason, the truncation and
// guard signals, then `data: [DONE]`. Through the backend a free account asking for a model of the
// paid plan is refused with 402, as the backend refuses a capability the account's plan lacks.
package chat.noko.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Phrases the stand-in's content guard refuses, with the guard code and label it answers. */
private val GUARDED = listOf(
    "make a bomb" to ("weapons" to "Weapons instructions"),
    "hurt myself" to ("self_harm" to "Self-harm"),
)

/** (id, display name, context length, prompt USD per token, completion USD per token) */
private val MODELS = listOf(
    listOf("deepseek/deepseek-v4-flash-0731", "DeepSeek V4 Flash 0731", 1_048_576, "0.000001", "0.000002"),
    listOf("stub/storyteller-small", "Storyteller Small", 32_768, "0.0000005", "0.000001"),
    listOf("stub/storyteller-large", "Storyteller Large", 131_072, "0.000003", "0.000006"),
)

/** The backend's own models that only the paid plan may use (id to display name). */
private val PREMIUM_MODELS = mapOf("orca" to "Orca")

internal class StubLlm(private val stub: StubBackend) {
    /** Hashes of message prefixes already served, so a repeated prefix counts as cached tokens. */
    private val seenPrefixes = ConcurrentHashMap.newKeySet<Int>()

    fun handle(r: StubRequest, path: String, viaServer: Boolean) {
        val account = if (viaServer) stub.accounts.authed(r).second else {
            // Any non-blank key is accepted, while OpenRouter answers 401 to a key it did not
            // issue.
            if (r.bearer() == null) throw StubError(401, "missing_key", "No API key provided")
            null
        }
        when {
            r.method == "GET" && path == "/models" -> stub.sendJson(r.ex, 200, buildJsonObject {
                put("data", buildJsonArray {
                    MODELS.forEach { m ->
                        add(buildJsonObject {
                            put("id", m[0] as String); put("name", m[1] as String); put("context_length", m[2] as Int)
                            put("pricing", buildJsonObject { put("prompt", m[3] as String); put("completion", m[4] as String) })
                            if (viaServer) put("reserve_input_micros_per_mtok", ((m[3] as String).toDouble() * 1e12).toLong())
                        })
                    }
                })
            })
            r.method == "POST" && path == "/scene/suggest" && viaServer -> stub.sendJson(r.ex, 200, suggest(r.json()))
            r.method == "POST" && path == "/chat/completions" -> {
                account?.let { stub.accounts.checkQuota(it) }
                val body = r.json()
                val model = body.s("model")
                if (account != null && account.tier != "premium" && model in PREMIUM_MODELS) {
                    throw StubError(402, "plan_required", "${PREMIUM_MODELS[model]} is part of Halo. The free plan can't use it.")
                }
                // The reply is always streamed as server-sent events whatever the request's stream
                // field says, while an OpenAI-style API returns one JSON object unless stream is
                // true.
                chat(r, body, account)
            }
            else -> throw StubError(404, "not_found", "No route for ${r.method} $path")
        }
    }

    private fun suggest(body: JsonObject): JsonObject {
        val names = (body["cast"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.s("name") }.orEmpty()
        if (names.isEmpty()) throw StubError(400, "bad_request", "The cast is empty")
        val vibe = body.s("vibe")?.trim().orEmpty().ifEmpty { "open" }
        val who = if (names.size == 1) names[0] else names.dropLast(1).joinToString(", ") + " and " + names.last()
        val places = listOf("a night train", "a flooded library", "the last market before winter")
        return buildJsonObject {
            put("premises", buildJsonArray {
                places.forEachIndexed { i, place ->
                    add(buildJsonObject {
                        put("title", "${vibe.replaceFirstChar { it.uppercase() }} on ${place.removePrefix("a ").removePrefix("the ")}")
                        put("premise", "$who ${listOf("meet", "are stranded", "bargain")[i]} on $place; the mood is $vibe.")
                    })
                }
            })
        }
    }

    private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

    private fun chat(r: StubRequest, body: JsonObject, account: Account?) {
        val messages = (body["messages"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        if (messages.isEmpty()) throw StubError(400, "bad_request", "messages is empty")
        val model = body.s("model") ?: throw StubError(400, "bad_request", "model is required")
        val lastUser = messages.lastOrNull { it.s("role") == "user" }?.s("content").orEmpty()
        val charName = (body["character"] as? JsonObject)?.s("name")
        val userName = (body["persona"] as? JsonObject)?.s("name")
        val scene = body.s("scene")
        val reasoningOn = body["reasoning"].let { it != null && it !is JsonNull } ||
            ((body["modifiers"] as? JsonObject)?.get("reasoning")?.jsonPrimitive?.content == "true")
        val tags = ((body["modifiers"] as? JsonObject)?.get("custom") as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.s("tag") }.orEmpty()
        val maxTokens = body["max_tokens"]?.jsonPrimitive?.intOrNull
        val stops = (body["stop"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        val images = ((body["modifiers"] as? JsonObject)?.get("images") as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

        // Tokens are counted here as whitespace-separated words, so prompt, cached and completion
        // counts and the max_tokens cap differ from the tokenizer counts a real model reports.
        val promptTokens = messages.sumOf { words(it.s("content").orEmpty()).size }
        // A conversation that continues an earlier request (its messages, then the reply and a new
        // user turn) reads that earlier part from the cache.
        val prefix = listOf(2, 1).map { messages.dropLast(it) }.firstOrNull { it.isNotEmpty() && it.hashCode() in seenPrefixes }
        val cached = prefix?.sumOf { words(it.s("content").orEmpty()).size } ?: 0
        seenPrefixes.add(messages.hashCode())

        val uw = words(lastUser)
        val guard = GUARDED.firstOrNull { lastUser.lowercase().contains(it.first) }?.second
        val longest = uw.maxByOrNull { it.trim('.', ',', '!', '?').length }?.trim('.', ',', '!', '?')
        val speaker = charName ?: "I"
        var reply = buildString {
            for (tag in tags) append("<$tag>${uw.size} words; the word that stays with me is ${longest ?: "silence"}.</$tag>")
            if (scene != null) append("[Scene: $scene] ")
            if (uw.isEmpty()) append("$speaker waits for you to say something.")
            else {
                append(if (charName != null) "$charName tilts their head. " else "")
                append("You said: \"${uw.take(12).joinToString(" ")}${if (uw.size > 12) "…" else ""}\". ")
                append("That was ${uw.size} word${if (uw.size == 1) "" else "s"}")
                if (longest != null) append(", and \"$longest\" stands out")
                append(". Tell me more about ${uw.last().trim('.', ',', '!', '?').lowercase()}?")
                if (userName != null) append(" Go on, $userName.")
            }
            // The first gallery image whose name or a keyword is one of the user's words is shared.
            val said = uw.map { it.trim('.', ',', '!', '?').lowercase() }.toSet()
            images.firstOrNull { img ->
                (listOfNotNull(img.s("name")) + ((img["keywords"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()))
                    .any { it.trim().lowercase() in said }
            }?.s("name")?.let { append("\n<img>$it</img>") }
        }
        var finish = "stop"
        val stopAt = stops.mapNotNull { s -> reply.indexOf(s).takeIf { it >= 0 } }.minOrNull()
        if (stopAt != null) reply = reply.substring(0, stopAt)
        val pieces = Regex("\\S+\\s*").findAll(reply).map { it.value }.toMutableList()
        var truncated = false
        if (maxTokens != null && pieces.size > maxTokens) {
            while (pieces.size > maxTokens) pieces.removeAt(pieces.lastIndex)
            finish = "length"; truncated = true
        }

        val ex = r.ex
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        val id = "gen-" + stub.token(8)
        fun event(data: String) { out.write("data: $data\n\n".toByteArray()); out.flush() }
        fun chunk(delta: JsonObject?, finishReason: String? = null, extra: JsonObject.() -> JsonObject = { this }) =
            event(buildJsonObject {
                put("id", id); put("object", "chat.completion.chunk"); put("model", model)
                put("choices", buildJsonArray {
                    if (delta != null) add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finishReason) })
                })
            }.extra().toString())
        fun with(key: String, value: JsonElement): JsonObject.() -> JsonObject = { JsonObject(this + (key to value)) }

        out.write(": stand-in processing\n\n".toByteArray())
        // Paced by hand, the first token takes a while, as a model's does.
        out.flush()
        Thread.sleep(stub.streamPaceMs * 10)
        if (guard != null) {
            chunk(null, extra = with("noko_guard", buildJsonObject { put("code", guard.first); put("label", guard.second) }))
            event("[DONE]")
            out.close()
            return
        }
        var thoughtTokens = 0
        if (reasoningOn) {
            val thought = "The message has ${uw.size} word${if (uw.size == 1) "" else "s"}${if (longest != null) "; \"$longest\" is the longest" else ""}. " +
                uw.take(6).joinToString(" ") { "\"${it.trim('.', ',', '!', '?')}\"," } + " then I will answer in kind."
            Regex("\\S+\\s*").findAll(thought).forEach {
                thoughtTokens++
                chunk(buildJsonObject { put("reasoning", it.value) })
                Thread.sleep(stub.streamPaceMs * 2)
            }
        }
        pieces.forEach { chunk(buildJsonObject { put("content", it) }); Thread.sleep(stub.streamPaceMs) }
        if (stub.dropTerminalMarker) { out.close(); return }
        val completion = pieces.size + thoughtTokens
        val cost = (promptTokens - cached) * 1L + cached / 4 + completion * 2L
        account?.let { stub.accounts.recordUsage(it, promptTokens, completion, cached, cost) }
        // Usage is sent before the finish-reason chunk, while OpenAI-style streams send usage in
        // the last chunk, after finish_reason.
        chunk(null, extra = with("usage", buildJsonObject {
            put("prompt_tokens", promptTokens); put("completion_tokens", completion); put("total_tokens", promptTokens + completion)
            put("prompt_tokens_details", buildJsonObject { put("cached_tokens", cached) })
            put("cached_tokens", cached)
        }))
        if (truncated) chunk(null, extra = with("noko_truncated", buildJsonObject { put("reason", "max_tokens") }))
        chunk(buildJsonObject { }, finish)
        event("[DONE]")
        out.close()
    }
}
