package st.clest.ime

import org.json.JSONObject

class InputExecution(
    private val hostPort: InputHostPort
) {
    @Volatile
    private var engine: Engine? = null

    private suspend fun deleteComposition(
        e: Engine,
        id: Long,
        before: JSONObject,
        count: Int,
        range: Boolean = false
    ) {
        // Zero or negative count does nothing, even with a selection.
        if (count <= 0) return
        // Outside range mode a selection is removed with a single delete.
        val singleDelete = !range && before.optJSONObject("selection") != null
        // Capped at what the composition can give up, e.g. count 5 with 3 available deletes 3.
        val deleteCount = count.coerceAtMost(compositionDeletionAvailable(before))
        // A selection delete still runs when nothing in the composition is deletable.
        if (!singleDelete && deleteCount <= 0) return
        // The anchor is read before the delete event, so the undo entry keeps the position from
        // before the edit.
        val anchor = hostPort.readAnchor(id)
        val state = if (singleDelete) {
            e.event("delete", "count" to 1)
        } else if (before.optJSONObject("selection") != null) {
            e.event("delete_visible", "count" to deleteCount, "revision" to before.getLong("revision"))
        } else {
            e.eventDeferred("delete_visible", "count" to deleteCount, "revision" to before.getLong("revision"))
        }
        publish(
            state,
            id,
            undo = HostUndo(
                anchor,
                "",
                "",
                state.getLong("revision"),
                compositionEdit = true,
                id = id
            ),
            statistics = {
                statistics(
                    id,
                    map = if (range) {
                        mapOf("composition_delete" to 1L, "range_delete" to 1L)
                    } else {
                        mapOf("composition_delete" to 1L)
                    }
                )
            }
        )
        // A candidate decode is requested only when the new state reports decoding.
        if (state.optBoolean("decoding")) requestCandidateDecode(e, id, state, 0L, false, "delete_decode")
    }

    private suspend fun rememberCompositionEdit(after: JSONObject, id: Long, expected: EditorAnchor) {
        recordHistory(
            HostUndo(
                expected,
                "",
                "",
                after.getLong("revision"),
                compositionEdit = true,
                id = id
            ),
            id
        )
    }
}
