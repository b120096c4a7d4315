package st.clest.ime

import org.json.JSONObject
import st.clest.interaction.InteractionOwner

/**
 * Commits the engine result of a finishing key — space or Enter/Done.
 *
 * With no composition the editor action is dispatched, or else a literal space or newline is
 * typed. With a composition the result is committed at the editor's anchor.
 */
internal suspend fun InputExecution.finishTypingResult(
    id: Long,
    space: Boolean,
    engine: Engine,
    receipt: InteractionOwner.Receipt,
    sourceInput: RelativeBinding?,
    imeEditorAction: Int?,
    teachingKind: String?,
    state: JSONObject,
) {
    if (!state.hasComposition()) {
        // Space always types a literal, even when the editor has an action. Only Enter dispatches
        // one.
        if (!space && imeEditorAction != null) {
            hostPort.editorAction(id, imeEditorAction)
        } else {
            literalOnWorker(
                e = engine,
                id = id,
                text = if (space) " " else "\n",
                learnKeys = true,
                verified = {},
                done = {},
            )
        }
        // Without a composition nothing is committed, so no commit callback runs.
        return
    }
    // The anchor is only read for the current, visible session.
    val anchor = if (id != epoch || !visible) null else hostPort.readAnchor(id)
    // Only space passes the top candidate's id on.
    val conversionCandidateId = if (space) state.optJSONArray("candidates")?.optJSONObject(0)?.optString("id") else null
    // Whether the top candidate spans the whole raw input.
    val top = state.optJSONArray("candidates")?.optJSONObject(0)
    // With raw "abc" (length 3), a top candidate ending at 3 gives full = true, and one ending at
    // 2 gives false. Enter always gives false.
    val full = if (space) top != null &&
        top.optInt("end") == state.optString("raw").length else false
    // The non-conversion learning output is always empty on this path.
    commitOnWorker(
        e = engine,
        id = id,
        expectedRevision = state.optLong("revision"),
        expected = anchor,
        candidate = conversionCandidateId,
        suffix = "",
        onVerified = { finishTypingConfirm(this, space, id, teachingKind, state, full) },
        receipt = receipt,
        port = sourceInput,
    )
}
