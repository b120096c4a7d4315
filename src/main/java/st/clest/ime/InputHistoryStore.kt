/*
 * Keeps a history of typed text in an encrypted JSON file, with up to five earlier snapshots per
 * entry. load reads the file once and holds the result as both cached and persisted. state then
 * takes settings from FeaturePlugins for the default name, drops entries past the age limit and
 * trims to the count limit. configure, apply, delete and clear change only cached, and flush
 * writes cached to disk when it differs from persisted. A generation counter makes apply ignore
 * changes built against an older state.
 */
package st.clest.ime

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class InputHistoryStore(private val context: Context, name: String = "input-history") {
    private val file = EncryptedJsonFile(context, name)
    /**
     * Only the default name takes its settings from FeaturePlugins; other names keep their stored
     * settings.
     */
    private val pluginControlled = name == "input-history"
    /**
     * Plugin generation seen on the last state call; when it changes, state raises the store
     * generation by one.
     */
    private var pluginGeneration = -1L
    private var cached: State? = null
    /**
     * Last state read from or written to the file; flush compares it with cached by data-class
     * equality to skip writes that change nothing.
     */
    private var persisted: State? = null

    data class Revision(val id: String, val text: String, val reason: String, val time: Long)
    data class Entry(val id: String, val text: String, val time: Long, val versions: List<Revision>) {
        /**
         * Falls back to the newest snapshot when the live text is blank, so a cleared entry still
         * shows something.
         */
        val displayText get() = text.ifBlank { versions.lastOrNull()?.text.orEmpty() }
    }
    data class State(
        val enabled: Boolean = false,
        val consented: Boolean = false,
        val limit: Int = 100,
        val days: Int = 7,
        val generation: Long = 0,
        val entries: List<Entry> = emptyList()
    ) {
        /**
         * A blank query matches every entry; otherwise matching ignores case and also searches
         * snapshot texts.
         */
        fun list(query: String) = entries.filter { query.isBlank() || it.displayText.contains(query, true) || it.versions.any { r -> r.text.contains(query, true) } }.sortedByDescending { it.time }
    }
    data class Change(val id: String, val generation: Long, val previous: String?, val text: String, val kind: InputEditKind, val time: Long = System.currentTimeMillis())

    private fun load(): State {
        cached?.let { return it }
        val json = file.read()
        val loaded = if (json == null) State() else {
            // Only schema 1 is accepted; any other value makes require throw.
            require(json.getInt("schema") == 1)
            val entries = json.getJSONArray("entries")
            State(json.getBoolean("enabled"), json.getBoolean("consented"), json.getInt("limit"), json.getInt("days"), json.getLong("generation"),
                (0 until entries.length()).map { i ->
                    val value = entries.getJSONObject(i)
                    val revisions = value.getJSONArray("versions")
                    Entry(value.getString("id"), value.getString("text"), value.getLong("time"), (0 until revisions.length()).map { j ->
                        val r = revisions.getJSONObject(j)
                        Revision(r.getString("id"), r.getString("text"), r.getString("reason"), r.getLong("time"))
                    })
                })
        }
        persisted = loaded
        cached = loaded
        return loaded
    }

    fun state(now: Long = System.currentTimeMillis()): State {
        var loaded = load()
        val pluginGeneration = FeaturePlugins.generation(context)
        if (pluginControlled) {
            // A changed plugin generation invalidates pending changes made against the old settings
            loaded = loaded.copy(enabled = FeaturePlugins.recording(context, "input"), consented = FeaturePlugins.installed(context, "input") && context.getSharedPreferences("feature-plugins", Context.MODE_PRIVATE).getBoolean("input.consented", false),
                limit = FeaturePlugins.limit(context, "input"), days = FeaturePlugins.days(context, "input"), generation = loaded.generation + if (this.pluginGeneration != pluginGeneration) 1 else 0)
            this.pluginGeneration = pluginGeneration
        }
        // With days = 7, entries younger than 604,800,000 ms are kept, newest first, then cut to
        // limit. The trimmed list replaces cached, so the next flush saves it.
        val result = loaded.copy(entries = loaded.entries.filter { now - it.time < loaded.days.toLong() * 86_400_000L }.sortedByDescending { it.time }.take(loaded.limit))
        cached = result
        return result
    }

    fun configure(enabled: Boolean, limit: Int, days: Int): State {
        // Only these preset values pass; any other combination throws.
        require(limit in listOf(50, 100, 300, 500) && days in listOf(1, 7, 30, 90))
        if (pluginControlled) FeaturePlugins.configureHistory(context, "input", enabled, limit, days)
        val old = state()
        // Turning recording on also records consent, and nothing here turns consent back off. The
        // generation bump invalidates changes that are still pending.
        cached = old.copy(enabled = enabled, consented = old.consented || enabled, limit = limit, days = days, generation = old.generation + 1)
        return state()
    }

    fun apply(change: Change): State {
        val old = state(change.time)
        // Disabled history, a stale generation or text over MAX_TEXT is dropped without any
        // change.
        if (!old.enabled || old.generation != change.generation || change.text.length > MAX_TEXT)
            return old
        val previous = old.entries.firstOrNull { it.id == change.id }
        // The caller's previous text no longer matches the store. Raising the generation makes the
        // caller's later changes stale as well.
        if (change.previous != previous?.text)
            return old.copy(generation = old.generation + 1).also { cached = it }
        // A restore cannot create an entry that is not stored.
        if (previous == null && change.kind == InputEditKind.RESTORE)
            return old
        if (change.text == previous?.text)
            return old
        // Keep a snapshot of the previous text before an AI rewrite or a clear
        val versions = previous?.versions.orEmpty().let { current ->
            if (previous != null && previous.text.isNotBlank() && change.kind != InputEditKind.RESTORE &&
                (change.kind == InputEditKind.AI || change.text.isBlank()))
                (current.filterNot { value -> value.text == previous.text } + Revision(UUID.randomUUID().toString(), previous.text,
                    if (change.kind == InputEditKind.AI) "AI 改写前" else "清空前", change.time))
                    .takeLast(5)
            else current
        }
        // By this point, versions holds at most five snapshots, and an older snapshot with the
        // same text has been removed. Blank text with no snapshots stores nothing, so the old
        // entry stays unchanged.
        if (change.text.isBlank() && versions.isEmpty())
            return old
        val updated = Entry(change.id, change.text, change.time, versions)
        // The entry is replaced by id, and state then re-sorts the list and applies both limits.
        cached = old.copy(entries = old.entries.filterNot { it.id == updated.id } + updated)
        return state(change.time)
    }

    /**
     * Both delete and clear raise the generation, so edits made before them are rejected.
     */
    fun delete(ids: Set<String>) = state().let { old -> old.copy(generation = old.generation + 1, entries = old.entries.filterNot { it.id in ids }) }.also { cached = it }
    fun clear() = state().let { old -> old.copy(generation = old.generation + 1, entries = emptyList()) }.also { cached = it }

    fun flush() {
        val loaded = load()
        if (loaded == persisted)
            return
        val entries = JSONArray()
        loaded.entries.forEach { entry ->
            val versions = JSONArray()
            entry.versions.forEach { version ->
                versions.put(JSONObject().put("id", version.id).put("text", version.text)
                    .put("reason", version.reason).put("time", version.time))
            }
            entries.put(JSONObject().put("id", entry.id).put("text", entry.text)
                .put("time", entry.time).put("versions", versions))
        }
        try {
            file.write(JSONObject().put("schema", 1).put("enabled", loaded.enabled)
                .put("consented", loaded.consented).put("limit", loaded.limit)
                .put("days", loaded.days).put("generation", loaded.generation)
                .put("entries", entries))
            persisted = loaded
        } catch (error: Exception) {
            // If the write fails, cached goes back to the last persisted state, dropping unsaved
            // changes, and the error propagates.
            cached = persisted
            throw error
        }
    }

    /**
     * The limit counts Kotlin string length, so 65,536 UTF-16 units.
     */
    companion object { const val MAX_TEXT = 64 * 1024 }
}
