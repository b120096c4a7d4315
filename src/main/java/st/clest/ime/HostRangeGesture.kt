/*
 * Wraps an EditorRangeGesture as a BoundRangeGesture, reading state and invalidating directly
 * while routing preview and cancel through HostTransactions.call under a session id.
 */
package st.clest.ime

internal class HostRangeGesture(
    private val inner: EditorRangeGesture,
    private val transactions: HostTransactions
) : BoundRangeGesture {
    override val current: AiDocument get() = inner.current
    override val valid: Boolean get() = inner.valid
    override val steps: Int get() = inner.steps
    override val boundary: String get() = inner.boundary
    override val selectedText: String get() = inner.selectedText

    /**
     * The permitted check goes only to transactions.call, which decides whether to run
     * inner.preview with the requested step count.
     */
    override suspend fun preview(session: Long, requested: Int, permitted: () -> Boolean): Boolean =
        transactions.call(session, permitted) { inner.preview(requested) }

    override suspend fun cancel(session: Long): Boolean =
        transactions.call(session) { inner.cancel() }

    override fun invalidate() = inner.invalidate()
}
