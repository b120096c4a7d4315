/*
 * Forwards the committed text and its anchors to the service's after-commit prediction.
 */
package st.clest.ime

internal fun runPredictAfterCommit(service: ClestImeService, epoch: Long, origin: EditorAnchor?, after: EditorAnchor, text: String) {
    service.predictAfterCommit(epoch, origin, after, text)
}
