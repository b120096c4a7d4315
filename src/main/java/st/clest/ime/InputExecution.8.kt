package st.clest.ime

import android.os.SystemClock
import java.util.concurrent.CancellationException
import org.json.JSONObject
import st.clest.interaction.ReadEffect

class InputExecution(
    val hostPort: InputHostPort,
    val presentation: InputPresentationPort,
    private val resources: InputResources,
    private val candidateEffect: ReadEffect<DecodeWork, Unit>,
    private val history: CommandHistory<HostUndo>,
    private val commands: CommandExecutor<Submission>,
) {
    @Volatile private var engine: Engine? = null

    @Volatile private var personalStamp: String? = null

    private var decoderRunning = false

    private var pendingDecode: DecodeRequest? = null

    private var candidateBarrier: CandidateBarrier? = null

    private class CandidatesUnavailable : InputDependencyUnavailable()

    /**
     * Fails the barrier only when owner, epoch and revision all match, so a stale decode cannot
     * fail a barrier that is waiting on a newer revision.
     */
    private fun failCandidateBarrier(owner: Engine, id: Long, revision: Long) {
        requireInputThread()
        val barrier = candidateBarrier
        if (
            barrier != null &&
                barrier.owner === owner &&
                barrier.epoch == id &&
                barrier.revision == revision
        ) {
            // Cleared before replying, so code run by the reply never sees the old barrier.
            clearCandidateBarrier()
            barrier.reply(Result.failure(CandidatesUnavailable()))
        }
    }

    /**
     * Ignores revision and fails whatever barrier this owner and epoch hold.
     */
    private fun failCandidateBarrier(owner: Engine, id: Long) {
        requireInputThread()
        val barrier = candidateBarrier
        if (barrier != null && barrier.owner === owner && barrier.epoch == id) {
            failCandidateBarrier(owner, id, barrier.revision)
        }
    }

    private fun cancelCandidateBarrier() {
        requireInputThread()
        val barrier = candidateBarrier
        clearCandidateBarrier()
        barrier?.reply?.invoke(Result.failure(CancellationException()))
        // A cancelled barrier also makes queued commands invalid.
        commands.invalidate()
    }

    private fun requestCandidateDecode(
        owner: Engine,
        id: Long,
        state: JSONObject,
        started: Long,
        continueCandidates: Boolean,
        stage: String,
    ) {
        requireInputThread()
        if (
            !state.optBoolean("decoding") ||
                owner !== engine ||
                id != epoch ||
                dead
        ) {
            failCandidateBarrier(owner, id, state.optLong("revision"))
            return
        }
        // Only the newest request is kept. A running decode picks it up when it completes.
        pendingDecode =
            DecodeRequest(owner, id, state.getLong("revision"), started, continueCandidates, stage)
        if (!decoderRunning) startCandidateDecode()
    }

    /**
     * Errors from "fail_decode" are swallowed. The barrier for this revision fails whether or not
     * the engine is still current.
     */
    private fun decodeFailed(request: DecodeRequest) {
        if (request.owner === engine && request.epoch == epoch && !dead) {
            runCatching { request.owner.call("fail_decode", "revision" to request.revision) }
                .getOrNull()
                ?.let { publishDisplay(it, request.epoch) }
        }
        failCandidateBarrier(request.owner, request.epoch, request.revision)
    }

    private fun startCandidateDecode() {
        requireInputThread()
        val prepared = pendingDecode ?: return
        if (prepared.owner !== engine || prepared.epoch != epoch || dead) {
            pendingDecode = null
            failCandidateBarrier(prepared.owner, prepared.epoch, prepared.revision)
            return
        }
        val worker =
            try {
                val forkStarted = SystemClock.elapsedRealtimeNanos()
                try {
                    prepared.owner.forkSnapshot()
                } finally {
                    InteractionMetrics.elapsed("input_decode_fork", forkStarted)
                }
            } catch (exception: Exception) {
                pendingDecode = null
                decodeFailed(prepared)
                return
            }
        // Set before submitting and reset if the effect rejects the work, so the forked worker is
        // closed and never left running.
        decoderRunning = true
        if (!candidateEffect.submit(DecodeWork(prepared, worker))) {
            decoderRunning = false
            worker.close()
            pendingDecode = null
            decodeFailed(prepared)
        }
    }

    private fun completeCandidateDecode(
        request: DecodeRequest,
        worker: Engine,
        decodeError: Exception?,
    ) {
        requireInputThread()
        val current = request.owner === engine && request.epoch == epoch && !dead
        val snapshotResult = if (current) runCatching { request.owner.call("snapshot") } else null
        var adoptionError =
            snapshotResult?.exceptionOrNull() ?: if (current) decodeError else null
        var latestSnapshot = snapshotResult?.getOrNull()
        val adoption =
            if (current && decodeError == null) {
                runCatching { request.owner.adoptDecoder(worker, request.revision) }
                    .onFailure { adoptionError = it }
                    .getOrNull()
                    ?.also { latestSnapshot = it.snapshot }
                    ?.takeIf { it.adopted }
                    ?.also {
                        // A newer pending revision must stay queued; only the adopted revision is
                        // dropped.
                        if (pendingDecode?.revision == request.revision) {
                            pendingDecode = null
                        }
                    }
                    .also {
                        // Counts every null adoption, including adoptDecoder throwing.
                        if (it == null) InteractionMetrics.count("input_decode_superseded")
                    }
            } else null
        if (adoption != null) {
            decoderRunning = false
            publishDisplay(
                adoption.snapshot,
                request.epoch,
                request.started,
                request.continueCandidates,
                true,
                onPublished = { InteractionMetrics.elapsed(request.stage, request.started) },
            )
            resumeCandidateBarrier(request.owner, request.epoch, adoption.snapshot)
        } else {
            decoderRunning = false
            // This request is stale. Drop it, fail its own barrier, then try any newer request;
            // startCandidateDecode rejects that one too if it is stale.
            if (!current) {
                if (pendingDecode === request) pendingDecode = null
                failCandidateBarrier(request.owner, request.epoch, request.revision)
                if (pendingDecode != null) startCandidateDecode()
            } else if (latestSnapshot?.optBoolean("decoding") == true) {
                // An error with no revision change stops here, so the same failing decode is not
                // retried forever.
                if (adoptionError != null && latestSnapshot.optLong("revision") == request.revision) {
                    pendingDecode = null
                    decodeFailed(request)
                } else {
                    if (pendingDecode?.revision != latestSnapshot.optLong("revision")) {
                        // The retry targets the engine's latest revision. Its start time is reset
                        // to 0 because the retry was not started by input.
                        pendingDecode =
                            request.copy(revision = latestSnapshot.getLong("revision"), started = 0L)
                    }
                    startCandidateDecode()
                }
            } else {
                pendingDecode = null
                // Decoding has finished, so any barrier for this epoch is resumed from the latest
                // snapshot or failed, never left waiting.
                if (latestSnapshot == null || !resumeCandidateBarrier(request.owner, request.epoch, latestSnapshot)) {
                    failCandidateBarrier(request.owner, request.epoch)
                }
            }
        }
    }

    private suspend fun publish(
        s: JSONObject,
        id: Long,
        started: Long = 0L,
        continueCandidates: Boolean = false,
        coalesce: Boolean = false,
        compositionUndo: HostUndo? = null,
        onPublished: suspend () -> Unit = {},
    ) {
        requireInputThread()
        val replacementUndo =
            hostComposition
                ?.text
                ?.takeIf { it != s.optString("selected_text") }
                ?.let { replacement ->
                    val update =
                        hostPort.updateComposition(
                            target = id,
                            text = s.optString("selected_text"),
                            finish = false,
                            undo = null,
                        )
                    // An unverified host update abandons the composition. The draft is kept unless
                    // input is sensitive, history and preview are cleared, and the engine's
                    // "clear" snapshot is published instead.
                    if (!update.verified) {
                        if (!sensitive) {
                            rememberDraft(s.optJSONArray("all_units") ?: s.getJSONArray("units"))
                        }
                        recordHistory(null, id)
                        presentation.clearPreview(id)
                        notice(id, update.reason)
                        engine?.event("clear")?.let { publish(it, id) }
                        return
                    }
                    // Undo and redo take the host's verified text as their after state, so undoing
                    // matches what the host actually holds.
                    val view = history.view()
                    history.replace(
                        id,
                        view.undo?.copy(after = update.after),
                        view.redo?.copy(after = update.after),
                    )
                    projectHistory()
                    compositionUndo?.copy(after = update.after)
                }
                ?: compositionUndo
        publishDisplay(
            s,
            id,
            started,
            continueCandidates,
            coalesce,
            replacementUndo,
            onPublished,
        )
        if (s.optBoolean("decoding")) {
            engine?.let {
                requestCandidateDecode(it, id, s, started, continueCandidates, "personal_decode")
            }
        }
    }

    private fun publishDisplay(
        s: JSONObject,
        id: Long,
        started: Long = 0L,
        continueCandidates: Boolean = false,
        coalesce: Boolean = false,
        publishedUndo: HostUndo? = null,
        onPublished: suspend () -> Unit = {},
    ) {
        // History is revised before the snapshot is posted.
        reviseHistory(s.getLong("revision"), id, publishedUndo)
        presentation.postSnapshot(
            s,
            id,
            started,
            continueCandidates,
            coalesce,
            onPublished,
        )
    }

    private fun loadPersonal() {
        val current = engine ?: return
        try {
            personalStamp = resources.restore(current, personalStamp)
        } catch (exception: Exception) {
            // On failure the old stamp is kept and the engine is scheduled to reload.
            prepareEngineReload()
        }
    }

}
