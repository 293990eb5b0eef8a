package chat.noko.ui.util

import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import kotlin.math.ln

// Straight quotes plus typographic: “curly” and «French» and 「Japanese」.
private val quotedSpeech = Regex("\"([^\"]+)\"|\u201C([^\u201D]+)\u201D|\u00AB([^\u00BB]+)\u00BB|\u300C([^\u300D]+)\u300D")

// Characters that can open a quoted utterance.
private val quoteOpeners = charArrayOf('"', '\u201C', '\u00AB', '\u300C')

private const val DAY_MS = 86_400_000L

/** The stored preview text without its "Sender: " prefix. */
fun previewLine(meta: ChatSessionMeta): String =
    meta.lastMessagePreview.substringAfter(": ", meta.lastMessagePreview).trim()

/**
 * Surfaces only the quoted speech of a line of prose interleaved with dialogue; returns the
 * line unchanged when it contains no speech.
 */
fun spokenLine(line: String): String {
    val quotes = quotedSpeech.findAll(line).toList()
    // Exactly one alternation group matches, and the others are empty strings, so the first
    // non-blank group is that utterance's text.
    val parts = quotes.mapNotNull { it.groupValues.drop(1).firstOrNull { g -> g.isNotBlank() }?.trim() }.toMutableList()
    // An utterance opened with one quote style and closed with another is missed by the regex.
    // Salvage everything after the first opening quote past the last matched quote.
    val tail = line.substring(quotes.lastOrNull()?.range?.last?.plus(1) ?: 0)
    // This search starts past the last full match, so an opener inside an already matched quote is
    // never salvaged twice.
    val openIdx = tail.indexOfFirst { it in quoteOpeners }
    if (openIdx >= 0) tail.substring(openIdx + 1).trim().takeIf { it.isNotBlank() }?.let { parts += it }
    // With no quoted speech at all, the original line comes back untouched rather than an empty
    // string.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" ") ?: line
}

/**
 * The sender-prefixed, emphasis-stripped line for a session row.
 */
fun chatRowPreview(meta: ChatSessionMeta): String {
    // The empty default means a preview without ": " has no sender, and the row shows only the
    // text.
    val sender = meta.lastMessagePreview.substringBefore(": ", "")
    val text = spokenLine(stripEmphasisMarkers(previewLine(meta)))
    return if (sender.isEmpty()) text else "$sender: $text"
}

fun characterSpokeLast(meta: ChatSessionMeta): Boolean =
    meta.lastMessagePreview.startsWith("${meta.characterName}:")

fun moodOf(line: String): StoryMood = when {
    line.endsWith("?") || line.endsWith("\uFF1F") -> StoryMood.QUESTION
    line.endsWith("\u2026") || line.endsWith("...") || line.endsWith("\u2014") -> StoryMood.CLIFFHANGER
    else -> StoryMood.DEEP
}

/**
 * Freshness multiplier: suppress a suggestion type that was the headline yesterday or today,
 * so the card doesn't repeat itself day to day (negative-signal freshness). Per-type, so one
 * day's nudge never mutes a different, more relevant one for [todayEpochDay].
 */
private fun freshness(todayEpochDay: Long, lastShownDay: Map<String, Long>, type: String): Double {
    val last = lastShownDay[type] ?: Long.MIN_VALUE
    // Long.MIN_VALUE for a type never shown makes this difference overflow to a negative value for
    // ordinary epoch days, which falls through to 1.0. Any other gap of two or more days also
    // gives 1.0.
    return when (todayEpochDay - last) {
        0L -> 0.1   // already the headline today — let it rest
        1L -> 0.6
        else -> 1.0
    }
}

/**
 * Pure candidate generation + scoring + freshness over the current signals. [now] and
 * [todayEpochDay] are passed in rather than read from the clock.
 *
 * [lastShownDay] maps each suggestion type to the epoch day it was last shown; the caller owns it.
 *
 * Returns null when there are no chats.
 */
