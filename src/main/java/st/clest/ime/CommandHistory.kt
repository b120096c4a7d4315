/*
 * Wraps an EditHistory and forwards every call to it unchanged, giving the ime package a typed
 * history whose recording and selection are keyed by session.
 */
package st.clest.ime

import st.clest.interaction.EditHistory

internal class CommandHistory<T : Any> {
    private val state = EditHistory<T>()

    fun view(): EditHistory.View<T> = state.view()
    fun select(session: Long, forward: Boolean): T? = state.select(session, forward)
    fun record(session: Long, value: T?): EditHistory.View<T>? = state.record(session, value)
    fun replace(session: Long, undo: T?, redo: T?): EditHistory.View<T>? = state.replace(session, undo, redo)
    fun consume(session: Long, forward: Boolean, expected: T): Boolean = state.consume(session, forward, expected)
}
