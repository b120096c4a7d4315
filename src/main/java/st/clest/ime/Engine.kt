package st.clest.ime

import org.json.JSONObject

/**
 * One native engine handle. Requests go through NativeBridge.call as {"op": name, params...} and
 * answer {"ok": true, "result": {...}} or {"ok": false, "error": message}; a failed answer throws
 * with the engine's message. Calls are serialized per engine, so forks on worker threads run in
 * parallel with their owner. close() is idempotent.
 */
class Engine private constructor(handle: Long) : AutoCloseable {
    private var handle: Long = handle.also { check(it != 0L) { "输入引擎无法启动" } }

    /** Opens a lexicon alone, without language or decision models. */
    constructor(path: String) : this(NativeBridge.createPath(path))

    /**
     * Opens the bundle's lexicon and loads its language and decision models. Corrections are not
     * applied here; callers send "corrections" next.
     */
    constructor(bundle: ResourceStore.Bundle) : this(NativeBridge.createPath(bundle.path)) {
        try {
            call("language_model", "path" to bundle.model)
            call("decision_model", "path" to bundle.decision)
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    data class EditState(
        val session: Long,
        val revision: Long,
        val inputRevision: Long,
        val hasComposition: Boolean,
        val selectionActive: Boolean,
    )

    data class DecoderAdoption(val adopted: Boolean, val snapshot: JSONObject)

    data class PredictionAdoption(val adopted: Boolean, val items: List<String>)

    @Synchronized
    fun call(op: String, vararg params: Pair<String, Any?>): JSONObject = send(op, params, null)

    /** An edit that answers with the snapshot and its candidates decoded. */
    @Synchronized
    fun event(type: String, vararg params: Pair<String, Any?>): JSONObject = send(type, params, false)

    /** An edit that answers before decoding; the snapshot may say "decoding". */
    @Synchronized
    fun eventDeferred(type: String, vararg params: Pair<String, Any?>): JSONObject = send(type, params, true)

    @Synchronized
    fun readEditState(): EditState {
        val state = call("edit_state")
        return EditState(
            state.getLong("session"),
            state.getLong("revision"),
            state.getLong("input_revision"),
            state.getBoolean("has_composition"),
            state.getBoolean("selection_active"),
        )
    }

    fun hasComposition(): Boolean = readEditState().hasComposition

    val selectionActive: Boolean
        get() = readEditState().selectionActive

    /** An independent engine with this edit and personal state, sharing the read-only resources. */
    @Synchronized
    fun forkSnapshot(): Engine = Engine(call("fork").getLong("handle"))

    /** A fork for preparing the personal model at personal revision version; throws if outdated. */
    @Synchronized
    fun forkPersonal(version: Long): Engine = Engine(call("fork", "personal_version" to version).getLong("handle"))

    @Synchronized
    fun adoptDecoder(worker: Engine, revision: Long): DecoderAdoption {
        val result = call("adopt_decoder", "engine" to worker.live(), "revision" to revision)
        return DecoderAdoption(result.getBoolean("adopted"), result.getJSONObject("snapshot"))
    }

    @Synchronized
    fun adoptPersonal(fork: Engine): Boolean = call("adopt_personal", "engine" to fork.live()).getBoolean("adopted")

    @Synchronized
    fun adoptPredictions(fork: Engine, revision: Long, context: String): PredictionAdoption {
        val result = call("adopt_predictions", "engine" to fork.live(), "revision" to revision, "context" to context)
        val items = result.getJSONArray("items")
        return PredictionAdoption(result.getBoolean("adopted"), List(items.length()) { items.getString(it) })
    }

    /** The engine keeps its own reference, so the caller may close the resource right after. */
    @Synchronized
    fun attachPredictionModel(model: PredictionModelResource): Boolean = model.attach(live())

    /**
     * Takes the prepared engine's resources and personal data, keeping this engine's edit state,
     * session and revision. The prepared engine stays the caller's to close.
     */
    @Synchronized
    fun initializeResources(prepared: Engine) {
        call("initialize_resources", "engine" to prepared.live())
    }

    @Synchronized
    fun restorePersonal(snapshot: Long) {
        call("restore_personal_snapshot", "snapshot" to snapshot)
    }

    @Synchronized
    fun capturePersonal(): PersonalSnapshot = PersonalSnapshot.Native(call("capture_personal").getLong("snapshot"))

    @Synchronized
    override fun close() {
        if (handle != 0L) NativeBridge.destroy(handle)
        handle = 0L
    }

    private fun live(): Long = handle.also { check(it != 0L) { "输入引擎已关闭" } }

    private fun send(op: String, params: Array<out Pair<String, Any?>>, defer: Boolean?): JSONObject {
        val request = JSONObject().put("op", op)
        // org.json's put drops a null value, so null is sent as JSON null; wrap turns lists and
        // maps into arrays and objects.
        for ((key, value) in params) request.put(key, if (value == null) JSONObject.NULL else JSONObject.wrap(value))
        if (defer != null) request.put("defer", defer)
        val response = JSONObject(NativeBridge.call(live(), request.toString()))
        check(response.optBoolean("ok")) { response.optString("error", "输入引擎出错") }
        return response.optJSONObject("result") ?: JSONObject()
    }

    companion object {
        /** An engine without resources that can show and edit a composition at once. */
        fun editing(): Engine = Engine(NativeBridge.create(ByteArray(0)))
    }
}
