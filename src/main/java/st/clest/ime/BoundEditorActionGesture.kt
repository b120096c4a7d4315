/*
 * Binds an editor action gesture to a host session so that each preview, cancel and commit runs
 * inside host.onUi wrapped in host.call with that session. The copy callback is passed into
 * commit.
 */
package st.clest.ime

internal class BoundEditorActionGesture(
    private val inner: EditorActionGesture,
    private val host: HostTransactions,
    private val session: Long,
    private val onCopy: (String) -> Unit,
) : BoundActionGesture {
    /**
     * origin and target are read from the wrapped gesture on every access rather than captured
     * once.
     */
    override val origin: AiDocument get() = inner.origin
    override val target: AiTextRange? get() = inner.target
    override suspend fun preview() = host.onUi { host.call(session) { inner.preview() } }
    override suspend fun cancelPreview() = host.onUi { host.call(session) { inner.cancel() } }
    override suspend fun cancel() {
        host.onUi { host.call(session) { inner.cancel() } }
    }
    /**
     * onCopy is only handed to the inner commit; this class never invokes it directly.
     */
    override suspend fun commit() = host.onUi { host.call(session) { inner.commit(onCopy) } }
}
