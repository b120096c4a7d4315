/*
 * Runs every read and write against the host InputConnection as a suspendable transaction that is
 * abandoned once the host generation or session epoch moves on. A main-thread caller enters
 * callPrepared, which picks one of two single-threaded Channels, holds a slot on it, obtains a
 * permit from the current Scope's ExecutionGate on the coordinator lane, and then runs the
 * operation on the channel thread through onConnection. onConnection parks a LeasedConnection in a
 * ThreadLocal so that gestures and recordRead can reach it. Liveness is checked again before and
 * after the host call. invalidate swaps in a fresh Scope and closes the old gate, so all work
 * captured under the old Scope fails its identity checks.
 */
package st.clest.ime

import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import st.clest.interaction.ExecutionGate

/** Every host read/write is a coroutine gated by owner/session/generation freshness. */
internal class HostTransactions(
  private val connection: () -> InputConnection?,
  internal val epoch: () -> Long,
  internal val ui: ReplyLane,
  internal val coordinator: ReplyLane = ui,
) : HostAdapter {
  /**
   * Comes from the current Scope; invalidate raises it by one, and launch compares it to decide
   * whether a started action is still wanted.
   */
  override val generation: Long
    get() = scope.generation
  /**
   * True only when the last recordRead for this generation carried a proof whose epoch matched its
   * session.
   */
  override val readable: Boolean
    get() = scope.readable

  /**
   * There is one Scope per host generation, and it is replaced whole rather than reset, so `scope
   * === owner` serves as the freshness test throughout.
   */
  internal class Scope(val generation: Long) {
    /**
     * Created lazily by acquireHere on the coordinator lane and closed by invalidate when this
     * Scope stops being current.
     */
    @Volatile
    var permits: ExecutionGate? = null

    /**
     * Written from channel threads in recordRead and read on other threads, hence volatile.
     */
    @Volatile
    var readable = false
    /**
     * Counts trackEdit handles that are not yet closed; awaitingEditReceipt reads it only on the
     * current Scope.
     */
    val pendingEdits = AtomicInteger()
  }

  /**
   * Volatile because channel threads read it in isLive while the main thread replaces it in
   * invalidate.
   */
  @Volatile internal var scope = Scope(0L)

  /** A single-threaded worker lane bound to one host connection. */
  internal class Channel {
    // The field name this channel last served; channel() prefers a channel whose key equals the
    // currently bound field.
    var key: String? = null
    // Uses one thread and a queue of CHANNEL_QUEUE_CAPACITY tasks, so host calls on a channel run
    // strictly in submission order. The core thread times out after 30 seconds idle, so an unused
    // channel holds no thread.
    val executor = ThreadPoolExecutor(
      1,
      1,
      30L,
      TimeUnit.SECONDS,
      ArrayBlockingQueue(CHANNEL_QUEUE_CAPACITY),
    ) { runnable ->
      Thread(
        {
          // The priority is set inside the new thread because setThreadPriority applies to the
          // calling thread.
          Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)
          runnable.run()
        },
        "cle.st-host",
      )
    }.apply { allowCoreThreadTimeOut(true) }
    // Host operations reach this channel's thread only through lane.call.
    val lane = ReplyLane(executor, ExecutionTrace.Role.HOST)
    // Held weakly so a channel does not keep an old InputConnection alive; channel() compares it
    // by identity to reuse the channel for the same connection.
    var connection: WeakReference<InputConnection> = WeakReference(null)
    // Counts callers that have chosen this channel but may not have queued work yet, so idle()
    // does not hand the channel to another connection in between.
    private val reserved = AtomicInteger()
    // The returned handle is idempotent; callPrepared and callPreparedExecute both close the same
    // slot, and the flag makes only the first close decrement.
    fun reserve(): AutoCloseable {
      reserved.incrementAndGet()
      val closed = AtomicBoolean()
      return AutoCloseable {
        if (closed.compareAndSet(false, true)) reserved.decrementAndGet()
      }
    }
    // A channel counts as idle only with no reservations, no running task and an empty queue.
    fun idle(): Boolean = reserved.get() == 0 && executor.activeCount == 0 && executor.queue.isEmpty()
  }

  /**
   * With two channels, a new connection can proceed while the old one drains; a third busy
   * connection is rejected in channel().
   */
  private val channels = listOf(Channel(), Channel())
  /**
   * The channel chosen last; prepareRelative reuses its lane only while it is still bound to the
   * same key and connection.
   */
  private var active: Channel? = null
  /**
   * Set by bind and copied onto whichever channel channel() selects.
   */
  private var key: String? = null

  /**
   * What onConnection publishes to the running operation: the wrapped connection, or null, plus
   * the Scope it was captured under.
   */
  private data class Binding(val connection: InputConnection?, val scope: Scope)
  /**
   * Per-thread, because each channel runs one operation at a time on its own thread; it is set and
   * removed around every operation.
   */
  private val leased = ThreadLocal<Binding>()

  /** Connection leased to the host transaction running on the calling thread. */
  private fun activeConnection(): InputConnection? =
    (leased.get() ?: error("No host transaction on this thread")).connection

  /** Wraps the host connection so every call fails once the transaction is no longer live. */
  private class LeasedConnection(
    target: InputConnection,
    val live: () -> Boolean,
  ) : InputConnectionWrapper(target, false) {
    /**
     * endBatchEdit does not consult live, so batches opened while live can still be closed after
     * cancellation; unmatched ends return false without reaching the host.
     */
    private var batches = 0

    /**
     * Checks liveness both before and after the host call, so a result that arrives after the
     * transaction died is thrown away as a CancellationException rather than returned.
     */
    private inline fun <T> read(operation: () -> T): T {
      if (!live()) throw CancellationException()
      return operation().also { if (!live()) throw CancellationException() }
    }

    /**
     * The finally ends the trace span even when read throws CancellationException.
     */
    override fun getExtractedText(request: ExtractedTextRequest?, flags: Int): ExtractedText? {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.READ_EXTRACTED)
      try {
        return read { super@LeasedConnection.getExtractedText(request, flags) }
      } finally {
        ExecutionTrace.end(span)
      }
    }

    override fun getTextBeforeCursor(n: Int, flags: Int): CharSequence? {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.READ_BEFORE)
      try {
        return read { super@LeasedConnection.getTextBeforeCursor(n, flags) }
      } finally {
        ExecutionTrace.end(span)
      }
    }

    override fun getTextAfterCursor(n: Int, flags: Int): CharSequence? {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.READ_AFTER)
      try {
        return read { super@LeasedConnection.getTextAfterCursor(n, flags) }
      } finally {
        ExecutionTrace.end(span)
      }
    }

    override fun getSelectedText(flags: Int): CharSequence? {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.READ_SELECTED)
      try {
        return read { super@LeasedConnection.getSelectedText(flags) }
      } finally {
        ExecutionTrace.end(span)
      }
    }

    /**
     * Refuses to open a batch once the transaction is dead, but counts each one it forwards so the
     * matching end can pass through.
     */
    override fun beginBatchEdit(): Boolean {
      if (!live()) return false
      batches += 1
      return super.beginBatchEdit()
    }

    override fun endBatchEdit(): Boolean {
      if (batches == 0) return false
      batches -= 1
      return super.endBatchEdit()
    }

    /**
     * Unlike the reads, writes report false instead of throwing when the transaction is no longer
     * live.
     */
    override fun commitText(text: CharSequence?, pos: Int): Boolean {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.WRITE_COMMIT)
      try {
        return live() && super.commitText(text, pos)
      } finally {
        ExecutionTrace.end(span)
      }
    }
    override fun deleteSurroundingText(left: Int, right: Int): Boolean {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.WRITE_DELETE)
      try {
        return live() && super.deleteSurroundingText(left, right)
      } finally {
        ExecutionTrace.end(span)
      }
    }
    override fun setSelection(start: Int, end: Int): Boolean {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.WRITE_SELECTION)
      try {
        return live() && super.setSelection(start, end)
      } finally {
        ExecutionTrace.end(span)
      }
    }
    override fun setComposingRegion(start: Int, end: Int): Boolean =
      live() && super.setComposingRegion(start, end)
    override fun setComposingText(text: CharSequence?, pos: Int): Boolean {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.WRITE_COMPOSING)
      try {
        return live() && super.setComposingText(text, pos)
      } finally {
        ExecutionTrace.end(span)
      }
    }
    override fun finishComposingText(): Boolean = live() && super.finishComposingText()
    override fun sendKeyEvent(event: KeyEvent?): Boolean = live() && super.sendKeyEvent(event)
    override fun performContextMenuAction(id: Int): Boolean =
      live() && super.performContextMenuAction(id)
    override fun performEditorAction(action: Int): Boolean =
      live() && super.performEditorAction(action)
  }

  /** Keys subsequent channel selection to the given field. */
  override fun bind(field: String) { key = field }

  /**
   * Selection order is: the channel whose non-null key equals the bound field, then the channel
   * already holding this exact connection, then any idle channel, otherwise the call is rejected.
   * Example: channel 0 keyed "a" is busy and bind("b") arrives with a new connection; the first
   * two steps miss, so idle channel 1 is taken and retagged.
   */
  private fun channel(ic: InputConnection?): Channel {
    val selected = channels.firstOrNull { it.key != null && it.key == key }
      ?: channels.firstOrNull { ic != null && it.connection.get() === ic }
      ?: channels.firstOrNull(Channel::idle)
      ?: throw RejectedExecutionException("宿主连接繁忙")
    // Retagging overwrites the selected channel's previous key and connection.
    selected.key = key
    selected.connection = WeakReference(ic)
    active = selected
    return selected
  }

  /** Whether the permit was leased for the captured scope and is still current. */
  internal fun owns(permit: RelativePermit?, captured: Scope): Boolean =
    permit is LeasePermit && permit.matches(captured)

  /** Records a core read only if this host generation produced it before cancellation won. */
  internal fun recordRead(session: Long, proof: EditorAnchor?) {
    // Only valid inside onConnection on a channel thread; anywhere else the lookup is null and
    // this throws.
    val lease = checkNotNull(leased.get())
    // A read from a replaced Scope or an older session leaves readable untouched; otherwise a null
    // proof or an epoch mismatch sets it false.
    if (scope === lease.scope && session == epoch()) {
      lease.scope.readable = proof != null && proof.epoch == session
    }
  }

  /** Runs block on the UI lane, directly when already on it. */
  internal suspend fun <T> onUi(block: suspend () -> T): T =
    if (ui.isCurrent()) block() else ui.call(block = block)

  /**
   * When detach is set, composition is finished first, so the anchor is captured after that call
   * rather than before it.
   */
  override suspend fun readAnchor(session: Long, detach: Boolean): EditorAnchor? =
    call(session) { ic ->
      if (detach) ic?.finishComposingText()
      // Passes the captured anchor as proof, so readable follows whether the capture succeeded for
      // this session.
      EditorGuard.capture(ic, session).also { recordRead(session, it) }
    }

  /** Whether this host generation has edits whose acknowledgement is still outstanding. */
  override val awaitingEditReceipt: Boolean get() = scope.pendingEdits.get() != 0

  override suspend fun captureDocument(session: Long, permitted: () -> Boolean): AiDocument? =
    call(session, permitted) { ic -> AiEditorText.capture(ic, session) }

  override suspend fun captureRegion(session: Long, permitted: () -> Boolean): AiDocument? =
    call(session, permitted) { ic -> AiEditorText.captureRegion(ic, session) }

  override suspend fun refreshDocument(
    session: Long,
    expected: AiDocument,
    permitted: () -> Boolean,
  ): AiDocument? = call(session, permitted) { ic ->
    AiEditorText.refresh(ic, session, expected)
  }

  override suspend fun selectDocument(
    session: Long,
    expected: AiDocument,
    start: Int,
    end: Int,
    permitted: () -> Boolean,
  ): AiDocument? = call(session, permitted) { ic ->
    AiEditorText.select(ic, session, expected, start, end)
  }

  override suspend fun replaceDocument(
    session: Long,
    expected: AiDocument,
    range: AiTextRange,
    value: String,
    permitted: () -> Boolean,
  ): AiWriteResult = call(session, permitted) { ic ->
    AiEditorText.replace(ic, session, expected, range, value)
  }

  /** Binds a range gesture over origin to this host. */
  override fun rangeGesture(
    origin: AiDocument,
    selecting: Boolean,
    words: Boolean,
    initialState: AiDocument,
  ): BoundRangeGesture =
    EditorRangeGesture(
      origin,
      ::activeConnection,
      epoch,
      selecting,
      words,
      initialState,
    ).let { HostRangeGesture(it, this) }

  /**
   * Starts a range gesture only when the captured region is collapsed (start == end); a non-empty
   * selection or a failed capture yields null.
   */
  override suspend fun beginRangeGesture(
    session: Long,
    selecting: Boolean,
    words: Boolean,
  ): BoundRangeGesture? = captureRegion(session)
    ?.takeIf { it.start == it.end }
    ?.let { rangeGesture(it, selecting, words) }

  /**
   * Gestures get ::activeConnection rather than a connection, so they can touch the host only
   * while running inside a transaction on a channel thread.
   */
  override suspend fun beginActionGesture(
    session: Long,
    binding: ShortcutAction.Binding,
    copy: (String) -> Unit,
  ): BoundActionGesture? = captureDocument(session)?.let { origin ->
    EditorActionGesture(origin, binding, ::activeConnection, epoch)
      .let { BoundEditorActionGesture(it, this, session, copy) }
  }

  override suspend fun beginDeleteGesture(session: Long): BoundDeleteGesture? =
    captureDocument(session)?.let { origin ->
      HostBoundDeleteGesture(EditorDeleteGesture(origin, ::activeConnection, epoch), this, session)
    }

  /**
   * The commit result is discarded, and a null connection makes this a no-op.
   */
  override suspend fun commitUnverified(session: Long, text: String) {
    call(session) { ic -> ic?.commitText(text, 1) }
  }

  override suspend fun performEditorAction(session: Long, action: Int) {
    call(session) { ic -> ic?.performEditorAction(action) }
  }

  override suspend fun selectAll(session: Long): EditOutcome =
    call(session) { ic -> EditorGuard.selectAll(ic, session) }

  override suspend fun executeEdit(
    permit: RelativePermit?,
    session: Long,
    expected: EditorAnchor?,
    text: String?,
    deleteBefore: String?,
    series: RelativeWrites?,
    draft: DraftVerification?,
    executed: ((HostEdit) -> Unit)?,
    queued: (() -> Unit)?,
  ): Pair<HostEdit?, Boolean> {
    // Adapts the executed callback so it receives only the HostEdit, and passes a permitted check
    // that is always true.
    val mutation = callPrepared(
      permit,
      session,
      { true },
      executed?.let { hand -> { result: Pair<HostEdit, Boolean> -> hand(result.first) } },
      queued,
    ) { ic ->
      var draftMatches = true

      /** Flags a draft whose recorded text no longer reads back; returns whether its range lies within the anchor. */
      fun inspect(anchor: EditorAnchor): Boolean {
        // Without a draft there is nothing to verify, so the draft is treated as inside.
        if (draft == null) return true
        // A mismatch only clears draftMatches; the edit still proceeds and the flag is returned
        // with it.
        if (EditorGuard.readRange(ic, anchor, draft.start, draft.end, draft.maxText) != draft.expectedText) {
          draftMatches = false
        }
        // The draft must lie within the anchor's selection widened by the before text on the left
        // and the after text on the right. Example: start 10, end 6, before length 4, after length
        // 3 gives an allowed range of 2..13; a draft of 3..12 passes, 1..5 does not.
        return draft.start >= minOf(anchor.start, anchor.end) - anchor.before.length &&
          draft.end <= maxOf(anchor.start, anchor.end) + anchor.after.length
      }

      // Without an expected anchor, the write is relative and inspect serves as its check,
      // optionally run through series. With an anchor, inspect's return value is ignored but still
      // updates draftMatches, and deleteBefore plus the selected text is recorded as the replaced
      // text.
      val edit = if (expected == null) {
        val write: () -> HostEdit = { EditorGuard.relative(ic, session, text, ::inspect) }
        series?.execute(write) ?: write()
      }
      else {
        inspect(expected)
        HostEdit(
          expected,
          deleteBefore.orEmpty() + expected.selected,
          EditorGuard.replace(ic, session, expected, text.orEmpty(), deleteBefore.orEmpty()),
        )
      }
      // Only a verified result's after-anchor counts as proof; an unverified edit passes null and
      // so clears readable.
      recordRead(session, edit.result.after.takeIf { edit.result.verified })
      edit to draftMatches
    }
    return mutation
  }

  override suspend fun matchesRange(
    session: Long,
    anchor: EditorAnchor,
    start: Int,
    end: Int,
    expectedText: String,
    maxText: Int,
  ): Boolean = call(session) { ic ->
    EditorGuard.readRange(ic, anchor, start, end, maxText) == expectedText
  }

  override suspend fun updateComposition(
    session: Long,
    existing: HostComposition?,
    origin: EditorAnchor?,
    text: String,
    finish: Boolean,
  ): EditOutcome {
    // Empty text without finish cancels an existing composition; empty text with finish goes to
    // replace instead.
    val cancel = !finish && text.isEmpty() && existing != null
    return call(session) { ic ->
      when {
        cancel -> existing!!.cancel(ic, session)
        existing != null -> existing.replace(ic, session, text, finish)
        // Starting a new composition needs an origin; with neither an existing composition nor an
        // origin, a failure outcome is returned.
        origin != null -> HostComposition.begin(ic, session, origin, text)
        else -> EditOutcome(false, null, "输入位置或原文已变化")
      }
    }
  }

  /** Counts an edit as pending until the returned handle is closed. */
  override fun trackEdit(session: Long): AutoCloseable {
    // Main thread only. The Scope is captured before the epoch check, so the handle always
    // decrements that Scope's counter, even after invalidate.
    check(Looper.myLooper() == Looper.getMainLooper())
    val owner = scope
    if (session != epoch()) throw CancellationException()
    owner.pendingEdits.incrementAndGet()
    val closed = AtomicBoolean()
    return AutoCloseable {
      if (closed.compareAndSet(false, true)) owner.pendingEdits.decrementAndGet()
    }
  }

  /**
   * The new Scope is published before the old gate closes, so a concurrent acquireHere sees
   * `this.scope !== scope`. The old Scope's pending edits stop counting toward
   * awaitingEditReceipt.
   */
  override fun invalidate() {
    val owner = scope
    scope = Scope(owner.generation + 1)
    owner.permits?.close()
  }
  /**
   * After invalidate, executor shutdown refuses new tasks while queued ones still run; the queued
   * ones then fail their liveness checks.
   */
  override fun close() {
    invalidate()
    channels.forEach { channel ->
      channel.connection.clear()
      channel.executor.shutdown()
    }
    active = null
  }

  /** Starts an action on the UI lane while this generation and epoch stay current. */
  override fun launch(action: suspend () -> Unit) {
    // Generation and epoch are captured at launch, so the live check fails as soon as either
    // changes.
    val generation = this.generation
    val ownerEpoch = epoch()
    ui.start(
      live = { generation == this.generation && ownerEpoch == epoch() },
      done = {},
      block = action,
    )
  }

  /** Runs an operation against the host connection through the default transaction path. */
  internal suspend fun <T> call(
    session: Long,
    permitted: () -> Boolean = { true },
    operation: (InputConnection?) -> T,
  ): T = callPrepared(null, session, permitted, null, null, operation)

  /**
   * Order of steps: capture the Scope and connection, pick a channel, hold a slot, then run the
   * operation either inline or through the coordinator lane.
   */
  private suspend fun <T> callPrepared(
    prepared: RelativePermit?,
    session: Long,
    permitted: () -> Boolean,
    executed: ((T) -> Unit)?,
    queued: (() -> Unit)?,
    operation: (InputConnection?) -> T,
  ): T {
    // Main thread only, since channel(), active and key are used without synchronisation.
    check(Looper.myLooper() == Looper.getMainLooper())
    // A queued notification is only allowed together with an executed callback.
    check(queued == null || executed != null)
    // The Scope is captured before anything can suspend, so a later invalidate is detected by
    // identity.
    val owner = scope
    val ic = connection()
    // May throw RejectedExecutionException before any slot is held.
    val channel = channel(ic)
    // The slot keeps the channel from being judged idle while this call waits for the coordinator
    // or a permit.
    val slot = channel.reserve()
    try {
      // Already on the coordinator, or holding a prepared permit without an executed callback, the
      // operation runs inline; otherwise it hops onto the coordinator lane.
      val foreground = coordinator.isCurrent()
      // Queued callbacks apply only to callers that are not already on the coordinator lane.
      if (queued != null) check(!foreground)
      return if (foreground || (prepared != null && executed == null)) {
        callPreparedExecute(
          prepared = prepared,
          owner = owner,
          session = session,
          channel = channel,
          executed = executed,
          slot = slot,
          permitted = permitted,
          ic = ic,
          operation = operation,
        )
      } else {
        coordinator.call(queued) {
          callPreparedExecute(
            prepared = prepared,
            owner = owner,
            session = session,
            channel = channel,
            executed = executed,
            slot = slot,
            permitted = permitted,
            ic = ic,
            operation = operation,
          )
        }
      }.also { if (!isLive(owner, session, permitted)) throw CancellationException() }
    } finally {
      // Closing here too covers failures before callPreparedExecute runs; the handle ignores the
      // second close.
      slot.close()
    }
  }

  /** Re-checks authority before and after the serial channel runs the host operation. */
  private fun isLive(owner: Scope, session: Long, permitted: () -> Boolean): Boolean =
    scope === owner && session == epoch() && permitted()

  /** Executes ordered reads and writes on the isolated host lane after the lifetime gate is won. */
  private suspend fun <T> callPreparedExecute(
    prepared: RelativePermit?,
    owner: Scope,
    session: Long,
    channel: Channel,
    executed: ((T) -> Unit)?,
    slot: AutoCloseable,
    permitted: () -> Boolean,
    ic: InputConnection?,
    operation: (InputConnection?) -> T,
  ): T {
    // Uses the caller's prepared permit if given; otherwise it reserves a new one bound to this
    // Scope.
    val permit = prepared ?: reserve(owner, session) { isLive(owner, session, permitted) }
    try {
      // owns also requires a LeasePermit for this exact Scope whose gate permit is still current.
      if (!isLive(owner, session, permitted) || !owns(permit, owner)) {
        throw CancellationException()
      }
      // The operation runs on the channel thread while this coroutine suspends until it returns or
      // throws.
      val result =
        channel.lane.call {
          onConnection(
            ic,
            owner,
            { isLive(owner, session, permitted) && owns(permit, owner) },
            operation,
          )
        }
      // The executed callback fires only if the Scope, epoch and permitted check all still hold
      // after the host call.
      if (!isLive(owner, session, permitted)) throw CancellationException()
      executed?.invoke(result)
      return result
    } finally {
      // The permit is closed in every case, including a prepared one passed in, so a caller's
      // prepared permit is consumed by one call.
      permit.close()
      slot.close()
    }
  }

  /**
   * Permit acquisition always happens on the coordinator lane, inline when already there.
   */
  internal suspend fun reserve(captured: Scope, session: Long, live: () -> Boolean): RelativePermit =
    if (coordinator.isCurrent()) acquireHere(captured, session, live)
    else coordinator.lease { acquireHere(captured, session, live) }

  private suspend fun acquireHere(scope: Scope, session: Long, live: () -> Boolean): RelativePermit {
    // One gate per Scope, created on first use and stored on that Scope.
    val gate = scope.permits ?: coordinator.executionGate(2, 256).also { scope.permits = it }
    // If the Scope was replaced before the gate was stored, invalidate may already have passed it,
    // so the gate is closed here.
    if (this.scope !== scope) gate.close()
    if (session != epoch()) throw CancellationException()
    // Suspends until the gate answers: GRANTED resumes with the permit, FULL fails with
    // RejectedExecutionException, and any other status cancels.
    val permit: ExecutionGate.Permit =
      coordinator.awaitReply(ExecutionTrace.Dependency.HOST_CAPACITY) { reply: Continuation<ExecutionGate.Permit> ->
        gate.acquire({ live() }) { acquisition ->
          when (acquisition.status) {
            ExecutionGate.Status.GRANTED -> reply.resume(checkNotNull(acquisition.permit))
            ExecutionGate.Status.FULL -> reply.resumeWithException(
              RejectedExecutionException("宿主请求队列已满"),
            )
            else -> reply.resumeWithException(CancellationException())
          }
        }
      }
    // The wait may have outlived the transaction, so the permit is released and the call cancelled
    // if it is no longer live or current.
    if (!live() || !permit.current()) {
      permit.close()
      throw CancellationException()
    }
    return LeasePermit(scope, permit)
  }

  /** Host-owned permit retaining the current generation that borrowed it. */
  private class LeasePermit(
    private val binding: Any,
    private val permit: ExecutionGate.Permit,
  ) : RelativePermit {
    /**
     * Matches only the identical Scope, and only while the gate still considers the permit
     * current.
     */
    fun matches(value: Any): Boolean = binding === value && permit.current()
    override fun close() = permit.close()
  }

  /** Runs an operation with a leased connection bound to the calling thread. */
  internal fun <T> onConnection(
    ic: InputConnection?,
    captured: Scope,
    live: () -> Boolean,
    operation: (InputConnection?) -> T,
  ): T {
    // Fails fast before any wrapper or ThreadLocal state is created.
    if (!live()) throw CancellationException()
    // A null connection reaches the operation as null, unwrapped.
    val leasedConnection = ic?.let { LeasedConnection(it, live) }
    // Removed in the finally, so a later task on the same channel thread never sees this lease.
    leased.set(Binding(leasedConnection, captured))
    try {
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.HOST_OPERATION)
      try {
        return operation(leasedConnection)
      } finally {
        ExecutionTrace.end(span)
      }
    } finally {
      leased.remove()
    }
  }

  override fun prepareRelative(
    session: Long,
    settled: (EditorAnchor?) -> Unit,
  ): RelativeBinding? {
    // Main thread only; a missing connection yields no binding at all.
    check(Looper.myLooper() == Looper.getMainLooper())
    val owner = scope
    val ic = connection() ?: return null
    // The active lane is reused only if that channel is still bound to the current field and the
    // same connection; otherwise the binding gets a null lane.
    val lane = active?.takeIf { channel ->
      channel.key == this.key && channel.connection.get() === ic
    }?.lane
    return PrepareRelativeBinding(lane, this, owner, session, ic, settled)
  }


  private companion object {
    /**
     * Bounds each channel's waiting tasks; submissions beyond it are refused by the executor.
     */
    const val CHANNEL_QUEUE_CAPACITY = 32
  }
}
