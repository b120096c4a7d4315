/*
 * Accumulates pages of candidate JSON for one session and revision, issuing at most one load
 * request at a time. update absorbs snapshots and resets on a new session or revision, request
 * starts a page at the current item count, and accept, fail or cancel settles that request.
 */
package st.clest.ime

import org.json.JSONObject

class CandidatePages {
    data class Request(val generation: Long, val session: Long, val revision: Long, val offset: Int)
    private var generation = 0L; private var pending: Request? = null; private var session = -1L; private var revision = -1L
    var items: List<JSONObject> = emptyList(); private set
    var total = 0; private set; var failed = false; private set

    fun update(snapshot: JSONObject) {
        val nextSession = snapshot.optLong("session"); val nextRevision = snapshot.optLong("revision")
        // Bumping generation here makes every outstanding Request stale.
        if (session != nextSession || revision != nextRevision) { session = nextSession; revision = nextRevision; generation += 1; pending = null; failed = false; items = emptyList() }
        val current = values(snapshot)
        // A shorter snapshot never replaces the list, so pages already appended are kept.
        if (current.size > items.size) items = current
        total = snapshot.optInt("total_candidates", current.size)
    }

    fun request(): Request? {
        if (failed || pending != null || items.size >= total) return null
        return Request(generation, session, revision, items.size).also { pending = it }
    }

    fun accept(request: Request, snapshot: JSONObject): Boolean {
        if (request != pending || request.generation != generation || request.session != snapshot.optLong("session") || request.revision != snapshot.optLong("revision") || request.offset != items.size) return false
        val next = values(snapshot); val known = items.map { it.getString("id") }.toSet()
        // An empty page or a repeated id marks the load failed, which blocks requests until a new
        // session or revision or close; an item without id throws JSONException.
        if (next.isEmpty() || next.any { known.contains(it.getString("id")) } || next.map { it.getString("id") }.distinct().size != next.size) { fail(request); return false }
        items = items + next; total = snapshot.optInt("total_candidates", items.size); pending = null; return true
    }

    fun fail(request: Request) { if (pending == request) { pending = null; failed = true } }
    /**
     * close bumps generation, so accept refuses replies to any earlier request.
     */
    fun close() { generation += 1; pending = null; failed = false }
    /**
     * Unlike fail, this leaves failed unset, so request can issue the same offset again.
     */
    fun cancel(request: Request) { if (pending == request) pending = null }
    private fun values(snapshot: JSONObject): List<JSONObject> = snapshot.optJSONArray("candidates")?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
}
