/*
 * Serializes all access to one InputHistoryStore on a single background thread and mirrors its
 * latest state and error onto the main thread for registered repositories. run applies an action
 * and flushes at once, record applies a change but batches flushes into one delayed task, and
 * flush forces a write. A failure publishes an error with a null state, after which record ignores
 * changes until a later run succeeds.
 */
package st.clest.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class InputHistoryBackend(
    context: Context,
    name: String,
) {
    private val store = InputHistoryStore(context.applicationContext, name)
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Notified on the main thread, through a copy of the set, only when the state or error
     * changed.
     */
    val clients: MutableSet<InputHistoryRepository> = linkedSetOf()
    var current: InputHistoryStore.State? = null
        private set
    var error: String? = null
        private set

    private var failed = false
    private var scheduled: ScheduledFuture<*>? = null

    /**
     * Loads the stored state once at construction.
     */
    init {
        run()
    }

    /**
     * Comparison and assignment both run on the main thread, so current and error are only written
     * there.
     */
    private fun publish(value: InputHistoryStore.State?, failure: String? = null) {
        main.post {
            val unchanged = current == value && error == failure
            current = value
            error = failure
            if (!unchanged) clients.toList().forEach(InputHistoryRepository::notifyChanged)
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
        worker.execute {
            try {
                // run flushes by itself, so a pending delayed flush is cancelled.
                scheduled?.cancel(false)
                scheduled = null
                val value = action(store)
                store.flush()
                failed = false
                publish(value)
                main.post { done(value, null) }
            } catch (_: Exception) {
                fail()
                main.post { done(null, "输入历史保存失败，请重试") }
            }
        }
    }

    fun record(change: InputHistoryStore.Change) {
        worker.execute {
            // After a failure, changes are dropped until run succeeds.
            if (failed) return@execute
            try {
                publish(store.apply(change))
                // One delayed flush at a time: records at 0, 100 and 200 ms share a single flush
                // about 250 ms after the first.
                if (scheduled == null) {
                    scheduled = worker.schedule({
                        scheduled = null
                        try {
                            store.flush()
                        } catch (_: Exception) {
                            fail()
                        }
                    }, 250, TimeUnit.MILLISECONDS)
                }
            } catch (_: Exception) {
                fail()
            }
        }
    }

    fun flush() {
        worker.execute {
            try {
                scheduled?.cancel(false)
                scheduled = null
                store.flush()
            } catch (_: Exception) {
                fail()
            }
        }
    }
}
