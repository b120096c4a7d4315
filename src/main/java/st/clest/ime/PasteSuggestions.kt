/*
 * Decides whether recent clipboard text is offered as a paste suggestion, and remembers dismissed
 * tokens so that clip stays hidden.
 */
package st.clest.ime

import java.security.MessageDigest

class PasteSuggestions {
    data class Suggestion(val token: String, val text: String)

    private val dismissed = LinkedHashSet<String>()

    fun offer(text: String?, timestamp: Long, now: Long, sensitive: Boolean): Suggestion? {
        if (sensitive || text.isNullOrBlank() || text.length > MAX_CHARS || timestamp <= 0L) return null
        val age = now - timestamp
        /**
         * A clip up to 5 minutes old passes; a timestamp after now gives a negative age and fails.
         */
        if (age !in 0L..MAX_AGE_MS) return null
        val hash = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        /**
         * Pairing the time with a content hash means the same text copied again later gets a new,
         * undismissed token.
         */
        val token = "$timestamp:$hash"
        if (token in dismissed) return null
        return Suggestion(token, text)
    }

    fun dismiss(token: String) {
        dismissed.add(token)
        // Keep only the most recent dismissals.
        if (dismissed.size > 64) dismissed.remove(dismissed.first())
    }

    private companion object {
        const val MAX_CHARS = 4096
        const val MAX_AGE_MS = 5L * 60L * 1000L
    }
}
