/*
 * Records numbered trace events for operations, timed stages and interaction owners, sending each
 * one either to a test sink or to system tracing as an empty section whose name encodes the event.
 * Two thread-local values, the current operation and the touch time, let nested code attach events
 * to an operation without passing ids along. The withOperation and withTouch methods restore the
 * previous value in a finally block. admit creates an operation only while tracing is enabled.
 * begin and end, or span around a block, bracket a stage with thread CPU time, and Owner turns
 * interaction-owner callbacks into events keyed by its own identity.
 */
package st.clest.ime

import android.os.Debug
import android.os.Trace
import java.util.concurrent.atomic.AtomicLong
import st.clest.interaction.InteractionOwner

/** Records execution trace events to a test sink or to system tracing. */
object ExecutionTrace {
    /**
     * Stage ordinals are written into the emitted numbers, so inserting or reordering entries
     * changes the values recorded for existing stages.
     */
    enum class Stage {
        SEGMENT, COMMIT_SNAPSHOT, COMMIT_PREPARE, COMMIT_ACK,
        PERSONAL_ACCEPT, PERSONAL_DIRECTORY, PERSONAL_EXPORT, PERSONAL_PERSIST,
        LEARNING, HOST_OPERATION,
        READ_EXTRACTED, READ_BEFORE, READ_AFTER, READ_SELECTED,
        WRITE_COMMIT, WRITE_DELETE, WRITE_SELECTION, WRITE_COMPOSING,
        DISPLAY,
        RESOURCE_PREPARE, RESOURCE_ADOPT, ENGINE_CONFIGURE, RESOURCE_BUNDLE, ENGINE_CREATE,
        ENGINE_PREDICTION, ENGINE_CORRECTIONS, ENGINE_PERSONAL, ENGINE_VERSIONS, EDIT_SESSION_CREATE,
        ENGINE_LEXICON, ENGINE_LANGUAGE, ENGINE_DECISION,
        PERSONAL_READ, PERSONAL_IMPORT,
        TOUCH,
        GESTURE_UPDATE,
        RELEASE_ANIMATION,
        ACTION_DISPATCH,
        ACTION_CONTEXT,
        ACTION_STATISTICS
    }

    /**
     * Event ordinals form the second part of each trace section name, so reordering entries
     * changes how existing events are encoded.
     */
    enum class Event {
        ADMIT, ACCEPTED, REJECTED, RECEIVED, BLOCKED, OWNER_START, OWNER_END,
        DISPATCH_QUEUED, DISPATCH_RUN, REPLY_QUEUED, REPLY_RUN,
        SPAN_BEGIN, SPAN_END,
        DISPLAY_QUEUED, DISPLAY_RUN, DISPLAY_SUPERSEDED,
        HOST_RESULT, COMMIT_CONFIRMED, LEARNING_QUEUED, LEARNING_REPLY,
        WAIT_BEGIN, WAIT_END, HANDOFF_REJECTED, CAPACITY_RELEASED,
        OWNER_MODEL, RESOURCE_QUEUED, RESOURCE_RUN, RESOURCE_RESULT, RESOURCE_REPLY_QUEUED, RESOURCE_REPLY_RUN
    }

    enum class Kind { UI_ACTION, LETTER, BACKSPACE, FINISH, LITERAL, HISTORY, OTHER }
    enum class OwnerModel { LEGACY_SHARED_SLOTS, RESOURCE_PERMITS }
    enum class Role { UNKNOWN, UI, INPUT, HOST, EDITOR }
    enum class Dependency { CANDIDATES, LEARNING, HOST_CAPACITY, ENGINE_READY }
    class Operation(val id: Long)
    class Span(val operation: Long, val id: Long, val stage: Stage, val cpu: Long)

    /**
     * One counter supplies operation ids, span ids and owner identities alike; it starts at zero
     * and increments first, so the first id is 1 and 0 is left to mean "none" in events.
     */
    private val serial = AtomicLong()
    private val operation = ThreadLocal<Operation?>()
    private val touch = ThreadLocal<Long?>()

    interface Sink {
        fun event(event: Event, operation: Long, first: Long, second: Long, third: Long)
    }

    /**
     * When a sink is set, it takes precedence and system tracing is skipped entirely.
     */
    @Volatile var testSink: Sink? = null

    fun enabled(): Boolean = testSink != null || Trace.isEnabled()

    fun current(): Operation? = operation.get()

    fun next(): Long = serial.incrementAndGet()

    /**
     * The operation defaults to the one installed on the calling thread, or 0 when none is.
     */
    fun mark(
        event: Event,
        operation: Long = current()?.id ?: 0,
        first: Long = 0,
        second: Long = 0,
        third: Long = 0
    ) {
        // Sink exceptions are swallowed, and the early return keeps an event from reaching both
        // the sink and system tracing.
        testSink?.let {
            try {
                it.event(event, operation, first, second, third)
            } catch (_: Exception) {
            }
            return
        }
        if (!Trace.isEnabled()) {
            return
        }
        // A zero-length section carries the data in its name, for example ADMIT (ordinal 0) for
        // operation 5 with values 3, 0 and 1200 becomes "cle1/0/5/3/0/1200".
        Trace.beginSection("cle1/${event.ordinal}/$operation/$first/$second/$third")
        Trace.endSection()
    }

