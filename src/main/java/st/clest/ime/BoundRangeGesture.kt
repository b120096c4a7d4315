/*
 * Gesture state over an AiDocument with session-keyed suspending preview and cancel; preview can
 * be gated by permitted.
 */
package st.clest.ime

internal interface BoundRangeGesture {
    val valid: Boolean
    val selectedText: String
    val boundary: String
    val steps: Int
    fun invalidate()
    val current: AiDocument
    suspend fun preview(session: Long, requested: Int, permitted: () -> Boolean = { true }): Boolean
    suspend fun cancel(session: Long): Boolean
}
