/*
 * Callable that previews the delete gesture with the stored action value, run through host.call
 * for the session.
 */
package st.clest.ime

internal class DeleteGesturePreview(
    private val host: HostTransactions,
    private val session: Long,
    private val gesture: EditorDeleteGesture,
    private val action: Int,
) {
    suspend operator fun invoke() = host.call(session) { gesture.preview(action) }
}
