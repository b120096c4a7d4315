/*
 * Forwards panel-back visibility changes to the service's updatePanelBack.
 */
package st.clest.ime

internal class OnCreateInputViewPanelBack(
    private val service: ClestImeService,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        service.updatePanelBack(visible)
    }
}
