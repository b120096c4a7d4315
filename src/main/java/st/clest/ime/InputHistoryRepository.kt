/*
 * Runs every store operation on one background thread and posts results to the main thread. run
 * replaces state through an action and flushes at once, record applies a change and batches writes
 * into one delayed flush, and flush writes immediately. Any failure publishes a null state with an
 * error and stops record until a later run succeeds.
 */
package st.clest.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class InputHistoryRepository(context: Context) : AutoCloseable {
    private val store = InputHistoryStore(context.applicationContext)
    /**
     * A single thread keeps scheduled and failed consistent without locks, since only worker tasks
     * touch them.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var scheduled: ScheduledFuture<*>? = null
    private var closed = false
    private var failed = false
    var current: InputHistoryStore.State? = null
        private set
    var error: String? = null
        private set
    var changed: (() -> Unit)? = null

    init {
        // Loads the initial state with the default action.
        run()
    }

    private fun publish(value: InputHistoryStore.State?, reason: String? = null) {
        main.post {
            if (closed) return@post
            // Compared before assigning, so publishing an identical state and error twice fires
            // changed only once.
            val next = current != value || error != reason
            current = value
            error = reason
            if (next) changed?.invoke()
        }
    }

    private fun fail() {
        failed = true
        publish(null, "输入历史暂不可用，原有数据已保留")
    }

    fun run(
        action: (InputHistoryStore) -> InputHistoryStore.State = { it.state() },
        done: (InputHistoryStore.State?, String?) -> Unit = { _, _ -> },
    ) {
        if (closed) return
        worker.execute {
            try {
                // This task flushes itself, so a pending delayed flush would be redundant.
                scheduled?.cancel(false)
                scheduled = null
                val value = action(store)
                store.flush()
                failed = false
                publish(value)
                main.post { if (!closed) done(value, null) }
            } catch (_: Exception) {
                fail()
                main.post { if (!closed) done(null, "输入历史保存失败，请重试") }
            }
        }
    }

    fun record(change: InputHistoryStore.Change) {
        if (closed) return
        worker.execute {
            // After a failure, changes are dropped until run succeeds and clears the flag.
            if (failed) return@execute
            try {
                publish(store.apply(change))
                // Batch pending changes into one delayed flush
                if (scheduled == null) {
                    scheduled = worker.schedule({
                        // Cleared first so the next record after this flush schedules a fresh one.
                        scheduled = null
                        try { store.flush() } catch (_: Exception) { fail() }
                    }, 250, TimeUnit.MILLISECONDS)
                }
            } catch (_: Exception) {
                fail()
            }
        }
    }

    fun flush() {
        if (closed) return
        worker.execute {
            try {
                scheduled?.cancel(false)
                scheduled = null
                store.flush()
            } catch (_: Exception) { fail() }
        }
    }

    override fun close() {
        // Queued before shutdown, which still runs already submitted tasks, so pending changes get
        // written.
        flush()
        closed = true
        changed = null
        worker.shutdown()
    }
}
