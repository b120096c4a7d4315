package st.clest.ime

import st.clest.interaction.InteractionOwner

class InputExecution {
    @Volatile private var engine: Engine? = null
    private val hostPort: InputHostPort
    private val presentation: InputPresentationPort
    private val history: CommandHistory<HostUndo>

    private suspend fun restoreHistory(
        e: Engine,
        id: Long,
        forward: Boolean,
        expected: HostUndo?,
        teaching: String?,
        receipt: InteractionOwner.Receipt?,
        port: RelativeBinding?
    ) {
        val item = history.select(id, forward)
        // A caller that names an expected item gets no notice at all if the selection no longer is
        // that exact instance.
        if (expected != null && item !== expected) return
        val label = if (forward) "重做" else "撤销"
        // Nothing left to undo: reopen the last selected unit instead.
        if (item == null && !forward) {
            val snapshot = e.call("snapshot")
            val selected = snapshot.optJSONArray("selected")
            val count = selected?.length() ?: 0
            if (count > 0) {
                // The snapshot revision ties this request to the state just read. count - 1 is the
                // last selected unit.
                val reopened = e.call("reopen_selected",
                    "revision" to snapshot.getLong("revision"),
                    "index" to count - 1)
                publish(reopened, id)
                return
            }
        }
        if (item == null) {
            notice(id, "暂无可${label}的操作")
            return
        }
        val before = e.call("snapshot")
        val snapshotRevision = before.getLong("revision")
        val verified = when {
            // The entry is stale when it belongs to another session or the composition revision
            // has moved since it was recorded. The history is then cleared rather than applied.
            item.session != id || item.compositionRevision != snapshotRevision -> {
                recordHistory(null, id)
                notice(id, "输入已变化，${label}停止")
                return
            }
            // The relative path is used only for a direct port with no live composition, outside
            // sensitive or recording input, and with a readable host.
            simpleHistory(item) &&
                port?.direct == true &&
                !hasComposition(before) &&
                !sensitive &&
                !hostPort.recording &&
                hostPort.readable -> {
                restoreRelativeHistory(e, id, forward, item, teaching, receipt, port)
                return
            }
            else -> hostPort.restore(id, item)
        }
        val restored = verified.outcome
        if (!restored.verified) {
            recordHistory(null, id)
            notice(id, restored.reason)
            return
        }
        // After the host has already restored, failing to consume the same entry throws, so
        // history cannot silently disagree with the host.
        if (!history.consume(id, forward, item)) error("Check failed.")
        projectHistory()
        statistics(id, counters = mapOf((if (forward) "redo" else "undo") to 1L))
        learningWrite = null
        val update = when {
            item.personalInverse != null ->
                e.call("restore_personal", "token" to item.personalInverse)
            item.engineRevision != null ->
                e.call(if (forward) "redo" else "undo")
            else -> e.call("snapshot")
        }
        // Personal data is saved only when engine or personal state changed, and never for
        // local-only or sensitive input.
        if ((item.engineRevision != null || item.personalInverse != null) &&
            !item.localOnly &&
            !sensitive
        ) {
            savePersonal(e)
            schedulePersonal(e, id, update)
        }
        val hostAfter = restored.after
        // Store the post-restore state so the opposite step can verify against it.
        var next = item.copy(
            hostAfter = hostAfter,
            engineRevision = if (item.engineRevision != null) update.getLong("revision") else null,
            emojiHistoryBefore = verified.emoji,
            symbolHistoryBefore = verified.symbols,
            imageRevision = update.getLong("revision"),
            personalInverse = if (item.personalInverse != null) {
                update.getLong("personal_inverse")
            } else null,
            expectedDocument = verified.document
        )
        val remaining = update.optString("selected_text")
        // Recompose leftover selected text only when the host holds no composition of its own.
        if (remaining.isNotEmpty() && hostComposition == null) {
            val composed = hostPort.updateComposition(id, update.optString("selected_text"), false, hostAfter)
            if (!composed.verified) {
                if (!sensitive) {
                    rememberDraft(update.optJSONArray("all_units") ?: update.getJSONArray("units"))
                }
                recordHistory(null, id)
                presentation.clearPreview(id)
                notice(id, composed.reason)
                publish(e.event("clear"), id)
                return
            }
            next = next.copy(hostAfter = composed.after)
        }
        if (forward) history.record(id, next) else history.replace(id, null, next)
        projectHistory()
        publish(update, id) {
            presentation.emit(id, InputUiEvent.Recents(item.emojiHistoryBefore, item.symbolHistoryBefore))
            teaching(id, teaching, if (forward) "redo" else "undo")
            if (!forward && expected != null) teaching(id, teaching, "ai_restored")
        }
    }
}
