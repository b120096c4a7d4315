/*
 * Drops the host composition and its history, but only for the session epoch the action was
 * created in.
 */
package st.clest.ime

internal class ClearPreviewAction(private val epoch: Long, private val service: ClestImeService) : suspend () -> Unit {
    override suspend fun invoke() {
        // A different epoch means a newer session, whose composition must not be wiped by this
        // stale action.
        if (epoch == service.epoch) {
            service.hostComposition = null
            service.compositionHistory = null
        }
    }
}
