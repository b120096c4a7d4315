/*
 * Callable that runs the delete gesture's cancel through host.call for its session, without an
 * onUi hop.
 */
package st.clest.ime

internal class DeleteGestureCancelPreview(
    private val host: HostTransactions,
    private val session: Long,
    private val gesture: EditorDeleteGesture,
) {
    suspend operator fun invoke() = host.call(session) { gesture.cancel() }
}
