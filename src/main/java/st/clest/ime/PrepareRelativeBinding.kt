/*
 * Runs relative editor edits for one captured host-transaction scope and session epoch. acquire
 * reserves a permit, and edit then needs that permit to still be owned. edit hands the work
 * through the reply lane to run against the live connection and passes the resulting HostEdit to
 * receive. A pending-edit counter on the captured scope makes settled fire only after the last
 * outstanding edit ends while the binding is still current.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection
import java.util.concurrent.CancellationException

internal class PrepareRelativeBinding(
    private val lane: ReplyLane?,
    private val transactions: HostTransactions,
    private val captured: HostTransactions.Scope,
    private val session: Long,
    private val ic: InputConnection,
    private val settled: (EditorAnchor?) -> Unit
) : RelativeBinding {
    /**
     * edit fails when there is no lane, so direct reports whether edits can run here at all.
     */
    override val direct = lane != null

    /**
     * Becomes stale for good once the transactions move to another scope or their epoch moves past
     * session; every later step checks this again.
     */
    override fun current() =
        transactions.scope === captured && session == transactions.epoch()

    /**
     * The reservation's condition turns false once the binding is stale or the series has been
     * stopped.
     */
    override suspend fun acquire(series: RelativeWrites) =
        transactions.reserve(captured, session) { current() && !series.stopped }

    override suspend fun edit(
        permit: RelativePermit,
        series: RelativeWrites,
        text: String?,
        ready: (() -> Unit)?,
        executed: ((HostEdit) -> Unit)?,
        expected: EditorAnchor?,
        deleteBefore: String,
        receive: suspend (HostEdit) -> Unit
    ) {
        if (!current()) throw CancellationException()
        if (!transactions.owns(permit, captured)) error("宿主执行许可已失效")
        val replyLane = lane ?: error("此连接需要界面准备")
        check(transactions.coordinator.isCurrent())
        // Once one edit supplies executed, acceptsOnOwner stays set, so later edits in the series
        // also get an owner callback.
        if (executed != null) series.acceptsOnOwner = true
        val onOwner = if (series.acceptsOnOwner) ({ result: HostEdit ->
            if (!current()) throw CancellationException()
            if (executed != null) executed(result)
        }) else null
        // Each increment is matched by exactly one decrement: in receive's finally, or in the
        // outer finally if receive never took over.
        captured.pendingEdits.incrementAndGet()
        // Set once the receive step has taken over releasing the pending edit.
        var published = false
        try {
            replyLane.callThen(transactions.ui, {
                try {
                    transactions.onConnection(
                        ic,
                        captured,
                        { current() && transactions.owns(permit, captured) }
                    ) { live ->
                        series.execute {
                            // With no expected anchor, a relative edit runs; otherwise the anchor
                            // is replaced, and the second field joins deleteBefore with the
                            // selection, e.g. "ab" and "c" give "abc".
                            when {
                                expected == null ->
                                    EditorGuard.relative(live, session, text)
                                else ->
                                    HostEdit(
                                        expected,
                                        deleteBefore + expected.selected,
                                        EditorGuard.replace(
                                            live,
                                            session,
                                            expected,
                                            text ?: "",
                                            deleteBefore
                                        )
                                    )
                            }
                        }.also { transactions.recordRead(session, if (it.result.verified) it.result.after else null) }
                    }
                } finally {
                    // Releases the permit even when the connection work throws.
                    permit.close()
                }
            }, {
                permit.close()
                ready?.invoke()
            }, onOwner, {
                // anchor stays null when receive throws or the result is unverified.
                var anchor: EditorAnchor? = null
                try {
                    if (!current()) throw CancellationException()
                    receive(it)
                    anchor = if (it.result.verified) it.result.after else null
                } finally {
                    published = true
                    if (captured.pendingEdits.decrementAndGet() == 0 && current()) {
                        settled(anchor)
                    }
                }
            })
        } finally {
            // When the hand-off failed before receive took over, the count is released here and
            // settled(null) is posted to the UI, which checks current again.
            if (!published && captured.pendingEdits.decrementAndGet() == 0 && current()) {
                transactions.ui.call {
                    if (current()) settled(null)
                }
            }
        }
    }
}
