/*
 * Returns whatever text the service's readClipboardText yields.
 */
package st.clest.ime

internal class OnCreateReadClipboardText(
    private val service: ClestImeService,
) : () -> String {
    override fun invoke(): String {
        return service.readClipboardText()
    }
}
