/*
 * Loads values on a single named worker thread and hands each result to its callback once,
 * discarding a loaded value that no callback takes. Closing the handle returned by prepare clears
 * the callback and pulls the request from the queue, so a late result goes to discard.
 */
package st.clest.ime

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ResourcePreparer<T : Any>(name: String, private val discard: (T) -> Unit) {
    /**
     * With one thread and a one-slot queue, a third concurrent request is rejected; the idle
     * thread exits after 30 seconds.
     */
    val worker = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(1)) { runnable ->
        Thread(runnable, name)
    }.apply { allowCoreThreadTimeOut(true) }

    fun discard(result: Result<T>) {
        result.getOrNull()?.let(discard)
    }

    fun prepare(load: () -> T, receive: (Result<T>) -> Unit): AutoCloseable {
        val delivery = AtomicReference(receive)
        val request = object : Runnable, AutoCloseable {
            override fun run() {
                // A request closed before it starts skips the load.
                if (delivery.get() == null) return
                val result = runCatching(load)
                // getAndSet lets only one of run and close claim the callback; if close got there
                // first, the value is discarded.
                val current = delivery.getAndSet(null)
                if (current == null) discard(result)
                else try {
                    current(result)
                } catch (error: Exception) {
                    discard(result)
                }
            }

            override fun close() {
                delivery.set(null)
                worker.remove(this)
            }
        }
        try {
            worker.execute(request)
        } catch (cause: RejectedExecutionException) {
            val current = delivery.getAndSet(null)
            current?.let { it(Result.failure(cause)) }
        }
        return request
    }
}
