/*
 * Drives the interaction classes through a hand-pumped Executor, so posted work runs on the test
 * thread only when a test calls drain, which keeps the order of starts, blocks and outcomes fixed
 * from run to run. Log turns each observer callback into a string, and the tests compare those
 * strings, along with returned ids, counts and statuses, against expected sequences. The owner
 * helper ties the live-scope check to the mutable liveScope field, so a test makes every earlier
 * scope stale just by changing that field.
 */
package st.clest.interaction

import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs posted tasks on the test thread when drained. */
private class Loop : Executor {
    /**
     * First in, first out, so drain runs tasks in posting order.
     */
    val tasks = ArrayDeque<Runnable>()
    /**
     * When set, execute throws, which lets a test take the path where a post is refused.
     */
    var refuse = false
    override fun execute(command: Runnable) {
        if (refuse) throw RejectedExecutionException()
        tasks.addLast(command)
    }
    /**
     * Tasks posted while draining are appended to the same queue and run in this call, so one
     * drain settles whole chains of follow-up posts.
     */
    fun drain() { while (tasks.isNotEmpty()) tasks.removeFirst().run() }
}

/**
 * Records "start id", "blocked id by dependency" and "id OUTCOME" strings; the scope argument is
 * dropped, so tests check order and outcome only.
 */
private class Log : InteractionOwner.Observer {
    val events = mutableListOf<String>()
    override fun started(scope: Long, id: Long) { events += "start $id" }
    override fun blocked(scope: Long, id: Long, dependency: Long) { events += "blocked $id by $dependency" }
    override fun terminal(scope: Long, id: Long, outcome: InteractionOwner.Outcome) { events += "$id $outcome" }
}

class InteractionOwnerTest {
    private val loop = Loop()
    private val log = Log()
    /**
     * Only a scope equal to this value counts as live; tests raise it to retire scope 1.
     */
    private var liveScope = 1L

    /**
     * By default no command is independent, so each command is ordered behind the one before it.
     */
    private fun owner(
        capacity: Int = 4,
        independent: (String) -> Boolean = { false },
        handler: (String, InteractionOwner.Receipt) -> Unit,
    ) = InteractionOwner<String>(loop, capacity, { it == liveScope }, { c, r -> handler(c, r) }, log, { independent(it) })

    @Test
    fun admitsOnlyLiveScopesWithinCapacityAndRunsInOrder() {
        val ran = mutableListOf<String>()
        val owner = owner(capacity = 2) { c, _ -> ran += c }
        // Scope 2 is not live, so submit answers 0; live submissions get ids from 1, and the
        // fourth call is refused at the capacity of 2.
        assertEquals(0L, owner.submit(2L, "dead"))
        assertEquals(1L, owner.submit(1L, "a"))
        assertEquals(2L, owner.submit(1L, "b"))
        assertEquals(0L, owner.submit(1L, "full"))
        assertEquals(2, owner.outstanding())
        // Nothing has run before this drain; the log shows each command starting and finishing
        // before the next one starts.
        loop.drain()
        assertEquals(listOf("a", "b"), ran)
        assertEquals(0, owner.outstanding())
        assertEquals(listOf("start 1", "1 FINISHED", "start 2", "2 FINISHED"), log.events)
    }

    @Test
    fun refusedPostGivesBackAdmissionButNotItsId() {
        val owner = owner { _, _ -> }
        owner.submit(1L, "a")
        loop.refuse = true
        // A refused post answers 0 and gives back its admission (outstanding stays 1), yet the
        // next id is 3, so id 2 was spent.
        assertEquals(0L, owner.submit(1L, "b"))
        assertEquals(1, owner.outstanding())
        loop.refuse = false
        assertEquals(3L, owner.submit(1L, "c"))
    }

    @Test
    fun deferredCommandBlocksSuccessorsUntilFinished() {
        val receipts = mutableListOf<InteractionOwner.Receipt>()
        // Every command defers and keeps its receipt, so no command finishes on its own.
        val owner = owner { _, r -> r.defer(); receipts += r }
        owner.submit(1L, "a")
        owner.submit(1L, "b")
        loop.drain()
        assertEquals(1, receipts.size)
        assertTrue(log.events.contains("blocked 2 by 1"))
        // Finishing with FAILED still releases the blocked successor, which then runs on the next
        // drain.
        receipts[0].finish(InteractionOwner.Outcome.FAILED)
        loop.drain()
        assertEquals(2, receipts.size)
        assertTrue(log.events.contains("1 FAILED"))
        // A second finish on the same receipt is ignored: only one terminal event for id 1 is
        // logged.
        receipts[0].finish(InteractionOwner.Outcome.FINISHED)
        assertEquals(1, log.events.count { it.startsWith("1 ") })
    }

