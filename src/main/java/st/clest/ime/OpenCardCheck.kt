/*
 * Asks openCardCurrent whether the bound session and revision still hold for the service.
 */
package st.clest.ime

internal class OpenCardCheck(
    private val boundSession: Long,
    private val service: ClestImeService,
    private val revision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return ClestImeService.openCardCurrent(boundSession, service, revision)
    }
}
