/*
 * Releases an arbitrary object according to its type, and throws IllegalArgumentException for
 * unsupported types, including null.
 */
package st.clest.ime

import android.content.res.TypedArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

fun closeResource(resource: Any?) {
    when (resource) {
        is AutoCloseable -> resource.close()
        is ExecutorService -> resource.shutdownAndAwait()
        is TypedArray -> resource.recycle()
        else -> rejectResource(resource)
    }
}

fun ExecutorService.shutdownAndAwait() {
    // The shared common pool is never shut down.
    if (this === ForkJoinPool.commonPool()) return
    var terminated = isTerminated
    if (terminated) return
    shutdown()
    var interrupted = false
    // Waits in one-day slices until terminated; the first interrupt forces shutdownNow, and later
    // interrupts are absorbed.
    while (!terminated) {
        try {
            terminated = awaitTermination(1L, TimeUnit.DAYS)
        } catch (cause: InterruptedException) {
            if (!interrupted) {
                shutdownNow()
                interrupted = true
            }
        }
    }
    // Restores the interrupt status that the catch above consumed.
    if (interrupted) Thread.currentThread().interrupt()
}

fun rejectResource(resource: Any?) {
    throw IllegalArgumentException()
}
