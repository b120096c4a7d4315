/*
 * Adapts EditorDeleteGesture to BoundDeleteGesture. Each step runs on the UI through
 * transactions.onUi inside transactions.call for the session, and origin and target are read
 * straight through.
 */
package st.clest.ime

internal class HostBoundDeleteGesture(
    private val inner: EditorDeleteGesture,
    private val transactions: HostTransactions,
    private val session: Long,
) : BoundDeleteGesture {
    override val origin get() = inner.origin
    override val target get() = inner.target
    override suspend fun preview(action: Int): Boolean = transactions.onUi { transactions.call(session) { inner.preview(action) } }
    /**
     * Both cancelPreview and cancel run inner.cancel(). Only cancelPreview returns its Boolean.
     */
    override suspend fun cancelPreview(): Boolean = transactions.onUi { transactions.call(session) { inner.cancel() } }
    override suspend fun cancel() { transactions.onUi { transactions.call(session) { inner.cancel() } } }
    override suspend fun commit() = transactions.onUi { transactions.call(session) { inner.commit() } }
}
