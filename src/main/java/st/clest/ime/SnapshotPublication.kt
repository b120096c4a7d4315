/*
 * Queues display work through the supplied post function and runs it later under the trace
 * operation that was current at publish time, marking queued, superseded and run events. Each
 * publish takes a new serial. A coalescing display is dropped if any later publish of either kind
 * has been queued by the time it runs.
 */
package st.clest.ime

import java.util.concurrent.atomic.AtomicLong

class SnapshotPublication(private val post: ((() -> Unit) -> Unit)) {
    /**
     * An AtomicLong, so publishes from different threads still get distinct increasing serials; it
     * holds the serial of the latest publish.
     */
    private val serial = AtomicLong()

    fun publish(coalesce: Boolean, display: () -> Unit) {
        val value = serial.incrementAndGet()
        // Captured at publish time. For example, if a display is published under operation A and
        // runs while B is current, the block switches to A and then restores B.
        val operation = ExecutionTrace.current()
        ExecutionTrace.mark(ExecutionTrace.Event.DISPLAY_QUEUED, operation?.id ?: 0, value)
        post {
            val previous = ExecutionTrace.current()
            // This identity check skips the swap when the captured operation is already current.
            if (previous === operation) {
                runDisplay(operation, coalesce, value, display)
            } else {
                ExecutionTrace.setOperation(operation)
                try {
                    runDisplay(operation, coalesce, value, display)
                } finally {
                    ExecutionTrace.setOperation(previous)
                }
            }
        }
    }

    private fun runDisplay(
        operation: ExecutionTrace.Operation?,
        coalesce: Boolean,
        value: Long,
        display: () -> Unit
    ) {
        // A coalesced display is skipped once a newer one has been queued.
        if (coalesce && value != serial.get()) {
            // For example, if publishes 5 and 6 are both queued, coalesced 5 sees serial 6 and
            // returns without displaying.
            ExecutionTrace.mark(ExecutionTrace.Event.DISPLAY_SUPERSEDED, operation?.id ?: 0, value)
            InteractionMetrics.count("input_publication_superseded")
            return
        }
        ExecutionTrace.mark(ExecutionTrace.Event.DISPLAY_RUN, operation?.id ?: 0, value)
        val span = ExecutionTrace.begin(ExecutionTrace.Stage.DISPLAY)
        try {
            display()
        } finally {
            // The span is ended in finally, so a display that throws still closes it.
            ExecutionTrace.end(span)
        }
    }
}
