/*
 * Queues commands through an InteractionOwner and starts each one on a ReplyLane, passing four
 * callbacks: a liveness check, a cancel binding, a completion callback and the suspend program. On
 * start, the command's traced operation is made current, the receipt is deferred and the command
 * is counted as active. When the lane reports an outcome, the result is mapped to an Outcome and
 * passed to the receipt. Scope carries the receipt plus an optional identity check that joins the
 * liveness test.
 */
package st.clest.ime

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

import st.clest.interaction.InteractionOwner

internal class CommandExecutor<C : Any>(
    executor: Executor,
    private val lane: ReplyLane,
    private val live: (Long) -> Boolean,
    private val observation: (C) -> ExecutionTrace.Operation?,
    private val bind: (C, () -> Unit) -> Unit,
    private val program: suspend (C, Scope) -> Unit,
    observer: InteractionOwner.Observer,
    independent: (C) -> Boolean = { false },
    onOwner: Boolean = false,
) {
    class Scope internal constructor(val receipt: InteractionOwner.Receipt) {
        val session: Long
            get() = receipt.scope()

        /**
         * Treated as current until bindIdentity replaces it.
         */
        private var bound: () -> Boolean = { true }

        fun bindIdentity(current: () -> Boolean) {
            bound = current
            // Checks at once, so a command whose identity is already stale stops here with
            // CancellationException.
            if (!current()) throw CancellationException()
        }

        internal fun current(): Boolean = bound()
    }

    private val owner = if (onOwner) {
        // start is the callback the owner uses to begin each command; independent is only given to
        // the constructor variant.
        InteractionOwner.onOwner(executor, 256, live, ::start, observer)
    } else {
        InteractionOwner(executor, 256, live, ::start, observer, independent)
    }
    // Goes up when a command is handed to the lane and down when the lane reports its outcome.
    @Volatile var activeCount = 0
        private set

    fun submit(session: Long, command: C): Long = owner.submit(session, command)
    fun invalidate() = owner.invalidate()
    fun lastIssued(): Long = owner.lastIssued()
    fun outstanding(): Int = owner.outstanding()

    private fun start(command: C, receipt: InteractionOwner.Receipt) {
        val target = observation(command)
        val previous = ExecutionTrace.current()
        // Only switch the traced operation when it differs from the one already active.
        val reentrant = previous == target
        if (!reentrant) ExecutionTrace.setOperation(target)
        try {
            // The receipt is finished later, from the lane's completion callback, not when start
            // returns.
            receipt.defer()
            activeCount++
            val scope = Scope(receipt)
            // A command stays live only while its session is live and its bound identity still
            // reports current.
            lane.start(
                { live(scope.session) && scope.current() },
                { cancel -> bind(command, cancel) },
                { outcome ->
                    activeCount--
                    receipt.finish(
                        when {
                            // Success maps to FINISHED, cancellation to CANCELLED, a missing input
                            // dependency to DEPENDENCY_FAILED and any other throwable to FAILED.
                            outcome.exceptionOrNull() == null -> InteractionOwner.Outcome.FINISHED
                            outcome.exceptionOrNull() is CancellationException -> InteractionOwner.Outcome.CANCELLED
                            outcome.exceptionOrNull() is InputDependencyUnavailable -> InteractionOwner.Outcome.DEPENDENCY_FAILED
                            else -> InteractionOwner.Outcome.FAILED
                        },
                    )
                },
                { program(command, scope) },
            )
        } finally {
            // Restores the earlier operation only if it was replaced, even when lane.start throws.
            if (!reentrant) ExecutionTrace.setOperation(previous)
        }
    }
}
