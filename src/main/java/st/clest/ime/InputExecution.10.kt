package st.clest.ime

import android.os.SystemClock
import org.json.JSONObject
import st.clest.interaction.InteractionOwner

class InputExecution(private val hostPort: InputHostPort) {
    @Volatile
    private lateinit var engine: Engine

    private suspend fun insertLetter(e: Engine, id: Long, intent: EditIntent.Letter) {
            val (key, tone, x, y, syllable, queued) = intent
            InteractionMetrics.elapsed("input_queue", queued)
            val selecting = e.selectionActive
            // 选区激活时先读取宿主锚点。
            val interval = if (selecting) hostPort.readAnchor(id) else null
            val touch = JSONObject().put("key", key).put("x", x).put("y", y)
            // Deferred only when nothing is selected and no syllable is given; deferred input
            // publishes first and decodes candidates afterwards.
            val deferred = !selecting && syllable == null
            val stage = if (deferred) "input_mutation" else "input_compute"
            val startedNanos = SystemClock.elapsedRealtimeNanos()
            val out = try { if (deferred) {
                e.eventDeferred("insert", "text" to key, "tone" to tone.takeIf { it > 0 }, "touch" to touch)
            } else e.event("insert", "text" to key, "tone" to tone.takeIf { it > 0 }, "touch" to touch)
            } finally { InteractionMetrics.elapsed(stage, startedNanos) }
            if (selecting) rememberCompositionEdit(out, id, interval)
            if (syllable != null && tone == 3 && key == "i") teaching(id, syllable, "tone")
            // Deferred input publishes with 0 instead of the queue timestamp.
            val customObservedAt = if (deferred) 0L else queued
            publish(out, id, customObservedAt, deferred = deferred) {
                // Reads the current engine field at publish time rather than the engine passed in.
                val current = engine
                val state = if (syllable != null) current.event("alternates", "syllable" to syllable) else current.call("snapshot")
                if (!deferred && !selecting) requestCandidateDecode(current, id, state, queued, continueCandidates = false, stage = "input_mutation")
                state
            }
            // 延迟输入：发布后再解码候选。
            if (deferred) requestCandidateDecode(e, id, out, queued, continueCandidates = false, stage = "input_compute")
    }

    private suspend fun resolveLiteral(e: Engine, id: Long, intent: EditIntent.ResolveLiteral, receipt: InteractionOwner.Receipt, port: RelativeBinding) {
        if (!intent.allowed()) return
            withDecodedCandidates(e, id, e.call("snapshot")) { state ->
                val s = state
                if (s.optBoolean("preediting") && s.optBoolean("codeEquals") && s.s("varOffset").isEmpty() && s.s("topText") == intent.text) {
                    // 字面仍是当前首候选时直接提交。
                    val index = s.sa("labels")?.indexOfFirst { it.s("text") == intent.text }?.takeIf { it >= 0 } ?: return@withDecodedCandidates
                    // Checked again after the engine calls, before anything is reserved or
                    // committed.
                    if (!intent.allowed()) return@withDecodedCandidates
                    // If the first candidate slot cannot be reserved for this receipt, the input
                    // is stale.
                    if (!interactor.reserve("cand:0", receipt)) throw StaleInput()
                    e.event("light_lift_apply", "text" to intent.text, "index" to index, "track" to intent.track)
                    e.consumeRimeCommitToken()
                    interactor.finish(JSONObject().put("commit", intent.text), intent.key, port)
                } else {
                    if (!e.keyboardBehaviorReady) throw StaleInput()
                    interactor.acceptAbsentPrintable(id, intent.key, receipt)
                    e.event(
                        "learn",
                        "text" to intent.text,
                        "negative" to intent.negative,
                        "syllables" to intent.syllables,
                    )
                    if (!intent.allowed()) return@withDecodedCandidates
                    commit(e, id, intent.text, intent.key, port)
                }
            }
    }

    private suspend fun finishTyping(e: Engine, id: Long, space: Boolean, action: Int?, teaching: String?, receipt: InteractionOwner.Receipt, port: RelativeBinding) {
        val finish: suspend (JSONObject) -> Unit = { state ->
            val text = state.s("commit").ifEmpty { state.s("composition") }
            if (teaching != null && text != teaching) throw StalePointInput()
            interactor.acceptAbsentPrintable(id, text, receipt)
            commit(e, id, text, text, port)
        }
        val snapshot = e.call("snapshot")
        // Candidates are decoded only when space ends a live composition.
        if (space && snapshot.hasComposition()) withDecodedCandidates(e, id, snapshot, finish) else finish(snapshot)
    }

}
