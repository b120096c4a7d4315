/*
 * Callable that runs the delete gesture's cancel through host.call for the bound session.
 */
package st.clest.ime

internal class DeleteGestureCancel(
    private val host: HostTransactions,
    private val session: Long,
    private val gesture: EditorDeleteGesture,
) {
    suspend operator fun invoke() = host.call(session) { gesture.cancel() }
}
