package st.clest.ime

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import st.clest.interaction.InteractionOwner
import st.clest.interaction.ReadEffect

class InputExecution {
    @JvmField internal val presentation: InputPresentationPort

    @Volatile private var engine: Engine? = null
    private var learningBusy: Boolean = false
    private var pendingPersonal: PersonalRequest? = null
    @Volatile private var personalStamp: String? = null
    private val personalWorker: ReadEffect<LearningWork, Unit>
    private val writeReceipt: AtomicReference<LearningFeedback?>
    private val history: CommandHistory<HostUndo>

    private suspend fun literalOnWorker(
        e: Engine,
        id: Long,
        text: String,
        learnKeys: Boolean,
        verified: suspend () -> Unit,
        done: suspend () -> Unit,
        allow: () -> Boolean = { true },
        statisticsSource: String = "manual",
        receipt: InteractionOwner.Receipt? = null,
        binding: RelativeBinding? = null,
    ) {
        // Clearing the learning write up front means a later backspace retracts nothing from
        // earlier learning. This happens even when allow() then refuses.
        learningWrite = null
        if (!allow()) return
        val state = e.readEditState()
        if (state.hasComposition) {
            notice(id, "请先选词或按回车原样上屏")
            return
        }
        relativeEffect(id, receipt, binding) { writes ->
            relativeHostEdit(
                id,
                writes,
                binding,
                text,
                receipt,
                learnKeys,
                statisticsSource,
                allow,
                { edit ->
                    hostHistoryRevision(e, state)?.let { revision ->
                        recordHistory(
                            if (edit.result.verified && edit.result.after != null && edit.before != null) {
                                // Only a verified edit with both anchors known gets an undo entry.
                                // Otherwise null is recorded.
                                HostUndo(
                                    edit.result.after!!,
                                    text,
                                    checkNotNull(edit.before).selected,
                                    null,
                                    compositionRevision = revision,
                                )
                            } else {
                                null
                            },
                            id,
                        )
                    }
                },
            ) { edit ->
                if (edit.result.verified) verified()
                done()
            }
        }
    }

    // Runs the caller's edit hook, then marks the edit as published and releases one awaited fact,
    // also when the hook fails.
    private fun relativeHostEditAccept(
        onEdit: ((HostEdit) -> Unit)?,
        writes: RelativeWrites?,
        publicVisible: Ref.BooleanRef,
        edit: HostEdit,
    ) {
        requireInputThread()
        try {
            if (onEdit != null) {
                try {
                    onEdit(edit)
                } catch (thrown: Exception) {
                    // Further relative writes are stopped before the failure propagates. The
                    // finally block still marks the fact as settled.
                    writes?.stop()
                    throw thrown
                }
            }
        } finally {
            publicVisible.element = true
            if (writes != null) {
                writes.awaitingFacts = writes.awaitingFacts - 1
            }
        }
    }

    private fun relativeHostEditReceiptDone(receipt: InteractionOwner.Receipt) {
        receipt.allowIndependent()
        receipt.executionCompleted()
    }

    private suspend fun backspace(
        e: Engine,
        id: Long,
        receipt: InteractionOwner.Receipt?,
        binding: RelativeBinding?,
    ) {
        val state = e.readEditState()
        if (state.hasComposition) {
            learningWrite = null
            deleteComposition(e, id, e.call("snapshot"), 1)
            return
        }
        var learning: LearningProjection? = null
        relativeEffect(id, receipt, binding) { writes ->
            relativeHostEdit(
                id,
                writes,
                binding,
                null,
                receipt,
                onEdit = { edit ->
                    val result = edit.result
                    val before = edit.before
                    hostHistoryRevision(e, state)?.let { revision ->
                        if (edit.removed.isNotEmpty() || result.attempted || before == null) {
                            recordHistory(
                                if (result.verified && result.after != null) {
                                    HostUndo(
                                        result.after!!,
                                        "",
                                        edit.removed,
                                        null,
                                        compositionRevision = revision,
                                    )
                                } else {
                                    null
                                },
                                id,
                            )
                        }
                    }
                    if (before == null) {
                        learningWrite = null
                    } else {
                        learning = acceptDeletedLearning(e, id, state.session, before, result, edit.removed)
                    }
                },
            ) {
                learning?.let { projection -> displayLearningProjection(projection) }
            }
        }
    }

    // The engine revision, or null once the session or input revision moved on since the edit started.
    private fun hostHistoryRevision(e: Engine, state: Engine.EditState): Long? {
        requireInputThread()
        val current = e.readEditState()
        val revision = current.revision
        // This returns the current revision, not the one read at the start, and only while session
        // and input revision are unchanged.
        if (current.session == state.session && current.inputRevision == state.inputRevision) {
            return revision
        }
        return null
    }