    @Test
    fun independentCommandsRunBesideADeferredOneThatAllowsThem() {
        val receipts = mutableMapOf<String, InteractionOwner.Receipt>()
        // Only commands starting with "read" are independent; "write" defers and allows
        // independent work beside it.
        val owner = owner(independent = { it.startsWith("read") }) { c, r ->
            receipts[c] = r
            if (c == "write") { r.defer(); r.allowIndependent() }
        }
        owner.submit(1L, "write")
        owner.submit(1L, "read")
        owner.submit(1L, "write2")
        loop.drain()
        // The read ran while write was still deferred, but write2, which is not independent,
        // waited.
        assertTrue(receipts.containsKey("read"))
        assertFalse(receipts.containsKey("write2"))
        receipts["write"]!!.executionCompleted()
        receipts["write"]!!.finish(InteractionOwner.Outcome.FINISHED)
        loop.drain()
        assertTrue(receipts.containsKey("write2"))
    }

    @Test
    fun completionWithoutDeclaredIndependenceIsAnError() {
        var error: Exception? = null
        val owner = owner { _, r ->
            r.defer()
            // Calling executionCompleted without a prior allowIndependent is expected to throw
            // IllegalStateException with this message.
            try { r.executionCompleted() } catch (e: IllegalStateException) { error = e }
        }
        owner.submit(1L, "a")
        loop.drain()
        assertEquals("undeclared independent completion", error?.message)
    }

    @Test
    fun staleScopeCancelsWaitingAndActiveWork() {
        val receipts = mutableListOf<InteractionOwner.Receipt>()
        val owner = owner { _, r -> r.defer(); receipts += r }
        owner.submit(1L, "a")
        owner.submit(1L, "b")
        loop.drain()
        // Moving liveScope makes scope 1 stale, so the active receipt reports current() as false
        // before invalidate is called.
        liveScope = 2L
        assertFalse(receipts[0].current())
        owner.invalidate()
        // invalidate cancels the active command and the waiting one in id order and leaves nothing
        // outstanding.
        assertEquals(listOf("1 CANCELLED", "2 CANCELLED"), log.events.filter { it.endsWith("CANCELLED") })
        assertEquals(0, owner.outstanding())
    }

    @Test
    fun finishAfterScopeChangeIsCancelledAndThrowingHandlerFails() {
        val receipts = mutableListOf<InteractionOwner.Receipt>()
        val owner = owner { c, r ->
            if (c == "boom") throw IllegalArgumentException()
            r.defer(); receipts += r
        }
        owner.submit(1L, "boom")
        owner.submit(1L, "a")
        loop.drain()
        liveScope = 3L
        // Finishing after the scope changed is reported as CANCELLED, not as the FINISHED outcome
        // that was passed.
        receipts[0].finish(InteractionOwner.Outcome.FINISHED)
        assertEquals(listOf("1 FAILED", "2 CANCELLED"), log.events.filter { it.contains(' ') && !it.startsWith("start") })
    }

    @Test
    fun callerOwnedOwnerAcceptsOnTheCallingThreadOnly() {
        val ran = mutableListOf<String>()
        // The handler runs inside submit on the calling thread, so "now" is recorded without
        // draining the loop.
        val owner = InteractionOwner.onOwner<String>(loop, 2, { true }, { c, _ -> ran += c }, log)
        assertEquals(1L, owner.submit(1L, "now"))
        assertEquals(listOf("now"), ran)
        var error: Throwable? = null
        // Submitting from another thread is expected to throw; join makes the error written on
        // that thread visible here.
        val thread = Thread { try { owner.submit(1L, "other") } catch (e: IllegalStateException) { error = e } }
        thread.start(); thread.join()
        assertEquals("incorrect command owner", error?.message)
    }
}

class DependencySignalTest {
    @Test
    fun firstSettlementWinsAndDeadOrExtraWaitersAreAnswered() {
        // With room for one waiter, a waits, b is answered FULL at once, and c, whose liveness
        // check is false, is answered CANCELLED.
        val signal = DependencySignal(1)
        val replies = mutableListOf<String>()
        var alive = true
        signal.subscribe({ alive }) { replies += "a $it" }
        signal.subscribe({ true }) { replies += "b $it" }
        signal.subscribe({ false }) { replies += "c $it" }
        assertEquals(listOf("b FULL", "c CANCELLED"), replies)
        signal.ready()
        // The first settlement wins: ready answers a with READY, the later fail changes nothing,
        // and a new subscriber gets READY at once.
        signal.fail()
        signal.subscribe({ true }) { replies += "d $it" }
        assertEquals(listOf("b FULL", "c CANCELLED", "a READY", "d READY"), replies)
        // After close, any new subscriber is answered CANCELLED.
        signal.close()
        signal.subscribe({ true }) { replies += "e $it" }
        assertEquals("e CANCELLED", replies.last())
    }

    @Test
    fun invalidateCancelsWaitersThatDied() {
        val signal = DependencySignal(4)
        val replies = mutableListOf<DependencySignal.Result>()
        var alive = true
        signal.subscribe({ alive }) { replies += it }
        alive = false
        signal.invalidate()
        assertEquals(listOf(DependencySignal.Result.CANCELLED), replies)
    }
}

