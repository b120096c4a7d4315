/*
 * Runs suspend blocks and resource loads on one executor and hands each result back to the lane
 * that asked for it, recording trace events along the way. Every coroutine started here carries a
 * Frame in its context, and Frame.run wraps each segment with the frame's trace operation and its
 * bind callback. call, lease and callThen look up the caller's Frame, send the block through
 * dispatch onto a target lane, and resume the caller through reply on the caller's own executor.
 * reply resumes with CancellationException once the frame's live check fails. prepare does the
 * same for a ResourcePreparer, using an AtomicBoolean so that each prepared value reaches receive
 * at most once.
 */
package st.clest.ime

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import st.clest.interaction.DependencySignal
import st.clest.interaction.ExecutionGate

class ReplyLane(
  private val executor: Executor,
  private val role: ExecutionTrace.Role = ExecutionTrace.Role.UNKNOWN,
) {
  fun executionGate(parallelism: Int, capacity: Int): ExecutionGate =
    ExecutionGate(executor, parallelism, capacity)

  fun dependencySignal(capacity: Int): DependencySignal =
    DependencySignal(capacity)

  fun <T : Any> prepare(
    source: ResourcePreparer<T>,
    load: () -> T,
    receive: (Result<T>) -> Unit,
  ): AutoCloseable {
    val observation = ExecutionTrace.current()
    // Trace ids are drawn only when tracing is enabled; otherwise 0 stands in and the events still
    // go through mark.
    val observationId = if (ExecutionTrace.enabled()) ExecutionTrace.next() else 0L
    mark(observation, observationId, ExecutionTrace.Event.RESOURCE_QUEUED, role.ordinal.toLong())
    // Shared between the reply path and the returned AutoCloseable: whichever flips it first
    // decides whether the value is received or discarded.
    val active = AtomicBoolean(true)
    val lease = source.prepare(
      load = { runLoad(observation, load, observationId) },
    ) { result ->
      val failed = if (result.isSuccess) 0L else 1L
      mark(observation, observationId, ExecutionTrace.Event.RESOURCE_REPLY_QUEUED, role.ordinal.toLong(), failed)
      try {
        // The reply is handed to this lane's executor, so receive runs there rather than on the
        // thread that finished the load.
        executor.execute {
          adoptReply(observation, observationId, failed, active, source, result, receive)
        }
      } catch (_: RejectedExecutionException) {
        // A refused handoff still gives the value back to the source, so nothing prepared is left
        // without an owner.
        source.discard(result)
      }
    }
    // Clearing active before closing the lease means a reply already queued will find false and
    // discard its value instead of delivering it.
    return AutoCloseable {
      active.set(false)
      lease.close()
    }
  }

  private fun mark(
    observation: ExecutionTrace.Operation?,
    observationId: Long,
    event: ExecutionTrace.Event,
    a: Long,
    b: Long = 0L,
  ) {
    // A missing operation is recorded as id 0.
    ExecutionTrace.mark(event, observation?.id ?: 0L, observationId, a, b)
  }

  private inline fun <T> runLoad(
    observation: ExecutionTrace.Operation?,
    load: () -> T,
    observationId: Long,
  ): T {
    val previous = ExecutionTrace.current()
    // If the operation is already current, load runs without swapping it, so there is nothing to
    // restore.
    if (previous === observation) return runSpan(observation, load, observationId)
    ExecutionTrace.setOperation(observation)
    try {
      return runSpan(observation, load, observationId)
    } finally {
      ExecutionTrace.setOperation(previous)
    }
  }

  private inline fun <T> runSpan(
    observation: ExecutionTrace.Operation?,
    load: () -> T,
    observationId: Long,
  ): T {
    val span = ExecutionTrace.begin(ExecutionTrace.Stage.RESOURCE_PREPARE)
    mark(observation, observationId, ExecutionTrace.Event.RESOURCE_RUN, span?.id ?: 0L)
    // On failure, the span is ended and RESOURCE_RESULT is marked with 1 before the throwable is
    // rethrown unchanged. On success, the same event is marked with the default 0.
    val value = try {
      load()
    } catch (t: Throwable) {
      ExecutionTrace.end(span)
      mark(observation, observationId, ExecutionTrace.Event.RESOURCE_RESULT, span?.id ?: 0L, 1L)
      throw t
    }
    ExecutionTrace.end(span)
    mark(observation, observationId, ExecutionTrace.Event.RESOURCE_RESULT, span?.id ?: 0L)
    return value
  }

  private fun <T : Any> adoptReply(
    observation: ExecutionTrace.Operation?,
    observationId: Long,
    failed: Long,
    active: AtomicBoolean,
    source: ResourcePreparer<T>,
    result: Result<T>,
    receive: (Result<T>) -> Unit,
  ) {
    // Same operation swap as runLoad, so that receive sees the operation that was current when
    // prepare was called.
    val previous = ExecutionTrace.current()
    if (previous === observation) {
      replyBody(observation, observationId, failed, active, source, result, receive)
    } else {
      ExecutionTrace.setOperation(observation)
      try {
        replyBody(observation, observationId, failed, active, source, result, receive)
      } finally {
        ExecutionTrace.setOperation(previous)
      }
    }
  }

  private inline fun <T : Any> replyBody(
    observation: ExecutionTrace.Operation?,
    observationId: Long,
    failed: Long,
    active: AtomicBoolean,
    source: ResourcePreparer<T>,
    result: Result<T>,
    receive: (Result<T>) -> Unit,
  ) {
    mark(
      observation,
      observationId,
      ExecutionTrace.Event.RESOURCE_REPLY_RUN,
      role.ordinal.toLong(),
      failed,
    )
    // getAndSet makes delivery one-shot: once a reply or close has cleared the flag, any later
    // value goes to source.discard.
    if (active.getAndSet(false)) {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.RESOURCE_ADOPT)
      try {
        receive(result)
      } finally {
        ExecutionTrace.end(span)
      }
    } else {
      source.discard(result)
    }
  }

  suspend fun isCurrent(): Boolean {
    // Throws IllegalStateException when called from a coroutine that was not started by start,
    // because only those carry a Frame.
    val frame = checkNotNull(coroutineContext[Frame])
    return frame.lane === this
  }

  fun <T> start(
    live: () -> Boolean,
    bind: (() -> Unit) -> Unit = { it() },
    done: (Result<T>) -> Unit,
    block: suspend () -> T,
  ) = start(live, bind, ExecutionTrace.current(), done, block)

  /**
   * The first segment runs inside frame.run. If live is already false, block never starts and done
   * receives a CancellationException.
   */
  private fun <T> start(
    live: () -> Boolean,
    bind: (() -> Unit) -> Unit,
    observation: ExecutionTrace.Operation?,
    done: (Result<T>) -> Unit,
    block: suspend () -> T,
  ) {
    val frame = Frame(this, live, bind, observation)
    frame.run {
      if (!live()) {
        done(Result.failure(CancellationException()))
      } else {
        block.startCoroutine(
          object : Continuation<T> {
            // The Frame is the whole coroutine context, so call, lease and awaitReply can find it
            // again under Frame.Key.
            override val context = frame

            override fun resumeWith(result: Result<T>) {
              done(result)
            }
          },
        )
      }
    }
  }

  /**
   * Returns true once the block is queued on this lane's executor. On rejection, done is called
   * immediately on the calling thread with the RejectedExecutionException, and the result is
   * false.
   */
  internal fun <T> dispatch(
    frame: Frame,
    done: (Result<T>) -> Unit,
    block: suspend () -> T,
  ): Boolean {
    val observationId = if (ExecutionTrace.enabled()) ExecutionTrace.next() else 0L
    ExecutionTrace.mark(
      ExecutionTrace.Event.DISPATCH_QUEUED,
      frame.observation?.id ?: 0L,
      observationId,
      role.ordinal.toLong(),
    )
    try {
      executor.execute {
        ExecutionTrace.mark(
          ExecutionTrace.Event.DISPATCH_RUN,
          frame.observation?.id ?: 0L,
          observationId,
          role.ordinal.toLong(),
        )
        start(frame.live, frame.bind, frame.observation, done, block)
      }
      return true
    } catch (e: RejectedExecutionException) {
      ExecutionTrace.mark(
        ExecutionTrace.Event.HANDOFF_REJECTED,
        frame.observation?.id ?: 0L,
        observationId,
        role.ordinal.toLong(),
        1L,
      )
      done(Result.failure(e))
      return false
    }
  }

  /**
   * Resumes caller on the origin lane's executor inside origin.run. If origin.live() is false by
   * then, any success value is passed to discard and the caller gets a CancellationException
   * instead. Returns false when that executor refuses the task, after discarding the value.
   */
  private fun <T> reply(
    origin: Frame,
    caller: Continuation<T>,
    result: Result<T>,
    discard: (T.() -> Unit)? = null,
  ): Boolean {
    val observationId = if (ExecutionTrace.enabled()) ExecutionTrace.next() else 0L
    ExecutionTrace.mark(
      ExecutionTrace.Event.REPLY_QUEUED,
      origin.observation?.id ?: 0L,
      observationId,
      origin.lane.role.ordinal.toLong(),
    )
    try {
      origin.lane.executor.execute {
        ExecutionTrace.mark(
          ExecutionTrace.Event.REPLY_RUN,
          origin.observation?.id ?: 0L,
          observationId,
          origin.lane.role.ordinal.toLong(),
        )
        origin.run {
          // Liveness is checked at reply time, not at dispatch time, so a frame that dies while
          // the block runs still receives a cancellation.
          if (origin.live()) caller.resumeWith(result) else {
            result.getOrNull()?.let { discard?.invoke(it) }
            caller.resumeWith(Result.failure(CancellationException()))
          }
        }
      }
      return true
    } catch (e: RejectedExecutionException) {
      result.getOrNull()?.let { discard?.invoke(it) }
      ExecutionTrace.mark(
        ExecutionTrace.Event.HANDOFF_REJECTED,
        origin.observation?.id ?: 0L,
        observationId,
        origin.lane.role.ordinal.toLong(),
        2L,
      )
      return false
    }
  }

  suspend fun <T> call(
    queued: (() -> Unit)? = null,
    block: suspend () -> T,
  ): T = suspendCoroutine { caller ->
    val origin = checkNotNull(caller.context[Frame])
    dispatch(origin, { result ->
      if (reply(origin, caller, result) && result.isSuccess) queued?.invoke()
    }, block)
  }

  fun post(action: () -> Unit) {
    executor.execute { action() }
  }

  suspend fun <T : AutoCloseable> lease(block: suspend () -> T): T = suspendCoroutine { caller ->
    val origin = checkNotNull(caller.context[Frame])
    // Because the discard action is close(), a resource produced for a frame that is no longer
    // live is closed rather than leaked.
    dispatch(origin, { result -> reply(origin, caller, result, { close() }) }, block)
  }

  suspend fun <T> awaitReply(
    dependency: ExecutionTrace.Dependency,
    register: (Continuation<T>) -> Unit,
  ): T = suspendCoroutine { continuation ->
    val frame = checkNotNull(continuation.context[Frame])
    val observationId = if (ExecutionTrace.enabled()) ExecutionTrace.next() else 0L
    ExecutionTrace.mark(
      ExecutionTrace.Event.WAIT_BEGIN,
      frame.observation?.id ?: 0L,
      observationId,
      dependency.ordinal.toLong(),
    )
    // Wraps the continuation so that whoever register hands it to resumes inside frame.run, which
    // marks WAIT_END with 1 for a failed result.
    val caller = object : Continuation<T> {
      override val context = continuation.context

      override fun resumeWith(result: Result<T>) {
        frame.run {
          ExecutionTrace.mark(
            ExecutionTrace.Event.WAIT_END,
            frame.observation?.id ?: 0L,
            observationId,
            dependency.ordinal.toLong(),
            if (result.isSuccess) 0L else 1L,
          )
          continuation.resumeWith(result)
        }
      }
    }
    try {
      register(caller)
    } catch (t: Exception) {
      ExecutionTrace.mark(
        ExecutionTrace.Event.WAIT_END,
        frame.observation?.id ?: 0L,
        observationId,
        dependency.ordinal.toLong(),
        1L,
      )
      throw t
    }
  }

  suspend fun <T, R> callThen(
    publisher: ReplyLane,
    block: () -> T,
    ready: (() -> Unit)? = null,
    accepted: ((T) -> Unit)? = null,
    publish: suspend (T) -> R,
  ): R = suspendCoroutine { continuation ->
    val frame = checkNotNull(continuation.context[Frame])

    // publish runs on the publisher lane under the caller's frame, and its result returns through
    // reply. ready runs only if that dispatch was accepted and the block's result was a success.
    fun publishResult(result: Result<T>, lowerLane: Boolean) {
      if (publisher.dispatch(frame, { reply(frame, continuation, it) }) { publish(result.getOrThrow()) } &&
        result.isSuccess && ready != null
      ) {
        // When lowerLane is true, this callback already runs from a dispatch on the caller's lane,
        // so ready is called directly. Otherwise it is dispatched onto that lane.
        if (lowerLane) ready()
        else frame.lane.dispatch(frame, {}) { ready() }
      }
    }

    // Without accepted, or on failure, the result goes straight to publishResult, which rethrows
    // the failure inside publish so that it reaches the caller through reply. With accepted,
    // accepted first runs on the caller's lane and passes the value through.
    dispatch(frame, { result ->
      if (accepted == null || !result.isSuccess) publishResult(result, false)
      else frame.lane.dispatch(frame, { publishResult(it, true) }) {
        result.getOrThrow().also(accepted)
      }
    }, { block() })
  }

  class Frame(
    val lane: ReplyLane,
    val live: () -> Boolean,
    val bind: (() -> Unit) -> Unit,
    val observation: ExecutionTrace.Operation?,
  ) : AbstractCoroutineContextElement(Key) {
    /**
     * Installs the frame's operation only when it differs from the current one, and restores the
     * previous one afterwards, so nested runs on the same operation do not swap it.
     */
    fun run(action: () -> Unit) {
      val previous = ExecutionTrace.current()
      if (previous === observation) {
        runSegment(action)
      } else {
        ExecutionTrace.setOperation(observation)
        try {
          runSegment(action)
        } finally {
          ExecutionTrace.setOperation(previous)
        }
      }
    }

    private fun runSegment(action: () -> Unit) {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.SEGMENT)
      try {
        // bind decides how the segment is actually invoked. The default in start simply calls it.
        bind(action)
      } finally {
        ExecutionTrace.end(span)
      }
    }

    companion object Key : CoroutineContext.Key<Frame>
  }
}