fun pickHomeSuggestion(
    chats: List<ChatSessionMeta>,
    characters: List<PersonaEntry>,
    personaCount: Int,
    selectedPersonaBlank: Boolean,
    streakDays: Int,
    activeToday: Boolean,
    lastShownDay: Map<String, Long>,
    todayEpochDay: Long,
    now: Long,
    salt: Int,
): HomeSuggestion? {
    // With no chats, no candidate is built, even though the gallery and streak signals would still
    // apply.
    if (chats.isEmpty()) return null
    val cands = mutableListOf<Pair<Double, HomeSuggestion>>()

    // Story call — a real moment to pick back up: the first unread session, else the deepest
    // story that's gone quiet.
    val unreadContact = chats.firstOrNull { it.hasUnread }
    val storyWorthy = chats
        .filter { it.messageCount >= 20 && (now - it.updatedAt) >= 3 * 24L * 60 * 60 * 1000L }
        .maxByOrNull { it.messageCount }
    (unreadContact ?: storyWorthy)?.let { c ->
        val line = spokenLine(previewLine(c))
        // Mood is read only when the character had the last word. A line the user wrote is always
        // DEEP, whatever its punctuation.
        val mood = if (characterSpokeLast(c)) moodOf(line) else StoryMood.DEEP
        val base = if (unreadContact != null) 90.0 else 65.0
        cands += Pair(
            base * freshness(todayEpochDay, lastShownDay, "story"),
            HomeSuggestion.StoryCall(c, mood, line, unreadContact != null),
        )
    }

    // Streak save: mid/long streak silently dying, or a celebrated milestone while it's alive.
    if (streakDays >= 3 && !activeToday) {
        // The bonus is capped at 10 days, so a dying streak scores between 73 and 80 before
        // freshness.
        cands += Pair(
            (70.0 + minOf(streakDays, 10)) * freshness(todayEpochDay, lastShownDay, "streak"),
            HomeSuggestion.StreakSave(streakDays, isMilestone = false),
        )
    } else if (activeToday && (streakDays == 7 || streakDays == 30)) {
        cands += Pair(
            60.0 * freshness(todayEpochDay, lastShownDay, "streak"),
            HomeSuggestion.StreakSave(streakDays, isMilestone = true),
        )
    }

    // Rut breaker: recent sessions all with the same character; suggest the most-chatted other one.
    val recent = chats.take(8)
    val dominant = recent.firstOrNull()?.characterId
    // Five or more recent sessions are needed before one character counts as dominant. The chats
    // list is taken in its given order, and the first entry names the dominant character.
    if (characters.size >= 2 && recent.size >= 5 && dominant != null && recent.all { it.characterId == dominant }) {
        characters.filter { it.id != dominant }
            .maxByOrNull { c -> chats.filter { it.characterId == c.id }.sumOf { it.messageCount } }
            ?.let { fresh ->
                val name = recent.first().characterName
                cands += Pair(
                    55.0 * freshness(todayEpochDay, lastShownDay, "rut"),
                    HomeSuggestion.RutBreaker(name, fresh),
                )
            }
    }

    // Explore nudges: a near-empty gallery, or a gallery that has gone stale.
    if (characters.size <= 1) {
        cands += Pair(
            60.0 * freshness(todayEpochDay, lastShownDay, "explore"),
            HomeSuggestion.ExploreNudge(hasFav = true),
        )
    } else {
        // Stale: nothing added in 30+ days — newest by created-at.
        val newestCreated = characters.maxOf { it.createdAt }
        // 30 days in milliseconds matches the units of createdAt and now. maxOf is safe here
        // because this branch has at least two characters.
        if (now - newestCreated >= 30L * 24 * 60 * 60 * 1000) {
            cands += Pair(
                45.0 * freshness(todayEpochDay, lastShownDay, "explore"),
                HomeSuggestion.ExploreNudge(hasFav = false),
            )
        }
    }

    // Persona nudge (only once the user has real usage to personalize with).
    if (personaCount <= 1 && chats.size >= 5) {
        // This first branch takes priority, so a user with few personas never sees the
        // blank-persona nudge, even when one is selected.
        cands += Pair(
            50.0 * freshness(todayEpochDay, lastShownDay, "persona"),
            HomeSuggestion.PersonaNudge(hasNamed = false),
        )
    } else if (selectedPersonaBlank && chats.size >= 3) {
        cands += Pair(
            50.0 * freshness(todayEpochDay, lastShownDay, "persona"),
            HomeSuggestion.PersonaNudge(hasNamed = true),
        )
    }

    // Absence affinity — someone with history who's gone quiet; lowest base score of all.
    characters.maxByOrNull { c ->
        val own = chats.filter { it.characterId == c.id }
        // The +2 keeps the log positive, so a character with zero messages still scores ln 2 times
        // (days + 1). For example, 10 messages and 5 quiet days give 6 × ln 12 ≈ 14.9.
        val total = own.sumOf { it.messageCount }
        val lastAt = own.maxOfOrNull { it.updatedAt } ?: 0L
        // Integer division floors to whole days, and the cap at 60 stops long absence from
        // outweighing history. A character with no chats gets lastAt = 0, so its days hit the cap.
        val days = ((now - lastAt) / DAY_MS).coerceAtMost(60)
        (days + 1) * ln((total + 2).toDouble())
    }?.let { c ->
        cands += Pair(
            (30.0 + (salt % 7)) * freshness(todayEpochDay, lastShownDay, "reunion"),
            HomeSuggestion.Reunion(c, (c.greetingMessage?.takeIf { it.isNotBlank() } ?: c.description)?.takeIf { it.isNotBlank() }),
        )
    }

    // The highest weighted score wins. Bases range from 90 for unread down to about 30 for a
    // reunion, and freshness multiplies them. For example, a story call shown yesterday scores 90
    // × 0.6 = 54, below a fresh rut breaker at 55.
    return cands.maxByOrNull { it.first }?.second
}
