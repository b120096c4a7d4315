/*
 * Passes the text and the onResult callback to the service's pasteClipboard without calling
 * onResult itself.
 */
package st.clest.ime

internal class OnCreatePasteClipboard(
    private val service: ClestImeService,
) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(text: String, onResult: (Boolean) -> Unit) {
        service.pasteClipboard(text, onResult)
    }
}
