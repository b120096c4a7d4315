package st.clest.ime

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory

/** Single-thread scheduler for input-owner work; cancelled tasks are removed from its queue. */
internal fun inputOwnerExecutor(
    factory: ThreadFactory,
): ScheduledThreadPoolExecutor =
    ScheduledThreadPoolExecutor(1, factory).apply {
        // Without this, cancelled delayed tasks would stay in the queue until their delay ran out.
        removeOnCancelPolicy = true
    }
