/*
 * Runs slow work on one bounded thread pool per Resource and returns results on the main thread.
 * run checks valid before starting, captures the outcome as a Result, waits out any minimum
 * duration counted from submission, and posts done. A per-call AtomicBoolean is cleared by
 * delivery or by close, whichever comes first, so done fires at most once.
 */
package st.clest.ime

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * IME 后台线程模型：耗时工作跑在这里的命名后台线程上，完成后 done 回调回到主线程。
 *
 * 每种繁忙资源一条独立队列，队列之间互相独立，队列内的并发数由 [Resource.parallelism] 限定。
 *
 * 晚到保护：
 * - 取消：[run] 返回 [AutoCloseable]，close 后 done 不再触发，并把尚在排队的任务移出队列。
 * - [valid] 断言：后台开始执行前与主线程投递 done 前都会复核，不成立时丢弃结果。
 */
object BackgroundWork {

    /**
     * 每条队列独占的繁忙资源。不同资源并发跑；新增后台操作须先归类。
     */
    enum class Resource(val threadName: String, val parallelism: Int, val capacity: Int) {
        PLUGINS("cle.st-plugin-ops", parallelism = 1, capacity = 64),
        PERSONAL("cle.st-personal-ops", parallelism = 1, capacity = 64),
        LEXICON("cle.st-lexicon-ops", parallelism = 1, capacity = 8),
        /**
         * Two threads share each of these lanes, so their tasks can finish out of submission
         * order.
         */
        AI_SERVICE("cle.st-ai-ops", parallelism = 2, capacity = 32),
        TRANSFER("cle.st-transfer-ops", parallelism = 2, capacity = 32);
    }

    /** 每种资源一条独立队列，线程按资源命名。 */
    private val lanes = Resource.entries.associateWith { boundedExecutor(it.threadName, it.parallelism, it.capacity) }
    private val main = Handler(Looper.getMainLooper())

    /** 30 秒空闲后释放空线程；满队列立即拒绝。 */
    internal fun boundedExecutor(name: String, parallelism: Int = 1, capacity: Int = 256) = ThreadPoolExecutor(
        /* corePoolSize = */ parallelism,
        /* maximumPoolSize = */ parallelism,
        /* keepAliveTime = */ 30L,
        /* unit = */ TimeUnit.SECONDS,
        /* workQueue = */ ArrayBlockingQueue(capacity),
        /* threadFactory = */ { runnable -> Thread(runnable, name) },
    ).apply { allowCoreThreadTimeOut(true) }

    /** 在指定资源队列上执行 work；队列满时抛出 [RejectedExecutionException]。 */
    fun execute(resource: Resource, work: () -> Unit) {
        lanes.getValue(resource).execute { work() }
    }

    /** 在插件队列上后台执行，并把结果投回主线程。 */
    fun <T> run(action: () -> T, done: (Result<T>) -> Unit): AutoCloseable =
        run(Resource.PLUGINS, { true }, 0L, action, done)

    /**
     * minimumDurationMs counts from submission: with 300 and an action ending 120 ms after
     * submission, delivery is posted 180 ms later.
     */
    fun <T> run(
        resource: Resource,
        valid: () -> Boolean = { true },
        minimumDurationMs: Long = 0L,
        action: () -> T,
        done: (Result<T>) -> Unit,
    ): AutoCloseable {
        val live = AtomicBoolean(true)
        val startedAt = SystemClock.uptimeMillis()
        val lane = lanes.getValue(resource)
        val work = Runnable {
            // If valid is false when the task starts, nothing is posted and done is never called.
            if (valid()) {
                val result = runCatching(action)
                val remaining = (minimumDurationMs - (SystemClock.uptimeMillis() - startedAt)).coerceAtLeast(0L)
                // Whichever of this or close clears live first decides the outcome; valid is
                // checked again on the main thread.
                val deliver = Runnable { if (live.getAndSet(false) && valid()) done(result) }
                if (remaining > 0L) main.postDelayed(deliver, remaining) else main.post(deliver)
            }
        }
        // A full queue becomes a failure Result delivered through done, so run itself does not
        // throw on rejection.
        try {
            lane.execute(work)
        } catch (e: RejectedExecutionException) {
            val result = Result.failure<T>(IllegalStateException("后台任务繁忙，请稍后再试"))
            main.post { if (live.getAndSet(false) && valid()) done(result) }
        }
        return AutoCloseable {
            live.set(false)
            // Only removes a task still in the queue; a running one finishes, but live drops its
            // result.
            lane.remove(work)
        }
    }
}