    private fun retractDeletedLearning(
        e: Engine,
        id: Long,
        engineSession: Long,
        before: EditorAnchor,
        result: EditOutcome,
        deleted: String,
    ) {
        val projection = acceptDeletedLearning(e, id, engineSession, before, result, deleted) ?: return
        presentation.postLearning(projection.epoch, projection.previous, projection.updated)
    }

    private fun acceptDeletedLearning(
        e: Engine,
        id: Long,
        engineSession: Long,
        before: EditorAnchor,
        result: EditOutcome,
        deleted: String,
    ): LearningProjection? {
        requireInputThread()
        val write = learningWrite ?: return null
        val after = result.after
        // Retraction needs a verified edit with a known result, a non-sensitive field, the current
        // epoch and the engine session the write came from.
        val remaining = if (result.verified && after != null && !sensitive && id == epoch &&
            write.engineSession == engineSession
        ) {
            write.retained(before, after, deleted, SystemClock.elapsedRealtimeNanos())
        } else {
            null
        }
        if (remaining != null && after != null) {
            // This is read before retract_personal runs, so history entries made on the
            // pre-retraction state can still be matched afterwards.
            val revision = e.readEditState().revision
            val state = try {
                e.call(
                    "retract_personal",
                    "personal_revision" to write.personalVersion,
                    "token" to write.token,
                    "remaining" to remaining,
                )
            } catch (_: Exception) {
                // compareAndSet clears the receipt only while it still holds this write, so a
                // newer write is never dropped.
                writeReceipt.compareAndSet(write, null)
                presentation.postNotice(id, "删除已完成，本次学习未能更新")
                return null
            }
            savePersonal(e)
            writeReceipt.compareAndSet(
                write,
                if (remaining != 0) {
                    write.copy(
                        personalVersion = state.getLong("personal_revision"),
                        stamp = personalStamp ?: write.stamp,
                        remaining = remaining,
                        after = after,
                    )
                } else {
                    null
                },
            )
            schedulePersonal(e, id, state)
            if (state.optBoolean("decoding")) {
                requestCandidateDecode(e, id, state, 0L, false, "personal_decode")
            }

            // Entries recorded against the pre-retraction revision are moved onto the retracted state.
            fun rebase(undo: HostUndo?): HostUndo? {
                if (undo == null) return null
                // Only entries recorded against the revision read before the retraction are
                // rebased. Entries from any other revision are returned unchanged.
                if (undo.compositionRevision != revision) return undo
                return undo.copy(
                    compositionRevision = state.getLong("revision"),
                    engineRevision = undo.engineRevision?.let { state.getLong("revision") },
                    personalInverse = if (!undo.localOnly && undo.after === after) {
                        state.getLong("personal_inverse")
                    } else {
                        undo.personalInverse
                    },
                )
            }

            val view = history.view()
            history.replace(id, rebase(view.undo), rebase(view.redo))
            projectHistory()
            return LearningProjection(id, revision, state, after)
        }
        writeReceipt.compareAndSet(write, null)
        return null
    }

    suspend fun displayLearningProjection(projection: LearningProjection) {
        presentation.learning(projection.epoch, projection.previous, projection.updated)
    }

    private fun schedulePersonal(e: Engine, id: Long, state: JSONObject) {
        // States without a personal revision schedule no learning.
        if (!state.has("personal_revision")) return
        // A newer request overwrites an unstarted one, so only the latest personal revision is
        // forked.
        pendingPersonal = PersonalRequest(e, id, state.getLong("personal_revision"))
        startLearning()
    }

    private fun startLearning() {
        // At most one learning fork is in flight. The next request starts from completeLearning.
        if (learningBusy) return
        val request = pendingPersonal ?: return
        pendingPersonal = null
        // Requests are dropped once the execution is dead, the epoch changed, or the engine was
        // replaced. The engine check compares identity.
        if (dead || request.epoch != epoch || request.engine !== engine) return
        try {
            val work = LearningWork(request, request.engine.forkPersonal(request.version))
            ExecutionTrace.mark(ExecutionTrace.Event.LEARNING_QUEUED)
            learningBusy = personalWorker.submit(work)
            // When the worker rejects the work, no one else will own the fork, so it is closed
            // here.
            if (!learningBusy) {
                work.fork.close()
            }
        } catch (_: Exception) {
            // Learning is best-effort; a failed fork skips this round.
        }
    }

    private fun completeLearning(work: LearningWork, error: Exception?) {
        learningBusy = false
        val request = work.request
        // Only a successful fork that is still current is adopted. A failure to adopt is ignored,
        // and the next pending request still starts.
        if (error == null && !dead && request.epoch == epoch && request.engine === engine) {
            runCatching { request.engine.adoptPersonal(work.fork) }
        }
        startLearning()
    }
}
