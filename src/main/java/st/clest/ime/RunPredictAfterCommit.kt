package st.clest.ime

/**
 * Forwards to the service unchanged; this wrapper performs no epoch or visibility check.
 */
fun runPredictAfterCommit(service: ClestImeService, epoch: Long, origin: EditorAnchor, after: EditorAnchor, text: String) {
    service.predictAfterCommit(epoch, origin, after, text)
}
