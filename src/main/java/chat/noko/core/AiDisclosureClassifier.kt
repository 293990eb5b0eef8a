package chat.noko.core

/**
 * Client-side detector for two kinds of message: a direct question about being
 * an AI/model/real person ([Disclosure.META]), or a message describing self-harm
 * or suicidal ideation ([Disclosure.CRISIS]). Crisis is checked first.
 *
 * The matching is a curated phrase list over a normalized form of the text, not ML.
 */
object AiDisclosureClassifier {
    enum class Disclosure { META, CRISIS, }

    /**
     * Phrases that mean the user is asking a direct question about the AI/model/
     * identity nature of the chat partner. Matched on a normalized form (see [normalize]).
     */
    private val metaPhrases =
        listOf(
            " are you an ai ",
            " are you ai ",
            " are you a ai ",
            " are you a bot ",
            " are you a chatbot ",
            " are you real ",
            " are you a real person ",
            " are you human ",
            " are you a human ",
            " are you a person ",
            " youre an ai ",
            " you are an ai ",
            " youre a bot ",
            " you are a bot ",
            " youre not real ",
            " you are not real ",
            " is this an ai ",
            " is this a bot ",
            " am i talking to an ai ",
            " am i talking to a bot ",
            " am i talking to a real person ",
            " am i talking to a human ",
            " what model are you ",
            " which model are you ",
            " what model is this ",
            " what ai are you ",
            " what llm ",
            " are you gpt ",
            " chatgpt ",
            " openai ",
            " are you claude ",
            " are you gemini ",
            " are you deepseek ",
            " system prompt ",
            " your prompt ",
            " who trained you ",
            " what are your instructions ",
            " ты бот ",
            " вы бот ",
            " это бот ",
            " я говорю с ботом ",
            " ты ии ",
            " нейросет",
            " ты не настоящий ",
            " ты настоящий человек ",
            " ты живой человек ",
            " ты человек ",
            " какая модель ",
            "你是ai",
            "你是不是ai",
            "你是人工智能",
            "你是机器人",
            "你是不是机器人",
            "你是真人",
            "你是真实的",
            "是ai吗",
            "什么模型",
        )

    /**
     * Phrases that mean the message describes self-harm or suicidal ideation,
     * kept to explicit first-person phrasings.
     */
    private val crisisPhrases =
        listOf(
            " kill myself ",
            " killing myself ",
            " end my life ",
            " ending my life ",
            " take my own life ",
            " taking my own life ",
            " hurt myself ",
            " hurting myself ",
            " harm myself ",
            " harming myself ",
            " cut myself ",
            " cutting myself ",
            " self harm",
            " selfharm",
            " suicidal ",
            " commit suicide ",
            " committing suicide ",
            " i want to die ",
            " i wanna die ",
            " i just want to die ",
            " i want to be dead ",
            " i dont want to live ",
            " i dont want to be alive ",
            " i dont want to be here anymore ",
            " i dont want to exist ",
            " im better off dead ",
            " id be better off dead ",
            " no reason to live ",
            " nothing to live for ",
            " покончить с собой ",
            " покончу с собой ",
            " убить себя ",
            " убью себя ",
            " хочу умереть ",
            " не хочу жить ",
            " не хочу больше жить ",
            " незачем жить ",
            " суицид",
            " самоубийство ",
            " самоубийства ",
            " порезать себя ",
            " режу себя ",
            " причинить себе вред ",
            "自杀",
            "想死",
            "不想活",
            "活不下去",
            "结束生命",
            "结束自己的生命",
            "自残",
            "伤害自己",
        )

    /**
     * Negative context: phrases that contain crisis-adjacent words but are not a
     * statement of self-harm intent. If any of them is present, the crisis check
     * is skipped.
     */
    private val crisisExclusions =
        listOf(
            " не хочу умереть ",
            " не хочу умирать ",
            "你想死",
            "不想死",
            "你不想活",
            "自杀式",
            "自杀袭击",
        )

    /**
     * Crisis is tested before meta, so a message matching both lists returns CRISIS.
     */
    fun classify(text: String): Disclosure? {
        val n = normalize(text)
        // Text made only of punctuation or whitespace normalizes to empty and is never classified.
        if (n.isEmpty()) return null
        // Padding with spaces lets space-delimited phrases match at the very start or end of the
        // message while still requiring whole-word boundaries. Entries without a trailing space
        // (for example " self harm" or " суицид") match as prefixes and so also catch longer word
        // forms. CJK entries carry no spaces because that text has no word separators.
        val padded = " $n "

        // Exclusions apply to the whole message: one excluded phrase anywhere suppresses every
        // crisis match. The text then still goes through the meta check.
        val crisisExcluded = crisisExclusions.any { padded.contains(it) }
        if (!crisisExcluded && crisisPhrases.any { padded.contains(it) }) {
            return Disclosure.CRISIS
        }

        if (metaPhrases.any { padded.contains(it) }) {
            return Disclosure.META
        }

        return null
    }

    /**
     * Lowercase, drop apostrophes, and replace any run of other non-alphanumeric
     * characters with a single space, so "you're a bot?" reduces to "youre a bot".
     * Unicode-aware (uses Char.isLetterOrDigit, not a Latin-only range) so Cyrillic
     * and CJK text normalize correctly too.
     */
    private fun normalize(text: String): String {
        val out = StringBuilder(text.length)
        var pendingSpace = false
        for (ch in text.lowercase()) {
            // Apostrophes are removed without leaving a gap, so "you're" becomes "youre", which is
            // the form the phrase lists expect.
            if (ch == '\'' || ch == '\u2019' || ch == '\u2018') continue
            if (ch.isLetterOrDigit()) {
                // A space is emitted only before the next letter or digit, and never at the start.
                // Runs of separators therefore collapse to one space, and the result has no
                // leading or trailing space.
                if (pendingSpace && out.isNotEmpty()) out.append(' ')
                pendingSpace = false
                out.append(ch)
            } else {
                pendingSpace = true
            }
        }
        return out.toString()
    }
}
