package st.clest.ime

/** Bound document effect that is either committed or cancelled. */
interface HostRangeOperation {
    /**
     * The target range may be null, while the origin document never is.
     */
    val target: AiTextRange?
    val origin: AiDocument
    suspend fun commit(): AiWriteResult
    suspend fun cancel()
}
