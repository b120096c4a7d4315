package st.clest.ime

internal class InputExecution(
    private val hostPort: InputHostPort,
    private val presentation: InputPresentationPort,
) {
    @Volatile
    private var engine: Engine? = null

    private suspend fun Engine.commitScopedShortcut(id: Long, intent: EditIntent.ScopedShortcut) {
        // A shortcut from another session or an older revision is stale, so its editing handle is
        // cancelled rather than left open.
        if (id != intent.session || readEditState().revision != intent.revision) {
            intent.editing.cancel()
            return
        }
        val result = hostPort.range(session = id, editing = intent.editing, shortcut = ShortcutCondition(
            key = intent.key,
            generation = intent.generation,
            entries = intent.entries,
            binding = intent.binding.id,
        )) ?: return
        if (!result.result.verified) {
            // An unverified result still goes into history, with no edit, when the host actually
            // attempted the change.
            if (result.result.attempted) recordHistory(edit = null, id = id)
            notice(id, result.result.reason)
            return
        }
        // Only delete and cut get an undo entry, and only when the host reported the text after
        // the change.
        if (intent.binding.id in setOf("delete", "cut") && result.result.after != null) {
            recordHistory(edit = HostUndo(
                anchor = result.anchor,
                statements = "",
                reading = result.range.source,
                before = null,
                revision = intent.revision,
                after = result.result.after,
                session = id,
            ), id = id)
        }
        if (intent.binding.id in setOf("copy", "cut")) {
            notice(id, if (intent.binding.id == "copy") "已复制" else "已剪切")
        }
        if (intent.binding.id == "copy") teaching(id, intent.teaching, "shortcut_copy")
    }

    private suspend fun Engine.clearDetachedComposition(session: Long) {
        val before = call("snapshot")
        // The draft prefers "all_units" over "units" and is never kept for a sensitive engine.
        if (before.hasComposition() && !sensitive) rememberDraft(before.optJSONArray("all_units") ?: before.getJSONArray("units"))
        val reset = if (before.hasComposition()) event("clear") else before
        publish(reset, session) { presentation.emit(session, InputUiEvent.SessionReady) }
    }

    private suspend fun Engine.editComposition(id: Long, intent: EditIntent.Composition) {
        val (operation, driver, before, focus) = intent
        // Read before applying the edit, so the anchor reflects the pre-edit state.
        val expected = hostPort.readAnchor(id)
        val after = CompositionEdit.apply(
            engine = this,
            operation = operation,
            driver = driver,
            focus = before,
        ) ?: return
        if (operation in setOf("input_tone", "input_segmentation")) rememberCompositionEdit(after, id, expected)
        statistics(
            id,
            counters = mapOf((if (operation in setOf("input_segment", "input_end")) "composition_focus" else "composition_edit") to 1L),
        )
        publish(
            snapshot = after,
            session = id,
            clearCandidate = operation in setOf("input_reopen", "input_segment", "input_segmentation", "input_end"),
        ) { editCompositionHandler(operation, id, focus) }
    }
}
