/*
 * Declares the host calls that read and change an AiDocument: launching work, capturing the
 * document or a region, moving the selection, refreshing, replacing text and starting range
 * gestures. Every suspending call takes a session number and a permitted check that defaults to
 * always true, and the read calls return a nullable document.
 */
package st.clest.ime

/** Input-session access boundary. */
internal interface HostAccess {
    fun launch(action: suspend () -> Unit)
    suspend fun captureDocument(session: Long, permitted: () -> Boolean = { true }): AiDocument?
    suspend fun captureRegion(session: Long, permitted: () -> Boolean = { true }): AiDocument?
    suspend fun selectDocument(
        session: Long,
        expected: AiDocument,
        start: Int,
        end: Int,
        permitted: () -> Boolean = { true },
    ): AiDocument?

    suspend fun refreshDocument(
        session: Long,
        expected: AiDocument,
        permitted: () -> Boolean = { true },
    ): AiDocument?

    suspend fun replaceDocument(
        session: Long,
        expected: AiDocument,
        range: AiTextRange,
        value: String,
        permitted: () -> Boolean = { true },
    ): AiWriteResult

    /**
     * Unlike the calls above, this one does not suspend; initialState defaults to origin, so both
     * start out the same unless a caller passes another.
     */
    fun rangeGesture(
        origin: AiDocument,
        selecting: Boolean,
        words: Boolean = false,
        initialState: AiDocument = origin,
    ): BoundRangeGesture?
}
