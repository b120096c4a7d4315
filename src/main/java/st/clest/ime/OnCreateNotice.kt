/*
 * Passes a notice message straight to the service.
 */
package st.clest.ime

internal class OnCreateNotice(
    private val service: ClestImeService,
) : (String) -> Unit {
    override fun invoke(message: String) {
        service.notice(message)
    }
}
