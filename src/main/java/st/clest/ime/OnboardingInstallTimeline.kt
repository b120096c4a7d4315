/*
 * Converts plugin install results into per-item display states, revealing them one after another.
 * At most one item is shown installing at a time. Each reveal waits both for its result and for
 * ITEM_DURATION after the previous reveal. The returned Frame also tells when the next change is
 * due.
 */
package st.clest.ime

import java.util.LinkedHashMap

internal object OnboardingInstallTimeline {
    /**
     * Minimum time, in uptime milliseconds, that each animated item stays installing.
     */
    const val ITEM_DURATION = 900L

    enum class State {
        WAITING,
        INSTALLING,
        SUCCEEDED,
        FAILED
    }

    data class Result(val success: Boolean, val verifiedAt: Long)

    /**
     * nextAt is the time at which the installing item can flip to its result; it is null when no
     * such time is known yet.
     */
    data class Frame(
        val states: Map<String, State>,
        val complete: Boolean,
        val nextAt: Long?
    ) {
        val successful: Int
            get() = states.values.count { it == State.SUCCEEDED }
    }

    fun frame(
        ids: List<String>,
        results: Map<String, Result>,
        startedAt: Long,
        now: Long,
        completed: Boolean,
        animate: Boolean,
        retained: Set<String> = emptySet()
    ): Frame {
        val states = LinkedHashMap<String, State>()
        var active = false
        var nextAt: Long? = null
        var displayedAt = startedAt
        for (id in ids) {
            val result = results[id]
            states[id] = when {
                // Retained ids show their result at once and do not advance displayedAt.
                id in retained && result != null -> if (result.success) State.SUCCEEDED else State.FAILED
                // Without animation, results show directly and the first id without a result is
                // installing.
                !animate -> when {
                    result != null -> if (result.success) State.SUCCEEDED else State.FAILED
                    active -> State.WAITING
                    else -> {
                        active = true
                        State.INSTALLING
                    }
                }
                active -> State.WAITING
                else -> {
                    // Each item stays installing for at least ITEM_DURATION after the previous one.
                    displayedAt = maxOf(displayedAt + ITEM_DURATION, result?.verifiedAt ?: Long.MAX_VALUE)
                    if (result != null && now >= displayedAt) {
                        if (result.success) State.SUCCEEDED else State.FAILED
                    } else {
                        if (result != null) nextAt = displayedAt
                        active = true
                        State.INSTALLING
                    }
                }
            }
        }
        // Reports completion only after the operation finished and no item is still displayed as
        // installing.
        return Frame(states, completed && !active, nextAt)
    }
}