    /**
     * The new operation is not installed here. Its ADMIT event records the enclosing operation as
     * its parent (or 0), the kind ordinal and the current touch time (or 0). Callers get null when
     * tracing is off.
     */
    fun admit(kind: Kind): Operation? = if (enabled()) {
        Operation(next()).also {
            mark(Event.ADMIT, it.id, current()?.id ?: 0, kind.ordinal.toLong(), touch.get() ?: 0)
        }
    } else {
        null
    }

    /**
     * Operation does not override equals, so this is an identity check; only a different object
     * (or null, which clears it) is installed and then restored even if the action throws.
     */
    fun <T> withOperation(value: Operation?, action: () -> T): T {
        val previous = current()
        return if (previous == value) {
            action()
        } else {
            setOperation(value)
            try {
                action()
            } finally {
                setOperation(previous)
            }
        }
    }

    fun setOperation(value: Operation?) {
        if (value == null) {
            operation.remove()
        } else {
            operation.set(value)
        }
    }

    /**
     * When tracing is off, the touch time is never stored, so admit cannot pick up a stale value
     * afterward.
     */
    fun <T> withTouch(time: Long, action: () -> T): T {
        if (!enabled()) {
            return action()
        }
        val previous = touchTime
        setTouch(time)
        return try {
            action()
        } finally {
            setTouch(previous)
        }
    }

    val touchTime: Long?
        get() = touch.get()

    fun setTouch(value: Long?) {
        if (value == null) {
            touch.remove()
        } else {
            touch.set(value)
        }
    }

    /**
     * The span takes the calling thread's current operation and records the thread's CPU time at
     * the start.
     */
    fun begin(stage: Stage): Span? = if (enabled()) {
        Span(current()?.id ?: 0, next(), stage, Debug.threadCpuTimeNanos()).also {
            mark(Event.SPAN_BEGIN, it.operation, it.id, stage.ordinal.toLong(), it.cpu)
        }
    } else {
        null
    }

    fun end(span: Span?) {
        span?.let {
            // Debug.threadCpuTimeNanos measures the calling thread, so end must run on the thread
            // that called begin for the difference to mean anything; the clamp keeps it from going
            // negative.
            mark(Event.SPAN_END, it.operation, it.id, it.stage.ordinal.toLong(), (Debug.threadCpuTimeNanos() - it.cpu).coerceAtLeast(0))
        }
    }

    /**
     * begin returns null when tracing is off, and end then does nothing.
     */
    fun <T> span(stage: Stage, action: () -> T): T {
        val identifier = begin(stage)
        return try {
            action()
        } finally {
            end(identifier)
        }
    }

    /**
     * The identity comes from the shared counter and occupies the operation slot of every event
     * this owner emits; it is not an operation id.
     */
    class Owner(private val role: Role) {
        private val identity = next()

        /**
         * An issued value of 0 is taken as a rejection, so REJECTED is emitted with 0 as its first
         * value.
         */
        fun accepted(observation: Operation?, issued: Long) {
            mark(
                if (issued == 0L) Event.REJECTED else Event.ACCEPTED,
                observation?.id ?: 0,
                issued,
                identity,
                role.ordinal.toLong()
            )
        }

        /**
         * Each callback emits one event tagged with this owner's identity and role ordinal.
         * received first emits OWNER_MODEL. The call inside terminal resolves to the lambda
         * parameter, because locals take priority over members, so the supplied callback runs
         * after the event.
         */
        fun observer(terminal: (Long, Long, InteractionOwner.Outcome) -> Unit): InteractionOwner.Observer =
            object : InteractionOwner.Observer {
                override fun received(scope: Long, id: Long) {
                    mark(Event.OWNER_MODEL, identity, OwnerModel.RESOURCE_PERMITS.ordinal.toLong(), 0, role.ordinal.toLong())
                    mark(Event.RECEIVED, identity, id, scope, role.ordinal.toLong())
                }
                override fun blocked(scope: Long, id: Long, dependency: Long) {
                    mark(Event.BLOCKED, identity, id, dependency, role.ordinal.toLong())
                }
                override fun started(scope: Long, id: Long) {
                    mark(Event.OWNER_START, identity, id, scope, role.ordinal.toLong())
                }
                override fun executionCompleted(scope: Long, id: Long) {
                    mark(Event.CAPACITY_RELEASED, identity, id, scope, role.ordinal.toLong())
                }
                override fun terminal(scope: Long, id: Long, outcome: InteractionOwner.Outcome) {
                    mark(Event.OWNER_END, identity, id, outcome.ordinal.toLong(), role.ordinal.toLong())
                    terminal(scope, id, outcome)
                }
            }
    }
}
