package st.clest.ime

import org.json.JSONObject

internal class CandidatePageAction(
    private val service: ClestImeService,
    private val page: JSONObject?,
    private val request: CandidatePages.Request,
    private val epoch: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A null page marks the request failed and redraws the keyboard.
        if (page == null) {
            service.keyboard.candidatePages.fail(request)
            service.keyboard.invalidate()
            return
        }
        // A page is only shown if the session is still the one that asked for it.
        val accepted = epoch == service.epoch && service.visible &&
            service.keyboard.candidatePages.accept(request, page)
        // accept runs only when the epoch matches and the service is visible, because && stops at
        // the first false.
        if (accepted) {
            service.keyboard.invalidate()
        } else {
            // A rejected page cancels its request without a redraw.
            service.keyboard.candidatePages.cancel(request)
        }
    }
}
