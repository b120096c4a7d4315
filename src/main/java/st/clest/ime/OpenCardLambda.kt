/*
 * Passes its six captured values, in constructor order, to OpenCard12.invokeSuspendLambda2 and
 * returns that call's result untyped.
 */
package st.clest.ime

private class OpenCardLambda(
    private val service: ClestImeService,
    private val boundSession: Long,
    private val boundHost: EditorAnchor,
    private val candidateId: String,
    private val reading: String,
    private val revision: Long,
) : () -> Any? {
    override fun invoke(): Any? {
        return OpenCard12.invokeSuspendLambda2(
            service,
            boundSession,
            boundHost,
            candidateId,
            reading,
            revision,
        )
    }
}
