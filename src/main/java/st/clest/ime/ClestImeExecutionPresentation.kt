/*
 * Adapts the presentation port to ClestImeService by routing each callback into the service's
 * presentation context. Suspending methods run their work through service.onPresentation and
 * return its result. The post methods instead queue work on snapshotPublication, uiLane, main or
 * transport and return at once. Several queued blocks re-check that the service is not dead and
 * that the captured epoch, or input generation and attempt, still match. That way, results built
 * for an earlier state are dropped.
 */
package st.clest.ime

import org.json.JSONArray
import org.json.JSONObject
import st.clest.interaction.EditHistory

internal class ClestImeExecutionPresentation(
    private val service: ClestImeService
) : InputPresentationPort {

    override val predictionSequence: Long
        get() = service.predictionSequence

    override val predictionActivation: Long?
        get() = FeaturePlugins.activation(service, "prediction")

    override fun rememberDraft(units: JSONArray) {
        service.rememberDraft(units)
    }

    override fun postSnapshot(
        state: JSONObject,
        epoch: Long,
        started: Long,
        continueCandidates: Boolean,
        coalesce: Boolean,
        after: suspend () -> Unit
    ) {
        // The statistics scope is captured on the caller's thread so the deferred UI work can be
        // bound to it again through withStatistics.
        val scope = service.statisticsScope.get()
        // The caller chooses whether this publication may be coalesced, while postLearning always
        // passes false.
        service.snapshotPublication.publish(coalesce = coalesce) {
            // The live check rejects the work once the service is dead or its epoch no longer
            // equals the epoch this snapshot was built for.
            service.uiLane.start<Unit>(
                live = { !service.dead && epoch == service.epoch },
                bind = { work -> service.withStatistics(scope, work) },
                done = {}
            ) {
                service.onPresentation { runSnapshotDisplay(service, state, epoch, started, continueCandidates, after) }
            }
        }
    }

    override suspend fun display(
        state: JSONObject,
        epoch: Long,
        started: Long,
        continueCandidates: Boolean,
        after: suspend () -> Unit
    ) {
        // Unlike postSnapshot, this runs the display immediately inside the presentation context,
        // with no uiLane liveness check or statistics binding.
        service.onPresentation { DisplayAction(service, state, epoch, started, continueCandidates, after)() }
    }

    override fun postHistory(view: EditHistory.View<HostUndo>) {
        // History views are posted without any dead or epoch check.
        service.uiLane.post { service.displayHistory(view) }
    }

    override fun postLearning(epoch: Long, previous: Long, state: JSONObject) {
        // Learning restores are never coalesced and bind no statistics scope, unlike snapshots.
        service.snapshotPublication.publish(coalesce = false) {
            service.uiLane.start<Unit>(
                live = { !service.dead && epoch == service.epoch },
                done = {}
            ) {
                service.onPresentation { restoreLearningSnapshot(service, epoch, previous, state) }
            }
        }
    }

    override suspend fun learning(epoch: Long, previous: Long, state: JSONObject) {
        service.onPresentation { restoreLearningSnapshot(service, epoch, previous, state) }
    }

    override suspend fun emit(epoch: Long, event: InputUiEvent) {
        service.onPresentation { applyPresentationEvent(service, epoch, event) }
    }

    override fun postNotice(epoch: Long, text: String) {
        service.main.post {
            // The epoch is compared when the block runs, so a notice queued before an epoch change
            // is dropped.
            if (!service.dead && epoch == service.epoch) service.notice(text)
        }
    }

    override suspend fun clearPreview(epoch: Long) {
        service.onPresentation { ClearPreviewAction(epoch, service)() }
    }

    override suspend fun relativeResult(
        epoch: Long,
        edit: HostEdit,
        text: String?,
        record: Boolean,
        kind: InputEditKind,
        source: String?
    ) {
        service.onPresentation {
            // Prediction context and input tracking are reset before the edit is published, and a
            // null text or source is published as an empty string.
            service.predictionContext.clear()
            service.inputTracker.end()
            service.publishHostEdit(epoch, edit, selection = null, foreground = text.orEmpty(), record = record, kind = kind, source = source.orEmpty())
        }
    }

    override suspend fun candidatePage(epoch: Long, request: CandidatePages.Request, page: JSONObject?) {
        service.onPresentation { CandidatePageAction(service, page, request, epoch)() }
    }

    override suspend fun candidateQueryCurrent(query: EditIntent.CandidateQuery): Boolean {
        return service.onPresentation { CandidateQueryCurrentAction(query)() }
    }

    override suspend fun candidateQueryResult(query: EditIntent.CandidateQuery, result: JSONObject) {
        service.onPresentation { CandidateQueryResultAction(query, result)() }
    }

    override suspend fun draft(request: EditIntent.Draft, state: JSONObject?): Boolean {
        return service.onPresentation { DraftAction(service, request, state)() }
    }

    override suspend fun pasteCurrent(request: EditIntent.Paste): Boolean {
        return service.onPresentation { isPasteStillValid(request, service) }
    }

    override suspend fun pasteDone(request: EditIntent.Paste, success: Boolean) {
        service.onPresentation { notifyPasteDone(request, success) }
    }

    override suspend fun predictionAllowed(request: EditIntent.Prediction): Boolean {
        return service.onPresentation {
            val batch = request.batch
            // The batch must still match the current guard, session and revision
            if (
                !service.predictionGuardCurrent(
                    PredictionGuard(batch.epoch, batch.session, batch.revision, batch.activation, request.selection, batch.personalStamp)
                ) ||
                service.snapshot.optLong("session") != batch.session ||
                service.snapshot.optLong("revision") != batch.revision
            ) return@onPresentation false
            // Predictions are refused while the current snapshot holds a composition, even if
            // every guard matched.
            if (service.snapshot.hasComposition()) return@onPresentation false
            // As the last test, the anchor read for the batch epoch must equal the batch anchor,
            // so a batch built before the cursor moved is rejected.
            service.readAnchor(batch.epoch) == batch.anchor
        }
    }

    override suspend fun predictAfterCommit(epoch: Long, origin: EditorAnchor?, after: EditorAnchor, text: String?) {
        service.onPresentation { runPredictAfterCommit(service, epoch, origin, after, text.orEmpty()) }
    }

    override fun resourceState(ready: Boolean, failed: Boolean, generation: Long, attempt: Long) {
        service.main.post {
            if (
                !service.dead &&
                service.input.generation == generation &&
                service.input.attempt == attempt
            ) {
                // The keyboard view may not have been created yet
                val keyboard = try {
                    service.keyboard
                } catch (_: UninitializedPropertyAccessException) {
                    null
                }
                // Only the initial preparing status is replaced, leaving any other status
                // untouched, and failure takes priority over the sensitive-field status, otherwise
                // the status is cleared.
                if (keyboard != null && keyboard.status == "正在准备输入") {
                    keyboard.status = when {
                        failed -> "输入资源不可用"
                        service.sensitive -> "隐私输入"
                        else -> ""
                    }
                    keyboard.invalidate()
                }
                // The notice appears only when loading failed and the resources are still not
                // ready when the block runs.
                if (failed && !service.input.resourcesReady) {
                    service.notice("词库加载失败，请重新打开键盘或重新安装资源")
                }
            }
        }
    }

    override fun predictionModelReady(generation: Long) {
        service.main.post {
            if (!service.dead && service.input.generation == generation) {
                // Anchor and context are read first, then predictions are cleared, and a new
                // request is made for the current epoch only if both were set.
                val anchor = service.predictionAnchor
                val context = service.predictionRequestContext
                service.clearPredictions()
                if (anchor != null && context != null) {
                    service.requestPredictions(service.epoch, anchor, context)
                }
            }
        }
    }

    override fun offerPrediction(batch: PredictionBatch, generation: Long) {
        service.main.post {
            service.transport.launch {
                // predictionSequence is read when the launched coroutine runs, not when
                // offerPrediction was called.
                offerPredictionBatch(service, batch, generation, this@ClestImeExecutionPresentation.predictionSequence)
            }
        }
    }
}
