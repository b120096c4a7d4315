/*
 * Tracks one series of host writes for a session: execute runs each write and stops a pipelined
 * series once an edit is unverified or the write throws.
 */
package st.clest.ime

import java.util.concurrent.CancellationException

internal class RelativeWrites(
    val session: Long,
    val pipeline: Boolean,
    private val onStop: () -> Unit,
) {
    @Volatile
    var stopped = false
        private set
    var acceptsOnOwner = false
    var needsUiPreparation = false
    var pending = 0
    var awaitingFacts = 0

    fun execute(write: () -> HostEdit): HostEdit {
        // Once stopped, every later write is refused with a cancellation before it runs.
        if (stopped) throw CancellationException()
        return try {
            val edit = write()
            // An edit that left the text unchanged and was never attempted does not stop the pipeline.
            val unsent = edit.before?.let {
                edit.result.after == it &&
                    edit.removed.isEmpty() &&
                    !edit.result.attempted &&
                    edit.result.reason.isEmpty()
            } == true
            if (!edit.result.verified && !unsent) stop()
            edit
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    fun stop() {
        // Non-pipelined series never stop, so their unverified edits are still returned and later
        // writes keep running.
        if (pipeline && !stopped) {
            stopped = true
            onStop()
        }
    }
}
