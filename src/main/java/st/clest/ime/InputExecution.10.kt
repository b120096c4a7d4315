/*
 * Turns literal-resolve intents and finish-typing requests into commits, reading an engine
 * snapshot first and rechecking validity before each side effect. resolveLiteral either commits
 * the literal as the current top candidate or logs a learn event and commits through commit;
 * finishTyping commits the snapshot's text. Mismatches throw StaleInput or StalePointInput.
 */
package st.clest.ime

import android.os.SystemClock
import org.json.JSONObject
import st.clest.interaction.InteractionOwner

class InputExecution(private val hostPort: InputHostPort) {
    @Volatile
    private lateinit var engine: Engine

    private suspend fun resolveLiteral(e: Engine, id: Long, intent: EditIntent.ResolveLiteral, receipt: InteractionOwner.Receipt, port: RelativeBinding) {
        if (!intent.allowed()) return
            withDecodedCandidates(e, id, e.call("snapshot")) { state ->
                val s = state
                // Direct commit only while preediting with equal code, an empty varOffset and
                // topText equal to the literal.
                if (s.optBoolean("preediting") && s.optBoolean("codeEquals") && s.s("varOffset").isEmpty() && s.s("topText") == intent.text) {
                    // 字面仍是当前首候选时直接提交。
                    val index = s.sa("labels")?.indexOfFirst { it.s("text") == intent.text }?.takeIf { it >= 0 } ?: return@withDecodedCandidates
                    if (!intent.allowed()) return@withDecodedCandidates
                    // Failing to reserve "cand:0" for this receipt throws StaleInput rather than
                    // committing.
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
                    // allowed() is rechecked here, so an intent that lapsed during the suspending
                    // calls commits nothing.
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
        // Candidates are decoded only for a space with an active composition.
        if (space && snapshot.hasComposition()) withDecodedCandidates(e, id, snapshot, finish) else finish(snapshot)
    }

}
