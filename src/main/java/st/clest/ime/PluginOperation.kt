/*
 * Tracks one install or removal of a feature plugin and tells observers its outcome. begin, called
 * on the main thread, either reuses a matching unfinished operation or records a new one in
 * pending. It runs the change on a single worker thread, then posts back to the main thread to set
 * result and resultAt and call each observer. recover builds an already-finished operation from
 * the plugin's current state.
 */
package st.clest.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class PluginOperation private constructor(
    val pluginId: String,
    val removing: Boolean,
    restored: Boolean?
) {
    enum class Result { SUCCEEDED, FAILED }

    val startedAt = SystemClock.uptimeMillis()
    var result: Result? = restored?.let { if (it) Result.SUCCEEDED else Result.FAILED }
        private set
    var resultAt: Long? = if (restored != null) startedAt else null
        private set
    val recovered = restored != null
    private val observers = LinkedHashMap<Any, () -> Unit>()

    /**
     * The callback runs at once so the owner sees the current state; a second observe by the same
     * owner replaces its callback.
     */
    fun observe(owner: Any, callback: () -> Unit) {
        observers[owner] = callback
        callback()
    }

    fun detach(owner: Any) {
        observers.remove(owner)
    }

    fun matchesState(context: Context): Boolean =
        matchesState(context, pluginId, removing)

    companion object {
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())
        private val pending = LinkedHashMap<String, PluginOperation>()

        // double_pinyin matches when it is installed but inactive. Any other plugin must be both
        // installed and active when adding, and neither when removing.
        private fun matchesState(context: Context, pluginId: String, removing: Boolean): Boolean =
            FeaturePlugins.installed(context, pluginId) == !removing &&
                FeaturePlugins.active(context, pluginId) == (!removing && pluginId != "double_pinyin")

        fun begin(context: Context, pluginId: String, removing: Boolean): PluginOperation {
            check(Looper.myLooper() == Looper.getMainLooper())
            // Reuse an unfinished operation going in the same direction.
            pending[pluginId]?.takeIf { it.result == null && it.removing == removing }?.let { return it }
            val operation = PluginOperation(pluginId, removing, null)
            pending[pluginId] = operation
            val app = context.applicationContext
            worker.execute {
                val success = runCatching {
                    if (removing) FeaturePlugins.uninstall(app, pluginId)
                    else FeaturePlugins.install(app, pluginId)
                    check(matchesState(app, pluginId, removing))
                }.isSuccess
                main.post {
                    operation.resultAt = SystemClock.uptimeMillis()
                    operation.result = if (success) Result.SUCCEEDED else Result.FAILED
                    // Removes the entry only if no newer operation for this plugin has replaced
                    // it.
                    if (pending[pluginId] === operation) pending.remove(pluginId)
                    // Iterates a copy so a callback may detach or observe without disturbing the
                    // loop.
                    operation.observers.values.toList().forEach { it() }
                }
            }
            return operation
        }

        fun recover(context: Context, pluginId: String, removing: Boolean): PluginOperation =
            PluginOperation(pluginId, removing, matchesState(context, pluginId, removing))
    }
}
