/*
 * Deletes the selected text of an expected document through the transport, but only when the
 * session is current and visible and the selection exactly matches a non-empty text; otherwise it
 * returns null. The anchor before deletion is read only when learningProof is set.
 */
package st.clest.ime

internal suspend fun selectionEdit(
    service: ClestImeService,
    host: ExecutionHost,
    epoch: Long,
    text: String,
    expected: AiDocument,
    learningProof: Boolean,
): SelectionHostResult? {
    if (epoch != service.epoch || !service.visible || text.isEmpty()) return null
    val range = expected.selection() ?: return null
    if (range.source != text) return null
    val anchor = if (learningProof) host.readAnchor(epoch) else null
    service.transport.trackEdit(epoch).use {
        val replace = service.transport.replaceDocument(epoch, expected, range, "")
        service.setAnchor(host.readAnchor(epoch))
        service.savedAnchor = service.anchor
        if (replace.verified && replace.after != null) {
            service.recordInputDocument(expected, range.start, text, "", InputEditKind.NORMAL)
        } else {
            service.inputTracker.end()
        }
        return SelectionHostResult(anchor, EditOutcome(replace.verified, service.anchor, replace.reason, true), replace.after)
    }
}
