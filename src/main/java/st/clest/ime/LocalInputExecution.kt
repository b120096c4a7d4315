/*
 * Runs local editing intents against a lazily created input Engine, feeding them through a
 * CommandExecutor bound to one ReplyLane on the worker. submit wraps each intent in a traced
 * Submission, and the executor runs it through stepCommand. Intents that need language resources
 * first wait on a dependency signal, which beginInitialEngine resolves once resources.prepare
 * delivers. Results leave through port as snapshots, notices or field edits. close sets closed
 * first, then posts engine teardown to the lane and shuts down the worker when it owns it.
 */
package st.clest.ime

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import kotlin.coroutines.resume
import st.clest.interaction.DependencySignal
import st.clest.interaction.InteractionOwner

internal class LocalInputExecution(
  private val worker: ExecutorService,
  private val resources: LocalInputResources,
  private val port: LocalEditorPort,
  initialFieldId: Int,
  private val ownsWorker: Boolean = true
) : AutoCloseable {
  /**
   * Keeps the trace operation admitted for an intent beside it, so the executor's observation
   * lambda reports on that exact submission.
   */
  private data class Submission(
    val intent: LocalEditIntent,
    val observation: ExecutionTrace.Operation?
  )

  /**
   * Volatile because caller threads read it as well as lane tasks, and nothing sets it back to
   * false.
   */
  @Volatile private var closed = false
  @Volatile var resourcesReady = false
    private set
  /**
   * Kept so that close can cancel an in-flight resources.prepare from the closing thread; the
   * prepare callback clears it.
   */
  @Volatile private var initialPreparation: AutoCloseable? = null
  private val ownerLane = ReplyLane(worker, ExecutionTrace.Role.EDITOR)
  private val commandTrace = ExecutionTrace.Owner(ExecutionTrace.Role.EDITOR)
  private var engine: Engine? = null
  /**
   * One signal is shared by all commands waiting during a preparation, and it is nulled on failure
   * so the next wait starts a new attempt.
   */
  private var initialSignal: DependencySignal? = null
  private var initialPreparing = false
  private var lastField = initialFieldId
  /**
   * Holds the latest Configure received before resources are ready, overwriting any earlier one;
   * the prepare callback applies it before setting resourcesReady.
   */
  private var pendingConfiguration: InputConfiguration? = null
  /**
   * Highest command id to cancel after a resource failure. Example: ids 5 to 7 are queued and 5
   * fails while waiting, so lastIssued is 7 and 6 and 7 cancel, while a later id 8 tries again.
   */
  private var failedThrough = 0L
  /**
   * Page intents are marked independent, and bind just calls the cancel callback it is given.
   */
  private val commands = CommandExecutor(
    worker,
    lane = ownerLane,
    live = { !closed },
    observation = { it.observation },
    bind = { _, cancel -> cancel() },
    program = ::stepCommand,
    observer = commandTrace.observer { _, _, state ->
      if (!closed && state == InteractionOwner.Outcome.FAILED) {
        // Failures are reported only while open, so commands ended by close stay silent.
        port.notice("操作未完成，请重试")
      }
    },
    independent = { it.intent is LocalEditIntent.Page }
  )

  fun initialize() {
    ownerLane.post { beginInitialEngine() }
  }
  /** @return 是否受理。 */
  fun submit(intent: LocalEditIntent): Boolean {
    if (closed) return false
    val kind = when (intent) {
      is LocalEditIntent.Letter -> ExecutionTrace.Kind.LETTER
      is LocalEditIntent.Backspace -> ExecutionTrace.Kind.BACKSPACE
      is LocalEditIntent.Select, LocalEditIntent.Complete -> ExecutionTrace.Kind.FINISH
      is LocalEditIntent.Literal -> ExecutionTrace.Kind.LITERAL
      is LocalEditIntent.History -> ExecutionTrace.Kind.HISTORY
      else -> ExecutionTrace.Kind.OTHER
    }
    val observation = ExecutionTrace.admit(kind)
    // The executor returns the new command id, or 0 when it refuses the submission.
    val accepted = commands.submit(0L, Submission(intent, observation))
    commandTrace.accepted(observation, accepted)
    // A refusal while open posts a notice; after close the method only returns false.
    if (accepted == 0L && !closed) port.notice("输入繁忙，本次操作未受理")
    return accepted != 0L
  }

  override fun close() {
    if (closed) return
    closed = true
    initialPreparation?.close()
    // runCatching swallows any failure from post, so the worker shutdown below still runs.
    runCatching {
      ownerLane.post {
        initialSignal?.close()
        initialSignal = null
        commands.invalidate()
        engine?.close()
        // Nulling engine also breaks the identity check that running commands bound to their
        // starting instance.
        engine = null
      }
    }
    // ExecutionService.shutdown still runs tasks that were already submitted.
    if (ownsWorker) worker.shutdown()
  }

  private fun beginInitialEngine() {
    // Repeated calls do nothing while preparing, after success or after close; a failure clears
    // both flags, so a later call retries.
    if (closed || resourcesReady || initialPreparing) return
    if (engine == null) {
      // finally ends the span even if Engine.editing throws.
      val span = ExecutionTrace.begin(ExecutionTrace.Stage.EDIT_SESSION_CREATE)
      engine = try {
        Engine.editing()
      } finally {
        ExecutionTrace.end(span)
      }
    }
    initialPreparing = true
    val signal = initialSignal ?: ownerLane.dependencySignal(256).also { initialSignal = it }
    initialPreparation = resources.prepare(ownerLane) { prepared ->
      if (closed) {
        prepared.getOrNull()?.close()
        return@prepare
      }
      initialPreparing = false
      initialPreparation = null
      val resolved = prepared.getOrNull()
      val current = engine
      // Missing resources, or an engine already nulled, count as failure: waiters get a non-READY
      // result, and dropping the signal lets the next wait begin again.
      if (resolved == null || current == null) {
        resolved?.close()
        signal.fail()
        initialSignal = null
        port.notice("中文输入暂不可用，可切换英文继续编辑")
        return@prepare
      }
      try {
        current.initializeResources(resolved)
        resolved.close()
        pendingConfiguration?.let {
          it.apply(current)
          pendingConfiguration = null
        }
        // This is set before the signal fires, so waiters that resume on READY see it true.
        resourcesReady = true
        port.publish(current.call("snapshot"))
        signal.ready()
      } catch (_: Exception) {
        resolved.close()
        signal.fail()
        initialSignal = null
        port.notice("中文输入暂不可用，可切换英文继续编辑")
      }
    }
  }

  private suspend fun awaitInitialEngine(): Engine {
    if (resourcesReady) return checkNotNull(engine)
    if (!initialPreparing) beginInitialEngine()
    // After a failure, or after close, no signal may be left, and this error fails the command.
    val signal = initialSignal ?: error("词库资源未就绪")
    val result = ownerLane.awaitReply(ExecutionTrace.Dependency.ENGINE_READY) { continuation ->
      signal.subscribe({ !closed }, continuation::resume)
    }
    // Close or a cancelled signal becomes cancellation; any other non-READY result becomes
    // InputDependencyUnavailable.
    if (closed || result == DependencySignal.Result.CANCELLED) throw CancellationException()
    if (result != DependencySignal.Result.READY) throw InputDependencyUnavailable()
    return checkNotNull(engine)
  }

  /**
   * The clear event is not published here; the caller's later publish in the same step carries the
   * new state.
   */
  private fun syncField(current: Engine, fieldId: Int) {
    if (lastField != fieldId) {
      if (current.hasComposition()) {
        current.event("clear")
      }
      lastField = fieldId
    }
  }

  private suspend fun stepCommand(input: Submission, scope: CommandExecutor.Scope) {
    if (closed) throw CancellationException()
    // A command issued before a recorded failure is dropped here instead of waiting again.
    if (input.intent.needsLanguageResources && scope.receipt.id() <= failedThrough) {
      throw CancellationException()
    }
    // Intents that need no resources get a bare engine, so they can run before preparation
    // finishes.
    val current = engine ?: Engine.editing().also { engine = it }
    if (input.intent.needsLanguageResources) {
      try {
        awaitInitialEngine()
      } catch (error: Exception) {
        // lastIssued marks every command already queued when this one failed.
        if (!closed && !resourcesReady) failedThrough = commands.lastIssued()
        throw error
      }
    }
    // Later phases of this command stay valid only while the object is open and still on the same
    // engine.
    scope.bindIdentity { !closed && engine === current }
    when (val intent = input.intent) {
      is LocalEditIntent.SwitchField -> {
        lastField = intent.fieldId
        if (current.hasComposition()) port.publish(current.event("clear"))
      }
      LocalEditIntent.Complete -> port.complete(current.hasComposition())

      is LocalEditIntent.Letter -> {
        syncField(current, intent.fieldId)
        val partial = current.selectionActive
        // A tone of 0 or below is sent as null. The selection state read before the insert decides
        // whether a partial selection continues.
        port.publish(
          current.event(
          "insert",
          "text" to intent.text,
          "tone" to intent.tone.takeIf { it > 0 }
        ),
          continuePartial = partial,
          continueFull = false
        )
      }
      is LocalEditIntent.Composition -> {
        syncField(current, intent.fieldId)
        // A null result means the edit did not apply, and nothing is published.
        val snapshot = CompositionEdit.apply(current, intent.name, intent.data, intent.tone)
          ?: return
        port.publish(
          snapshot = snapshot,
          syncSelection = intent.name in setOf(
            "input_reopen",
            "input_segment",
            "input_segmentation",
            "input_end"
          ),
          continuePartial = intent.name in setOf("input_tone", "input_segmentation"),
          continueFull = false
        )
      }

      is LocalEditIntent.Select -> {
        syncField(current, intent.fieldId)
        val state = current.readEditState()
        if (!state.hasComposition) return
        val prepared = current.call(
          "prepare_composition",
          "revision" to state.revision,
          "candidate" to intent.candidate
        )
        // For a partial pick the port gets empty text and the composition stays open; otherwise
        // the chosen text goes to the port.
        val promote = prepared.optBoolean("partial")
        val success = port.acceptSelection(
          intent.fieldId,
          promote,
          if (promote) "" else prepared.getString("text")
        )
        // The token ties the port's result back to this prepare call.
        val acked = current.call(
          "ack",
          "token" to prepared.getLong("token"),
          "success" to success,
          "learn" to false
        )
        // A partial selection continues only if it was promoted and the port accepted it.
        port.publish(acked, promote && success)
      }

      is LocalEditIntent.DeleteComposition -> {
        val state = current.readEditState()
        // A stale request is dropped unless the field is selected and the revision is unchanged.
        if (!port.isSelectedField(intent.fieldId)) return
        if (state.revision != intent.revision || !state.hasComposition) return
        port.publish(
          snapshot = current.event("delete_composition", "revision" to intent.revision),
          continuePartial = true,
          continueFull = false
        )
      }

      is LocalEditIntent.Backspace -> {
        if (current.hasComposition()) {
          val state = current.readEditState()
          // count is capped at deleteEnd: count 5 with deleteEnd 3 deletes 3. A revision mismatch
          // does nothing.
          if (intent.rangeCommit) {
            if (state.revision == intent.deleteRevision &&
              intent.count > 0 &&
              intent.deleteEnd > 0
            ) {
              port.publish(
                current.event(
                  "delete_visible",
                  "count" to intent.count.coerceAtMost(intent.deleteEnd),
                  "revision" to intent.deleteRevision
                ),
                continuePartial = true,
                continueFull = false
              )
            }
          } else if (state.selectionActive) {
            // With an active selection exactly one unit is deleted, whatever count is.
            port.publish(
              current.event("delete", "count" to 1),
              continuePartial = true,
              continueFull = false
            )
          } else {
            val snapshot = current.call("snapshot")
            // count is capped by what compositionDeletionAvailable reports for the current
            // snapshot.
            val deleteCount =
              intent.count.coerceAtMost(compositionDeletionAvailable(snapshot))
            if (deleteCount <= 0) return
            port.publish(
              current.event(
                "delete_visible",
                "count" to deleteCount,
                "revision" to state.revision
              ),
              continuePartial = true,
              continueFull = false
            )
          }
        } else if (!intent.rangeCommit && intent.count > 0) {
          // Without a composition a plain backspace deletes field text; a rangeCommit one is
          // ignored.
          port.deleteLocalText(intent.fieldId, intent.count)
        }
      }

      is LocalEditIntent.History -> {
        if (intent.engineHistory) {
          // Redo continues a partial selection, and undo continues a full one.
          port.publish(
            current.call(if (intent.forward) "redo" else "undo"),
            continuePartial = intent.forward,
            continueFull = !intent.forward
          )
        } else if (intent.reopenSelected) {
          // Reopens the last entry in the selected array, checked against the snapshot's revision.
          val snapshot = current.call("snapshot")
          val selected = snapshot.optJSONArray("selected") ?: return
          if (selected.length() == 0) return
          port.publish(
            current.call(
              "reopen_selected",
              "revision" to snapshot.getLong("revision"),
              "index" to selected.length() - 1
            )
          )
        } else if (!current.hasComposition()) {
          // With a composition present and neither flag set, nothing happens.
          port.restoreLocalHistory(intent.fieldId, intent.forward)
        }
      }

      is LocalEditIntent.MoveCursor -> {
        if (!current.hasComposition()) return
        port.publish(current.event("move_cursor", "at" to intent.at))
      }

      is LocalEditIntent.ClearTones -> {
        if (!current.hasComposition()) return
        // Each unit with a tone is cleared by its own event, and only the final snapshot is
        // published.
        val units = current.call("snapshot").getJSONArray("units")
        for (index in 0 until units.length()) {
          if (!units.getJSONObject(index).isNull("tone")) {
            current.event("clear_tone", "at" to index)
          }
        }
        port.publish(current.call("snapshot"))
      }

      is LocalEditIntent.Page -> {
        scope.receipt.allowIndependent()
        // A failed call yields a null page, so the port still gets an answer to its request.
        val page = runCatching {
          current.call(
            "page",
            "revision" to intent.request.revision,
            "offset" to intent.request.offset,
            "limit" to 64
          )
        }.getOrNull()
        port.candidatePage(intent.request, page)
      }

      is LocalEditIntent.Literal -> {
        // allowed is checked here and then also handed to the port.
        if (!intent.allowed()) return
        port.literal(
          intent.fieldId,
          intent.text,
          current.hasComposition(),
          intent.allowed
        )
      }

      is LocalEditIntent.Configure -> {
        if (resourcesReady) {
          port.publish(intent.configuration.apply(current))
        } else {
          pendingConfiguration = intent.configuration
        }
      }
    }
  }

}
