package st.clest.ime

import org.json.JSONObject
import st.clest.interaction.InteractionOwner

class InputExecution(
    internal val presentation: InputPresentationPort,
    private val history: CommandHistory<HostUndo>,
) {

    @Volatile
    private var engine: Engine? = null

    private fun simpleHistory(edit: HostUndo?): Boolean = edit != null &&
        !edit.localOnly &&
        edit.after != null &&
        edit.documentAfter == null &&
        edit.engineRevision == null &&
        edit.emojiHistoryBefore == null &&
        edit.symbolHistoryBefore == null

    private suspend fun restoreRelativeHistory(
        e: Engine,
        id: Long,
        forward: Boolean,
        edit: HostUndo,
        teaching: String,
        receipt: InteractionOwner.Receipt,
        port: RelativeBinding,
    ) {
        val writes = retainRelative(id, port)
        writes.awaitingFacts += 1
        // Becomes true once the finish callback has settled the pending fact itself.
        var done = false
        val permit = try {
            port.acquire(writes)
        } catch (exception: Exception) {
            // If acquiring the permit fails, the count and the retained writes are undone before
            // rethrowing, since the outer try never starts.
            writes.awaitingFacts -= 1
            releaseRelative(writes)
            throw exception
        }
        try {
            var after: JSONObject? = null
            port.edit(
                permit = permit,
                writes = writes,
                operation = edit.replaced,
                allow = {
                    receipt.allowIndependent()
                    receipt.executionCompleted()
                },
                finish = finish@{ result ->
                    try {
                        // An unverified result leaves the history entry unconsumed and records
                        // nothing for this id.
                        if (!result.result.verified) {
                            recordHistory(null, id)
                            return@finish
                        }
                        // Throws IllegalStateException if the history entry cannot be consumed;
                        // the catch below then stops the writes and rethrows.
                        check(history.consume(id, forward, edit))
                        projectHistory()
                        learningWrite = null
                        val state = if (edit.personalInverse != null) {
                            e.call("restore_personal", "token" to edit.personalInverse)
                        } else {
                            e.call("snapshot")
                        }
                        after = state
                        if (edit.personalInverse != null && !sensitive) {
                            savePersonal(e)
                            schedulePersonal(e, id, state)
                        }
                        val restored = edit.copy(
                            after = result.result.after,
                            replaced = edit.replaced,
                            inserted = edit.inserted,
                            engineRevision = state.getLong("revision"),
                            personalInverse = edit.personalInverse?.let { state.getLong("personal_inverse") },
                        )
                        // Redo records the restored edit afresh, while undo replaces the existing
                        // entry for this id.
                        if (forward) {
                            history.record(id, restored)
                        } else {
                            history.replace(id, null, restored)
                        }
                        projectHistory()
                    } catch (exception: Exception) {
                        writes.stop()
                        throw exception
                    } finally {
                        done = true
                        writes.awaitingFacts -= 1
                    }
                },
                original = requireNotNull(edit.after),
                replacement = edit.inserted,
                continueResult = { result ->
                    presentation.relativeResult(
                        id,
                        result,
                        edit.replaced,
                        false,
                        InputEditKind.RESTORE,
                        null,
                    )
                    if (!result.result.verified) {
                        notice(id, result.result.reason)
                        // Unverified results show a notice and skip statistics, the state display
                        // and teaching.
                        return@edit
                    }
                    statistics(
                        id = id,
                        map = mapOf((if (forward) "redo" else "undo") to 1L),
                    )
                    after?.let { state ->
                        presentation.display(state, id)
                    }
                    teaching(id, teaching, if (forward) "redo" else "undo")
                },
            )
        } finally {
            if (!done) writes.awaitingFacts -= 1
            permit.close()
            releaseRelative(writes)
        }
    }

    private suspend fun loadCandidatePage(e: Engine, id: Long, request: CandidatePages.Request) {
        // Any failure of the page call becomes a null page, which is still passed on so the
        // request is always answered.
        val page = runCatching {
            e.call(
                "page",
                "revision" to request.revision,
                "offset" to request.offset,
                "limit" to 64,
            )
        }.getOrNull()
        presentation.candidatePage(id, request, page)
    }

}
