package st.clest.ime

import org.json.JSONArray
import org.json.JSONObject
import st.clest.interaction.EditHistory

internal class ClestImeExecutionPresentation(
    private val service: ClestImeService
) : InputPresentationPort {

    override fun getPredictionSequence(): Long {
        return service.predictionSequence
    }

    override fun getPredictionActivation(): Long? {
        return FeaturePlugins.activation(service, "prediction")
    }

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
        // Captured on the calling thread so the deferred work runs under the caller's statistics
        // scope, not whatever is current when the lane starts it.
        val scope = service.statisticsScope.get()
        service.snapshotPublication.publish(coalesce = coalesce) {
            // The current check drops the work if the service died or the epoch moved on before
            // the lane reached it.
            service.uiLane.start(
                current = { !service.dead && epoch == service.epoch },
                context = { work -> service.withStatistics(scope, work) },
                cleanup = {}
            ) {
                service.onPresentation { snapshotJob(service, state, epoch, started, continueCandidates, after) }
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
        service.onPresentation { displayJob(service, state, epoch, started, continueCandidates, after) }
    }

    override fun postHistory(view: EditHistory.View<HostUndo>) {
        service.uiLane.post { service.displayHistory(view) }
    }

    override fun postLearning(epoch: Long, previous: Long, state: JSONObject) {
        // Unlike postSnapshot, coalesce is always false here.
        service.snapshotPublication.publish(coalesce = false) {
            // No statistics context is attached here, unlike postSnapshot.
            service.uiLane.start(
                current = { !service.dead && epoch == service.epoch },
                cleanup = {}
            ) {
                service.onPresentation { learningJob(service, epoch, previous, state) }
            }
        }
    }

    override suspend fun learning(epoch: Long, previous: Long, state: JSONObject) {
        service.onPresentation { learningJob(service, epoch, previous, state) }
    }

    override suspend fun emit(epoch: Long, event: InputUiEvent) {
        service.onPresentation { emitJob(service, epoch, event) }
    }

    override fun postNotice(epoch: Long, text: String) {
        service.main.post {
            // Epoch is rechecked when the post runs, so a notice from an ended epoch is dropped.
            if (!service.dead && epoch == service.epoch) service.notice(text)
        }
    }

    override suspend fun clearPreview(epoch: Long) {
        service.onPresentation { clearPreviewJob(epoch, service) }
    }

    override suspend fun relativeResult(
        epoch: Long,
        edit: HostEdit,
        text: String,
        record: Boolean,
        kind: InputEditKind,
        source: String
    ) {
        service.onPresentation {
            // Both are reset before the edit is published.
            service.predictionContext.clear()
            service.inputTracker.end()
            service.publishHostEdit(epoch, edit, selection = null, foreground = text, record = record, kind = kind, source = source)
        }
    }

    override suspend fun candidatePage(epoch: Long, request: CandidatePages.Request, page: JSONObject) {
        service.onPresentation { candidatePageJob(page, service, request, epoch) }
    }

    override suspend fun candidateQueryCurrent(query: EditIntent.CandidateQuery): Boolean {
        return service.onPresentation { candidateQueryCurrentJob(query) }
    }

    override suspend fun candidateQueryResult(query: EditIntent.CandidateQuery, result: JSONObject) {
        service.onPresentation { candidateQueryResultJob(query, result) }
    }

    override suspend fun draft(request: EditIntent.Draft, state: JSONObject): Boolean {
        return service.onPresentation { draftJob(service, request, state) }
    }

    override suspend fun pasteCurrent(request: EditIntent.Paste): Boolean {
        return service.onPresentation { pasteCurrentJob(request, service) }
    }

    override suspend fun pasteDone(request: EditIntent.Paste, success: Boolean) {
        service.onPresentation { pasteDoneJob(request, success) }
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
            // No prediction is allowed while a composition is active.
            val hasComposition = service.snapshot.hasComposition()
            if (hasComposition) return@onPresentation false
            // Allowed only if the anchor read now still equals the one the batch was built for.
            val anchor = service.readAnchor(batch.epoch)
            anchor == batch.anchor
        }
    }

    override suspend fun predictAfterCommit(epoch: Long, origin: EditorAnchor, after: EditorAnchor, text: String) {
        service.onPresentation { predictAfterCommitJob(service, epoch, origin, after, text) }
    }

    override fun resourceState(ready: Boolean, failed: Boolean, generation: Long, attempt: Long) {
        service.main.post {
            // Generation and attempt must both match, so reports from an older load or retry are
            // ignored.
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
                // Only the initial status literal is replaced, so any other status is left alone.
                if (keyboard != null && keyboard.status == "正在准备输入") {
                    // Failure takes precedence over sensitive input; otherwise the status is
                    // cleared to empty.
                    keyboard.status = when {
                        failed -> "输入资源不可用"
                        service.sensitive -> "隐私输入"
                        else -> ""
                    }
                    keyboard.invalidate()
                }
                // If resources became ready in the meantime, the failure raises no notice.
                if (failed && !service.input.resourcesReady) {
                    service.notice("词库加载失败，请重新打开键盘或重新安装资源")
                }
            }
        }
    }

    override fun predictionModelReady(generation: Long) {
        service.main.post {
            if (!service.dead && service.input.generation == generation) {
                // Captured before clearing so the same request can be reissued against the new
                // model.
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
            // Posted to main first, then run on the transport scope with this presentation passed
            // in.
            service.transport.launch {
                offerPredictionJob(service, batch, generation, this@ClestImeExecutionPresentation)
            }
        }
    }
}
