package st.clest.ime

import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import org.json.JSONArray
import org.json.JSONObject

class InputExecution(
    private val ownerLane: ReplyLane,
    private val worker: ScheduledThreadPoolExecutor,
    private val hostPort: InputHostPort,
    private val presentation: InputPresentationPort,
) {
    private val statisticsScope = ThreadLocal<CommandBinding?>()

    @Volatile private var engine: Engine? = null
    private var candidateBarrier: CandidateBarrier? = null
    private var candidateTimeout: ScheduledFuture<*>? = null

    private suspend fun deleteSelection(session: Engine, epoch: Long, edit: EditIntent.DeleteRange) {
        if (edit.composing) {
            val small = session.call("snapshot")
            // A snapshot whose revision moved past the edit drops the edit. The count is capped at
            // the composition's units.
            if (small.getLong("revision") != edit.revision) return
            deleteComposition(session, epoch, small, edit.count.coerceAtMost(edit.units), true)
            return
        }
        val current = session.call("snapshot")
        if (current.optLong("revision") != edit.revision) return
        val before = edit.expected ?: return
        val result = hostPort.selection(
            epoch,
            before,
            edit.text,
            learningWrite != null && !sensitive,
        ) ?: return
        recordHistory(
            if (result.outcome.verified && result.document != null) {
                HostUndo(
                    result.outcome.after,
                    "",
                    edit.text,
                    null,
                    revision = edit.revision,
                    expectedDocument = result.document,
                    epoch = epoch,
                )
            } else {
                null
            },
            epoch,
        )
        if (result.outcome.verified) teaching(epoch, edit.teaching, "delete_range") else notice(epoch, result.outcome.reason)
        result.before?.let {
            retractDeletedLearning(session, epoch, current.getLong("session"), it, result.outcome, edit.text)
        }
    }

    private suspend fun restoreDraft(session: Engine, epoch: Long, edit: EditIntent.Draft) {
        val current = session.call("snapshot")
        if (current.hasComposition() || current.optLong("session") != edit.engineSession ||
            current.optLong("revision") != edit.revision
        ) {
            return
        }
        if (!presentation.draft(edit, null)) return
        if (edit.restore) {
            val restore = session.event(
                "restore",
                "units" to JSONArray(edit.saved.units),
            )
            // If the presentation rejects the restored state, the engine composition is cleared.
            if (presentation.draft(edit, restore) || !edit.restore) return
            publish(session.event("clear"), epoch)
            return
        }
        if (presentation.draft(edit, current) || !edit.restore) return
        publish(session.event("clear"), epoch)
    }

    private suspend fun queryCandidate(session: Engine, epoch: Long, query: EditIntent.CandidateQuery) {
        // && binds tighter than ||, so learned queries are dropped only in sensitive mode, and any
        // query from another session is dropped.
        if (epoch != query.session || query.kind == CandidateQueryKind.LEARNED && sensitive) return
        if (!presentation.candidateQueryCurrent(query)) return
        val observation = when (query.kind) {
            CandidateQueryKind.READINGS -> session.call(
                "candidate_readings",
                "revision" to query.revision,
                "candidate" to query.candidate,
            )
            CandidateQueryKind.LEARNED -> session.call("learned_candidates", "revision" to query.revision)
        }
        presentation.candidateQueryResult(query, observation)
    }

    private class CandidatesUnavailable : InputDependencyUnavailable()

    private fun resumeCandidateBarrier(session: Engine, epoch: Long, state: JSONObject): Boolean {
        requireInputThread()
        val wait = candidateBarrier ?: return false
        /**
         * The reply is delivered only for the same engine instance, epoch and a matching revision.
         * Any other state leaves the waiter pending.
         */
        if (wait.owner !== session || wait.epoch != epoch ||
            !candidateBarrierMatches(wait.revision, state)
        ) {
            return false
        }
        /**
         * The barrier is cleared before replying, so a resumed caller that starts a new wait
         * passes the single-wait check.
         */
        clearCandidateBarrier()
        wait.reply(Result.success(state))
        return true
    }

    private suspend fun withDecodedCandidates(
        session: Engine,
        epoch: Long,
        initial: JSONObject,
        body: suspend (JSONObject) -> Unit,
    ) {
        requireInputThread()
        if (initial.optBoolean("decode_unavailable")) throw CandidatesUnavailable()
        val snapshot = if (!initial.optBoolean("decoding")) {
            initial
        } else {
            @Suppress("UNCHECKED_CAST")
            ownerLane.awaitReply(ExecutionTrace.Dependency.CANDIDATES) { waiting: Continuation<Any?> ->
            check(candidateBarrier == null)
            val revision = initial.getLong("revision")
            val binding = statisticsScope.get()
            // Resumes the waiting caller under the statistics binding active when the wait began.
            val barrier = CandidateBarrier(session, epoch, revision) { result ->
                withStatistics(binding) { waiting.resumeWith(result) }
            }
            candidateBarrier = barrier
            // The timeout fails the wait only if this barrier is still installed, so a late timer
            // never fails a newer wait or one already resumed. It fires after 2500 ms.
            candidateTimeout = worker.schedule(
                {
                    if (candidateBarrier === barrier) {
                        failCandidateBarrier(session, epoch, revision)
                    }
                },
                2500L,
                TimeUnit.MILLISECONDS,
            )
            requestCandidateDecode(session, epoch, initial, 0L, false, "candidate_required_compute")
        } as JSONObject
        }
        // The engine, epoch or liveness may have changed while waiting, so the body runs only
        // against the session that started the wait.
        if (engine !== session || epoch != this.epoch || dead) {
            throw CancellationException()
        }
        body(snapshot)
    }

}
