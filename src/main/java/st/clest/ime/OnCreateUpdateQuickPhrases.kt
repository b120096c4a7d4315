/*
 * Forwards a clipboard store state, which may be null, to the service's updateQuickPhrases.
 */
package st.clest.ime

internal class OnCreateUpdateQuickPhrases(
    private val service: ClestImeService,
) : (ClipboardStore.State?) -> Unit {
    override fun invoke(state: ClipboardStore.State?) {
        service.updateQuickPhrases(state)
    }
}
