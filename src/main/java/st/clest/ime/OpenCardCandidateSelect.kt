/*
 * Selects a candidate only if the bound session and revision are still current and the editor
 * anchor is unchanged.
 */
package st.clest.ime

internal class OpenCardCandidateSelect(
    private val service: ClestImeService,
    private val boundSession: Long,
    private val boundHost: EditorAnchor,
    private val candidateId: String,
    private val reading: String,
    private val revision: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (!ClestImeService.openCardCurrent(boundSession, service, revision)) return
        val current = service.readAnchor(boundSession)
        // A moved anchor invalidates the composition instead of selecting a candidate.
        if (current != boundHost) {
            service.invalidateComposition()
            return
        }
        service.selectCandidate(candidateId, reading, boundHost)
    }
}
