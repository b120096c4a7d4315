/*
 * Commits request text into an execution host by choosing exactly one path, and the order of the
 * checks sets which one wins. The path is a rejection, a local-only anchor check, a composition
 * update, an unverified commit or a verified replaceHost call. The prepared callback runs before
 * any branch is chosen, and accepted and queued are handed on to replaceHost. Both return paths
 * pass their result to published before returning.
 */
package st.clest.ime

internal suspend fun ClestImeService.executionHostCommit(
    request: CommitHostRequest,
    host: ExecutionHost,
    prepared: (EditorAnchor?, RelativeBinding?) -> Unit,
    accepted: (EditOutcome) -> Unit,
    queued: () -> Unit,
    published: suspend (CommitHostResult) -> Unit,
): CommitHostResult {
    val epoch = request.epoch
    // An active host composition's origin takes precedence over the anchor the request expected.
    val baseAnchor = hostComposition?.origin ?: request.expected
    var relativeBinding = request.binding
    // A relative binding is prepared only for a current, visible, non-sensitive session, and only
    // when the request has no binding or a non-direct one; a direct binding is kept as given.
    if (epoch == this.epoch && visible && !sensitive && (relativeBinding == null || !relativeBinding.direct)) {
        relativeBinding = transport.prepareRelative(epoch, ::settleHostObservation)
    }
    prepared(baseAnchor, relativeBinding)
    val outcome = when {
        // A null predictionGuard passes; only a present guard that predictionGuardCurrent rejects
        // cancels the input.
        !request.allowed() || request.predictionGuard?.let { !predictionGuardCurrent(it) } == true ->
            EditOutcome(false, null, "功能已停用，本次输入取消")
        epoch != this.epoch || !visible ->
            EditOutcome(false, null, "输入会话已变化")
        request.localOnly -> {
            val expected = request.expected
            if (expected == null) {
                EditOutcome(false, null, "输入位置或原文已变化")
            } else {
                // Verification needs the host anchor to equal expected, and any composition must
                // also end at expected; only then does the outcome carry that anchor.
                val verified = host.readAnchor(epoch) == expected &&
                    (hostComposition == null || hostComposition?.after == expected)
                EditOutcome(
                    verified,
                    expected.takeIf { verified },
                    if (verified) "" else "输入位置或原文已变化",
                )
            }
        }
        // The third argument is true only for a non-partial request, which finishes the
        // composition.
        request.partial || hostComposition != null ->
            updateCompositionHost(epoch, request.text, !request.partial, request.expected)
        // With no expected anchor, the text is committed unchecked and the function returns early,
        // so the candidate statistics below are skipped.
        request.expected == null -> {
            inputTracker.end()
            transport.commitUnverified(epoch, request.text)
            return CommitHostResult(
                baseAnchor,
                EditOutcome(false, null, "宿主无法核对，上屏后不学习；请检查文本", true),
                predictionSequence,
            ).also { published(it) }
        }
        else -> replaceHost(
            epoch = epoch,
            expected = requireNotNull(request.expected),
            replacement = request.text,
            queueAmbiguous = request.prediction || (request.candidate != null && request.suffix.isEmpty()),
            operationKind = if (request.prediction) "prediction" else "manual",
            commit = accepted,
            cancelled = queued,
        )
    }
    if (outcome.verified && request.candidate != null) {
        val verifiedSnapshot = snapshot
        // Example: if the snapshot revision matches request.revision and candidates[0].id equals
        // request.candidate, the metrics are selection, selection_known and first, each 1; if the
        // revision differs, only selection is recorded.
        val live = verifiedSnapshot.optLong("revision") == request.revision &&
            verifiedSnapshot.optJSONArray("candidates")?.length()?.let { it > 0 } == true
        val first = live && verifiedSnapshot.optJSONArray("candidates")?.optJSONObject(0)
            ?.optString("id") == request.candidate
        val candidateMetrics = mutableMapOf("selection" to 1L)
        if (live) candidateMetrics["selection_known"] = 1L
        if (first) candidateMetrics["first"] = 1L
        recordStatistics(candidateMetrics = candidateMetrics)
    }
    return CommitHostResult(baseAnchor, outcome, predictionSequence).also { published(it) }
}
