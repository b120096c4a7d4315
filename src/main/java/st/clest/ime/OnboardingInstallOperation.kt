/*
 * Installs onboarding plugins one by one on a background worker, posting each per-plugin result to
 * the main thread and notifying registered observers. The companion tracks a single active
 * operation. begin reuses an unfinished operation with the same ids. resume reuses any operation
 * with the same ids, or rebuilds one from each plugin's current state. retry starts a new
 * operation that keeps earlier successes and reinstalls the rest. frame hands the recorded results
 * to OnboardingInstallTimeline for display, and begin must run on the main thread.
 */
package st.clest.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.LinkedHashMap

internal class OnboardingInstallOperation private constructor(
    val pluginIds: List<String>,
    private val retained: Set<String> = emptySet(),
    private val recovered: Boolean = false
) {
    /**
     * Origin of the display timeline; retried operations get a fresh start time.
     */
    private val startedAt = SystemClock.uptimeMillis()

    /**
     * Recovered operations run nothing, so they start completed; otherwise the done callback of
     * execute sets this.
     */
    var completed = recovered
        private set

    private val results = LinkedHashMap<String, OnboardingInstallTimeline.Result>()
    /**
     * Keyed by owner, so observing again with the same owner replaces its earlier callback.
     */
    private val observers = LinkedHashMap<Any, () -> Unit>()

    /**
     * Recovered operations never animate, so their states show at once.
     */
    fun frame(
        now: Long = SystemClock.uptimeMillis(),
        animate: Boolean = UiStyle.motionEnabled()
    ) = OnboardingInstallTimeline.frame(
        ids = pluginIds,
        results = results,
        startedAt = startedAt,
        now = now,
        completed = completed,
        animate = animate && !recovered,
        retained = retained
    )

    fun observe(owner: Any, callback: () -> Unit) {
        observers[owner] = callback
    }

    fun detach(owner: Any) {
        observers.remove(owner)
    }

    /**
     * Only ids whose recorded result failed are listed; ids still without a result are not.
     */
    val failures: List<String>
        get() = pluginIds.filter { results[it]?.success == false }

    /**
     * Requires a finished operation, and check throws otherwise. Refreshing first makes plugins
     * that lost verification count as failures. For example, with ids a, b, c where only b failed,
     * a and c keep their results and only b is executed again.
     */
    fun retry(context: Context): OnboardingInstallOperation {
        check(completed)
        refresh(context)
        val reusable = pluginIds.filter { it !in failures }.toSet()
        val operation = OnboardingInstallOperation(pluginIds, reusable)
        reusable.forEach { id -> operation.results[id] = results.getValue(id) }
        active = operation
        operation.execute(context, pluginIds.filterNot(operation.retained::contains))
        return operation
    }

    /**
     * Turns recorded successes into failures when the plugin no longer verifies, keeping their
     * verifiedAt; does nothing while installation is still running.
     */
    fun refresh(context: Context) {
        if (!completed) return
        pluginIds.filter { id -> results[id]?.success == true && !verified(context, id) }.forEach { id ->
            val stored = results.getValue(id)
            results[id] = stored.copy(success = false)
        }
    }

    private fun execute(context: Context, ids: List<String>) {
        val appContext = context.applicationContext
        BackgroundWork.run(
            BackgroundWork.Resource.PLUGINS,
            task = {
                for (id in ids) {
                    // An exception from install, flush or the final verification marks only this
                    // id as failed, and the loop moves on to the next id.
                    val succeeded = runCatching {
                        // Already verified plugins skip installation but are still flushed and
                        // checked again.
                        if (!verified(appContext, id)) {
                            FeaturePlugins.installActivated(
                                appContext,
                                id,
                                id in FeaturePlugins.consentRequired
                            )
                        }
                        FeaturePlugins.flush(appContext)
                        check(verified(appContext, id))
                    }.isSuccess
                    val result = OnboardingInstallTimeline.Result(
                        success = succeeded,
                        verifiedAt = SystemClock.uptimeMillis()
                    )
                    // The result is computed off the main thread, but it is stored on the main
                    // thread so the map and observers are touched there.
                    main.post {
                        results[id] = result
                        notifyChanged()
                    }
                }
            },
            done = { outcome ->
                if (outcome.isFailure) {
                    val failedAt = SystemClock.uptimeMillis()
                    ids.filterNot(results::containsKey).forEach { id ->
                        results[id] = OnboardingInstallTimeline.Result(false, failedAt)
                    }
                }
                completed = true
                notifyChanged()
            }
        )
    }

    private fun notifyChanged() {
        // Iterates over a copy, so callbacks may observe or detach during notification.
        observers.values.toList().forEach { callback -> callback() }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private var active: OnboardingInstallOperation? = null

        /**
         * A plugin counts as installed when it is active and, if consent is required, also
         * recording.
         */
        private fun verified(context: Context, id: String): Boolean = FeaturePlugins.active(context, id) &&
            (id !in FeaturePlugins.consentRequired || FeaturePlugins.recording(context, id))

        fun begin(context: Context, pluginIds: List<String>): OnboardingInstallOperation {
            check(Looper.myLooper() == Looper.getMainLooper())
            // Removes duplicates, drops the id "ai" and drops ids that FeaturePlugins.find does
            // not know.
            val ids = pluginIds.distinct().filter { id -> id != "ai" && FeaturePlugins.find(id) != null }
            // An unfinished operation for the same filtered list is returned instead of starting a
            // second install; a completed one is replaced.
            active?.takeIf { !it.completed && it.pluginIds == ids }?.let { return it }
            OnboardingProgress.startInstallation(context, ids)
            val operation = OnboardingInstallOperation(ids)
            active = operation
            operation.execute(context, ids)
            return operation
        }

        fun resume(context: Context, pluginIds: List<String>): OnboardingInstallOperation {
            active?.takeIf { it.pluginIds == pluginIds }?.let { operation ->
                operation.refresh(context)
                return operation
            }
            return recover(context, pluginIds).also { operation -> active = operation }
        }

        fun recover(context: Context, pluginIds: List<String>): OnboardingInstallOperation {
            // Every result reflects the current verification state, stamped with the current time.
            val operation = OnboardingInstallOperation(pluginIds.distinct(), recovered = true)
            operation.pluginIds.forEach { id ->
                operation.results[id] = OnboardingInstallTimeline.Result(
                    success = verified(context, id),
                    verifiedAt = SystemClock.uptimeMillis()
                )
            }
            return operation
        }
    }
}
