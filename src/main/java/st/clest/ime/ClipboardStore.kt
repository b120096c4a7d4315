/*
 * Keeps a clipboard history as JSON in an encrypted file and holds the last loaded or saved State
 * in memory. Every public operation starts from state(), which, for the store named "clipboard",
 * overrides enabled, limit, days and consent with FeaturePlugins settings. It then prunes expired
 * and surplus unpinned entries, saving only if that changed anything. record deduplicates incoming
 * clips through the observed marker, put edits or merges entries by text, and the other mutators
 * rewrite the list; each save writes the whole state and refreshes the cache.
 */
package st.clest.ime

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID

class ClipboardStore(private val context: Context, private val name: String = "clipboard") {
  private val file = EncryptedJsonFile(context, name)
  /**
   * Only the store with the default name takes its settings from FeaturePlugins; any other name
   * uses the values stored in its own file.
   */
  private val pluginControlled = name == "clipboard"
  /**
   * Once set by load or save, load returns this without reading the file again.
   */
  private var cached: State? = null

  data class Entry(
    val id: String,
    val text: String,
    val title: String,
    val copiedAt: Long,
    val pinned: Boolean,
  )

  data class State(
    val enabled: Boolean = false,
    val limit: Int = 100,
    val days: Int = 7,
    val entries: List<Entry> = emptyList(),
    val observed: String = "",
    val consented: Boolean = false,
  ) {
    /**
     * Matches the query case-insensitively in text or title. Pinned entries keep their stored
     * order, which move rearranges, while unpinned entries come newest first.
     */
    fun list(fixed: Boolean, query: String = ""): List<Entry> =
      entries.filter { it.pinned == fixed && (query.isBlank() || it.text.contains(query, true) || it.title.contains(query, true)) }
        .let { if (fixed) it else it.sortedByDescending { entry -> entry.copiedAt } }
  }

  fun state(now: Long = System.currentTimeMillis()): State {
    val raw = load()
    val source = if (pluginControlled) {
      val recording = FeaturePlugins.recording(context, "copied")
      raw.copy(
        enabled = recording,
        limit = FeaturePlugins.limit(context, "copied"),
        days = FeaturePlugins.days(context, "copied"),
        consented = FeaturePlugins.installed(context, "copied") && context.getSharedPreferences("feature-plugins", Context.MODE_PRIVATE).getBoolean("copied.consented", false),
      )
    } else raw
    // Drop expired unpinned entries, then keep only the newest `limit` unpinned ones.
    val withoutExpired = source.entries.filterNot { !it.pinned && now - it.copiedAt >= source.days * DAY }
    // With limit 50 and 60 unexpired unpinned entries, the 10 oldest ids fall outside recent and
    // are dropped on the next line; pinned entries are never pruned.
    val recent = withoutExpired.filterNot { it.pinned }.sortedByDescending { it.copiedAt }.take(source.limit).map { it.id }.toSet()
    val current = source.copy(entries = withoutExpired.filter { it.pinned || it.id in recent })
    // Writes only when pruning removed something; otherwise the plugin-adjusted state is returned
    // without touching the file.
    return current.takeIf { it != source }?.let(::save) ?: source
  }

  fun configure(enabled: Boolean, limit: Int, days: Int): State {
    // Any value outside these presets throws IllegalArgumentException before anything is stored.
    require(limit in listOf(50, 100, 300, 500) && days in listOf(1, 7, 30, 90))
    if (pluginControlled) {
      FeaturePlugins.configureHistory(context, "copied", enabled, limit, days)
      FeaturePlugins.flush(context)
    }
    // Consent, once true, stays true. The final state() reapplies plugin values over what was just
    // saved.
    state().also { save(it.copy(enabled = enabled, limit = limit, days = days, consented = it.consented || enabled)) }
    return state()
  }

  // Marks every clip with this timestamp as already observed.
  fun skip(timestamp: Long): State = save(state().copy(observed = "$timestamp:*"))

