/*
 * Runs clipboard store actions one at a time on a single background thread and hands each result
 * to the callbacks on the main thread. The last state is read and written only on the worker, so
 * changed fires only when a result differs from the previous one. A failing action reports a null
 * state together with a message.
 */
package st.clest.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class ClipboardRepository(context: Context) {
    private val store = ClipboardStore(context.applicationContext); private val worker = Executors.newSingleThreadExecutor(); private val main = Handler(Looper.getMainLooper())
    var observed: ((ClipboardStore.State?) -> Unit)? = null; var changed: (() -> Unit)? = null; private var last: ClipboardStore.State? = null
    fun run(action: (ClipboardStore) -> ClipboardStore.State = ClipboardStore::state, done: (ClipboardStore.State?, String?) -> Unit = { _, _ -> }) = worker.execute {
        try { val next = action(store); val dataChanged = next != last; last = next; main.post { observed?.invoke(next); if (dataChanged) changed?.invoke(); done(next, null) } }
        catch (e: Exception) { main.post { observed?.invoke(null); done(null, "短语库暂不可用，已保留原有数据") } }
    }
    /**
     * Callbacks are cleared before shutdown, so already queued tasks still run, but their posted
     * results reach only done.
     */
    fun close() { changed = null; observed = null; worker.shutdown() }
}
