package st.clest.ime

class InputExecution(
    internal val hostPort: InputHostPort
) {
    @Volatile
    private var engine: Engine? = null

    private suspend fun clearCompositionTones(e: Engine, id: Long) {
        val snap = e.call("snapshot")
        val sel = snap.optJSONObject("selection")
        if (sel == null) {
            // Without a selection, clear every tone in the composition.
            val arr = snap.getJSONArray("units")
            for (index in 0 until arr.length())
                if (!arr.getJSONObject(index).isNull("tone")) e.event("clear_tone", "at" to index)
            publish(e.call("snapshot"), id); return
        }
        // Read the anchor before the engine event, so the remembered edit records the editor as it
        // was before this change.
        val expectedEditor = hostPort.readAnchor(id)
        // Selection end is exclusive: end 3 clears the tone of unit 2.
        val after = e.event(
            "set_tone", "at" to (sel.getInt("end") - 1), "tone" to null,
            "revision" to snap.getLong("revision")
        )
        rememberCompositionEdit(
            after,
            id,
            expectedEditor
        )
        publish(after, id)
    }

    private suspend fun moveCompositionCursor(e: Engine, id: Long, intent: EditIntent.MoveCursor) {
        val (revision, advance, displayIndex) = intent
        // Drop the move if the engine revision changed since the intent was made.
        if (e.readEditState().revision != revision) return
        publish(e.event("move_cursor", "at" to displayIndex), id) { moveCompositionCursorAction(displayIndex, advance, id) }
    }

    private suspend fun deleteScope(e: Engine, id: Long, intent: EditIntent.DeleteScope) = Unit.also {
        val snapshot = e.call("snapshot")
        // A stale intent cancels its captured scope instead of deleting.
        if (snapshot.optLong("revision") != intent.revision) {
            intent.scope?.cancel()
            return@also
        }
        if (intent.composing) {
            if (!hasComposition(snapshot)) return@also
            val expectedEditor = hostPort.readAnchor(id)
            val after = e.event("delete_composition")
            rememberCompositionEdit(after, id, expectedEditor)
            publish(after, id)
            return@also
        }

        val capture = intent.scope ?: return@also
        val result = hostPort.range(id, capture) ?: return@also
        if (!result.result.verified || result.result.after == null) {
            // A host edit that was attempted but not verified still records a null history entry.
            if (result.result.attempted) recordHistory(null, id)
            notice(id, "删除未完成，输入框内容或位置已变化")
            return@also
        }
        recordHistory(
            HostUndo(result.anchor, "", result.range.source, null, revision = intent.revision, expectedAfter = result.result.after, id = id),
            id
        )
        teaching(id, intent.teaching, if (intent.action == 1) "delete_paragraph" else "delete_full")
    }
}