class ExecutionGateTest {
    private val loop = Loop()

    @Test
    fun grantsUpToParallelismQueuesInOrderAndRefusesWhenFull() {
        // One permit and one queue slot: a is granted, b queues, c is answered FULL.
        val gate = ExecutionGate(loop, 1, 1)
        val got = mutableListOf<String>()
        val permits = mutableListOf<ExecutionGate.Permit>()
        val take = { name: String -> gate.acquire({ true }) { got += "$name ${it.status}"; it.permit?.let(permits::add) } }
        take("a"); take("b"); take("c")
        assertEquals(listOf("a GRANTED", "c FULL"), got)
        assertEquals(1, gate.queued())
        // Closing twice has no further effect; the first close hands the permit to b right away,
        // without draining the loop.
        permits[0].close()
        permits[0].close()
        assertFalse(permits[0].current())
        assertEquals(listOf("a GRANTED", "c FULL", "b GRANTED"), got)
        assertEquals(1, gate.inUse())
    }

    @Test
    fun deadWaitersAndCloseRevoke() {
        val gate = ExecutionGate(loop, 1, 2)
        val got = mutableListOf<ExecutionGate.Status>()
        var alive = true
        gate.acquire({ true }) { got += it.status }
        gate.acquire({ alive }) { got += it.status }
        gate.acquire({ true }) { got += it.status }
        alive = false
        gate.close()
        gate.acquire({ true }) { got += it.status }
        // The three REVOKED answers belong to the waiter that died, the live waiter and the
        // acquire made after close.
        assertEquals(List(1) { ExecutionGate.Status.GRANTED } + List(3) { ExecutionGate.Status.REVOKED }, got)
    }

    @Test
    fun aReplyThatThrowsGivesItsPermitBack() {
        val gate = ExecutionGate(loop, 1, 0)
        // The reply throws, yet acquire returns normally and the permit is handed back, leaving
        // none in use.
        gate.acquire({ true }) { throw IllegalStateException() }
        assertEquals(0, gate.inUse())
    }
}

class EditHistoryTest {
    @Test
    fun slotsBelongToOneScopeAndAreConsumedOnce() {
        val history = EditHistory<String>()
        assertNull(history.select(-1L, false))
        val undo = "undo"
        history.record(5L, undo)
        assertNull(history.select(6L, false))
        assertSame(undo, history.select(5L, false))
        // consume needs the very object that was recorded; a different value is refused and the
        // slot is kept.
        assertFalse(history.consume(5L, false, "other"))
        val version = history.view().version
        assertTrue(history.consume(5L, false, undo))
        assertNull(history.select(5L, false))
        // A successful consume empties the slot and raises the view version by exactly 1.
        assertEquals(version + 1, history.view().version)
        assertSame(history.view(), history.reset(5L))
    }

    @Test
    fun replaceKeepsBothSlotsForItsScope() {
        val history = EditHistory<String>()
        // replace fills both the undo and the redo slot for scope 1; resetting to scope 2 clears
        // them.
        history.replace(1L, "u", "r")
        assertEquals("r", history.select(1L, true))
        history.reset(2L)
        assertNull(history.select(1L, true))
    }
}

class ReadEffectTest {
    @Test
    fun oneReadAtATimeDeliveredOnTheOwnerWithErrors() {
        val background = Loop()
        val owner = Loop()
        val received = mutableListOf<String>()
        val released = mutableListOf<Int>()
        val effect = ReadEffect<Int, String>(background, owner,
            { q -> if (q < 0) throw IllegalArgumentException("negative") else "r$q" },
            { q, r, e -> received += "$q ${r ?: e?.message}" },
            { released += it })
        assertTrue(effect.submit(1))
        // Only one read may be in flight: submit is refused before the background step and again
        // after it, until the owner has delivered the result.
        assertFalse(effect.submit(2))
        background.drain()
        assertFalse(effect.submit(3))
        owner.drain()
        // Once the owner delivers, a new read is accepted; a read that throws arrives as a null
        // result with the exception's message.
        assertTrue(effect.submit(-1))
        background.drain(); owner.drain()
        assertEquals(listOf("1 r1", "-1 negative"), received)
        // release is called for every accepted query, including the one whose read failed.
        assertEquals(listOf(1, -1), released)
    }

    @Test
    fun refusedDeliveryStillFreesTheSlot() {
        val background = Loop()
        // The owner refuses every post, so the result can never be delivered.
        val owner = Loop().apply { refuse = true }
        val released = mutableListOf<Int>()
        val effect = ReadEffect<Int, String>(background, owner, { "x" }, { _, _, _ -> }, { released += it })
        effect.submit(7)
        background.drain()
        // Even when delivery is refused, release runs and the slot is freed for the next submit.
        assertEquals(listOf(7), released)
        assertTrue(effect.submit(8))
    }
}