  fun record(text: String?, timestamp: Long, sensitive: Boolean, now: Long = System.currentTimeMillis()): State {
    val current = state(now)
    // These early returns leave the observed marker unchanged.
    if (text.isNullOrBlank() || text.length > MAX_TEXT || timestamp <= 0) return current
    // The observed marker is the clip timestamp plus a SHA-256 of its text, so the same clip is not recorded twice.
    val observed = "$timestamp:" + MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    // The "$timestamp:*" form written by skip matches any text carrying that timestamp.
    if (current.observed == observed || current.observed == "$timestamp:*") return current
    val checkpoint = current.copy(observed = observed)
    // Clips that are disabled, sensitive, dated in the future or older than the window still
    // advance the marker. With days 7, a clip 8 days old is not stored.
    if (!current.enabled || sensitive || now - timestamp !in 0 until current.days * DAY) return save(checkpoint)
    val same = current.entries.firstOrNull { it.text == text }
    // Text that is already stored reuses that entry and only refreshes its time, keeping its title
    // and pin.
    val item = same?.copy(copiedAt = timestamp) ?: Entry(UUID.randomUUID().toString(), text, "", timestamp, false)
    val entries = if (same == null) current.entries + item else current.entries.map { if (it.id == item.id) item else it }
    save(checkpoint.copy(entries = entries))
    // state() runs again so the new entry counts against the limit.
    return state(now)
  }

  fun put(id: String?, text: String, title: String, pinned: Boolean): State {
    require(text.isNotBlank() && text.length <= MAX_TEXT && title.length <= 120)
    val current = state()
    // An id that no longer exists throws instead of creating a new entry.
    val editing = id?.let { value -> current.entries.firstOrNull { it.id == value } ?: throw IllegalArgumentException("这条记录已失效") }
    val duplicate = current.entries.firstOrNull { it.text == text && it.id != id }
    // An edit keeps its id and time. Otherwise, another entry with the same text lends its id, so
    // re-adding text updates it in place. The pin carries over if that duplicate was pinned.
    val entry = Entry(editing?.id ?: duplicate?.id ?: UUID.randomUUID().toString(), text, title, editing?.copiedAt ?: System.currentTimeMillis(), pinned || duplicate?.pinned == true)
    // When an edit's text matches a different entry, that entry is removed, merging it into the
    // edited one.
    val entries = current.entries.filterNot { it.id == duplicate?.id && it.id != entry.id }.let { list ->
      if (list.any { it.id == entry.id }) list.map { if (it.id == entry.id) entry else it } else list + entry
    }
    save(current.copy(entries = entries))
    return state()
  }

  fun pin(ids: Set<String>, pinned: Boolean): State {
    val current = state()
    // Unpinning stamps the current time so the entry neither expires at once nor sinks in the
    // recent list.
    val entries = current.entries.map { if (it.id in ids) it.copy(pinned = pinned, copiedAt = if (it.pinned && !pinned) System.currentTimeMillis() else it.copiedAt) else it }
    save(current.copy(entries = entries))
    return state()
  }

  fun delete(ids: Set<String>): State = state().let { save(it.copy(entries = it.entries.filterNot { item -> item.id in ids })) }

  fun clearRecent(): State = state().let { save(it.copy(entries = it.entries.filter { item -> item.pinned })) }

  fun move(id: String, offset: Int): State {
    val current = state()
    val entries = current.entries.toMutableList()
    val pinned = entries.indices.filter { entries[it].pinned }
    // With pinned at list indices [1, 4, 6] and id at index 4, position is 1; offset -1 gives
    // target 0, swapping entries 4 and 1.
    val position = pinned.indexOfFirst { entries[it].id == id }
    val target = position + offset
    if (position < 0 || target !in pinned.indices) return current
    Collections.swap(entries, pinned[position], pinned[target])
    return save(current.copy(entries = entries))
  }

  private fun load(): State {
    cached?.let { return it }
    val root = file.read() ?: return State().also { cached = it }
    val entries = root.getJSONArray("entries")
    val snapshot = State(root.getBoolean("enabled"), root.getInt("limit"), root.getInt("days"), (0 until entries.length()).map {
      entries.getJSONObject(it).run { Entry(getString("id"), getString("text"), optString("title"), getLong("time"), getBoolean("pinned")) }
    }, root.optString("observed"), root.optBoolean("consented", root.getBoolean("enabled")))
    return snapshot.also { cached = it }
  }

  private fun save(state: State): State {
    val entries = JSONArray()
    for (entry in state.entries) entries.put(JSONObject().put("id", entry.id).put("text", entry.text).put("title", entry.title).put("time", entry.copiedAt).put("pinned", entry.pinned))
    file.write(JSONObject().put("enabled", state.enabled).put("limit", state.limit).put("days", state.days).put("observed", state.observed).put("consented", state.consented).put("entries", entries))
    cached = state
    return state
  }

  companion object {
    /**
     * Milliseconds in one day.
     */
    private const val DAY = 86_400_000L
    /**
     * Counts characters, so 65,536 chars.
     */
    const val MAX_TEXT = 64 * 1024
  }
}
