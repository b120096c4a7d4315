/*
 * Forwards the action name, data, target and coordinates unchanged to the service's onAction.
 */
package st.clest.ime

internal class OnCreateInputViewAction(
    private val service: ClestImeService,
) : (String, String?, Int, Float, Float) -> Unit {
    override fun invoke(name: String, data: String?, target: Int, x: Float, y: Float) {
        service.onAction(name, data, target, x, y)
    }
}
