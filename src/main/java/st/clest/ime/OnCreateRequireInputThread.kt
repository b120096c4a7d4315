/*
 * Calls the service's requireInputThread on every invocation and returns nothing.
 */
package st.clest.ime

internal class OnCreateRequireInputThread(
    private val service: ClestImeService,
) : () -> Unit {
    override fun invoke() {
        service.requireInputThread()
    }
}
