/*
 * Prepares an Engine for an owning ReplyLane, delivering the result through a callback and
 * returning a closeable handle.
 */
package st.clest.ime

internal interface LocalInputResources {
    fun prepare(owner: ReplyLane, done: (Result<Engine>) -> Unit): AutoCloseable
}
