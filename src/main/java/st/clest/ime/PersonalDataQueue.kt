/*
 * Serializes reads and writes of a personal word store through the io executor, keeping an
 * in-memory head version and at most one pending write. A save installs a new head under the lock
 * and replaces the pending write, and drain later exports and persists whatever is pending, so
 * quick successive saves become one disk write. Versions are reference-counted: head and pending
 * each hold a reference, and readers retain one only for the length of their block. On failure,
 * recover drops head and pending, reloads from disk and calls the failed callback.
 */
package st.clest.ime

import android.os.SystemClock
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 持有并序列化个人词库的读写。
 *
 * 相邻保存会合并为最新快照，由 [io] 按顺序持久化。
 */
class PersonalDataQueue(
    private val readDisk: () -> Record,
    private val writeDisk: (String, String) -> Record,
    private val io: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    data class Record(val json: String, val stamp: String)
    data class Snapshot(val json: String, val stamp: String)

    /**
     * Starts with one reference, owned by its creator; the last close closes the wrapped value.
     */
    private class Version(val value: PersonalSnapshot, val stamp: String) : AutoCloseable {
        private val references = AtomicInteger(1)

        fun retain(): Version {
            // Fails if the count had already reached zero, so a closed version cannot come back.
            check(references.incrementAndGet() > 1)
            return this
        }

        override fun close() {
            if (references.decrementAndGet() == 0) value.close()
        }

        /** 返回新的 JSON 副本。 */
        fun materialize(): Snapshot = Snapshot(value.export(), stamp)
    }

    /**
     * Guards every mutable field below; the disk calls and closes happen outside it.
     */
    private val lock = Any()
    private var head: Version? = null
    private var pending: Write? = null
    /**
     * Last stamp returned by the disk, passed back to writeDisk; serial-based head stamps are
     * separate.
     */
    private var durableStamp: String? = null
    private var scheduled = false
    /**
     * True while write() runs, making accept and any second write fail their checks.
     */
    private var editing = false
    private var serial = 0L

    /**
     * 若尚无当前版本，先从磁盘读取一次。
     * 快照引用只在 [block] 发生时保持有效。
     */
    fun <T> withCurrent(block: (PersonalSnapshot, String) -> T): T {
        // Retaining under the lock stops a concurrent accept from closing the value while block
        // runs.
        val retained = synchronized(lock) { head?.retain() }
        // With no head yet, read() loads one on io, and the head it installed is then retained.
        val version = retained ?: read().let { synchronized(lock) { checkNotNull(head).retain() } }
        return version.use { block(it.value, it.stamp) }
    }

    /** 返回新的 JSON 副本。 */
    fun current(): Snapshot = withCurrent { value, stamp -> Snapshot(value.export(), stamp) }

    fun stamp(): String = withCurrent { _, stamp -> stamp }

    /**
     * Flushes pending first, so the disk holds the latest save before its stamp is compared.
     */
    fun read(): Snapshot = onIo {
        persistPending()
        val retained = try {
            val record = readDisk()
            var oldPending: Write? = null
            var oldHead: Version? = null
            val current = synchronized(lock) {
                // If durableStamp is "a" and the disk still returns "a", the existing head is
                // kept; "b" means the disk changed, so head is rebuilt and any pending save is
                // dropped and reported failed.
                if (head == null || durableStamp != record.stamp) {
                    oldPending = pending
                    pending = null
                    oldHead = head
                    head = version(record.json)
                }
                durableStamp = record.stamp
                head!!.retain()
            }
            oldHead?.close()
            oldPending?.snapshot?.close()
            oldPending?.failed?.invoke()
            current
        } catch (exception: Exception) {
            recover(null)
            throw exception
        }
        try {
            // Exports the JSON, then releases the reference taken under the lock.
            retained.use(Version::materialize)
        } catch (exception: Exception) {
            recover(null)
            throw exception
        }
    }

    fun save(json: String, expected: String, failed: () -> Unit): Snapshot =
        Snapshot(json, save(PersonalSnapshot.Json(json), expected, failed))

    fun save(
        value: PersonalSnapshot,
        expected: String,
        failed: () -> Unit,
    ): String = accept(value, expected, failed) {}

    /** 仅当 [expected] 仍是当前戳时接受快照；[adopt] 在同一锁内、安装新版本前调用。 */
    fun accept(
        value: PersonalSnapshot,
        expected: String,
        failed: () -> Unit,
        adopt: () -> Unit,
    ): String {
        // Stays false if the check throws, so finally closes the value that no Version took over.
        var installed = false
        var oldHead: Version? = null
        var oldPending: Write? = null
        return try {
            synchronized(lock) {
                // Optimistic check: a caller holding stamp "3" fails once another save has moved
                // head to "4".
                check(!editing && head?.stamp == expected) { "个人词库已变化，本次未覆盖" }
                // At most one drain task is queued at a time.
                if (!scheduled) {
                    io.execute(::drain)
                    scheduled = true
                }
                adopt()
                val retained = version(value)
                oldHead = head
                // The replaced pending is closed without calling its failed callback; the newer
                // save supersedes it.
                oldPending = pending
                head = retained
                // head and pending each own one reference of the new version.
                pending = Write(retained.retain(), failed)
                installed = true
                retained.stamp
            }
        } finally {
            if (!installed) value.close()
            oldHead?.close()
            oldPending?.snapshot?.close()
        }
    }

    fun write(json: String, expected: String?): Snapshot {
        // Loads head from disk if it is missing.
        stamp()
        val headStamp = synchronized(lock) {
            val oldHead = head ?: error("个人词库已变化，本次未覆盖")
            check(!editing && (expected == null || expected == oldHead.stamp)) { "个人词库已变化，本次未覆盖" }
            editing = true
            oldHead.stamp
        }
        return onIo {
            try {
                persistPending()
                // Any head replacement since the earlier check, such as by recover, fails here.
                synchronized(lock) { check(head?.stamp == headStamp) { "个人词库已变化，本次未覆盖" } }
                val record = writeDisk(json, checkNotNull(durableStamp))
                val oldHead: Version?
                val result: Snapshot
                synchronized(lock) {
                    durableStamp = record.stamp
                    oldHead = head
                    head = version(record.json)
                    result = Snapshot(record.json, head!!.stamp)
                }
                oldHead?.close()
                result
            } catch (exception: Exception) {
                recover(null); throw exception
            } finally {
                synchronized(lock) { editing = false }
            }
        }
    }

    /**
     * Errors are swallowed because recover has already reported them; it requeues itself while a
     * save is pending.
     */
    private fun drain() {
        try {
            persistPending()
        } catch (_: Exception) {
        } finally {
            synchronized(lock) {
                if (pending != null) io.execute(::drain) else scheduled = false
            }
        }
    }

    private fun persistPending() {
        // Clearing pending under the lock lets a concurrent accept start a fresh one.
        val write = synchronized(lock) { pending.also { pending = null } } ?: return
        try {
            val previous = ExecutionTrace.current()
            // Runs the export under the trace operation captured at save time, restoring the
            // previous one afterwards.
            val moved = previous !== write.observation
            if (moved) ExecutionTrace.setOperation(write.observation)
            val record = try {
                val traceToken = ExecutionTrace.begin(ExecutionTrace.Stage.PERSONAL_EXPORT)
                val text = try {
                    val started = SystemClock.elapsedRealtimeNanos()
                    try {
                        write.snapshot.value.export()
                    } finally {
                        InteractionMetrics.elapsed("personal_export", started)
                    }
                } finally {
                    ExecutionTrace.end(traceToken)
                }
                val persistToken = ExecutionTrace.begin(ExecutionTrace.Stage.PERSONAL_PERSIST)
                try {
                    writeDisk(text, checkNotNull(durableStamp))
                } finally {
                    ExecutionTrace.end(persistToken)
                }
            } finally {
                if (moved) ExecutionTrace.setOperation(previous)
            }
            // Later writes pass this stamp to writeDisk.
            synchronized(lock) { durableStamp = record.stamp }
        } catch (exception: Exception) {
            try {
                // Passing write lets its own callback run when no newer pending exists.
                recover(write)
            } finally {
                write.snapshot.close()
            }
            throw exception
        } catch (throwable: Throwable) {
            write.snapshot.close()
            throw throwable
        }
        write.snapshot.close()
    }

    private fun recover(item: Write?) {
        val oldPending: Write?
        val oldHead: Version?
        synchronized(lock) {
            oldPending = pending
            pending = null
            oldHead = head
            head = null
        }
        oldHead?.close()
        oldPending?.snapshot?.close()
        // If reading fails, head and durableStamp stay null, and the next withCurrent tries to
        // load again.
        val record = runCatching { readDisk() }.getOrNull()
        synchronized(lock) {
            durableStamp = record?.stamp
            head = record?.let { version(it.json) }
        }
        (oldPending ?: item)?.failed?.invoke()
    }

    private fun version(json: String): Version = version(PersonalSnapshot.Json(json))

    private fun version(value: PersonalSnapshot): Version {
        // Called only under lock. These stamps count in-memory versions and differ from
        // the disk stamps held in durableStamp.
        serial += 1
        return Version(value, serial.toString())
    }

    /**
     * Blocks the caller until the task finishes and rethrows the task's own exception instead of
     * the wrapper.
     */
    private fun <T> onIo(block: () -> T): T = try {
        io.submit(Callable(block)).get()
    } catch (exception: ExecutionException) {
        throw exception.cause ?: exception
    }

    /**
     * observation defaults to the trace operation current on the thread that creates the Write
     * inside accept.
     */
    private data class Write(
        val snapshot: Version,
        val failed: () -> Unit,
        val observation: ExecutionTrace.Operation? = ExecutionTrace.current(),
    )
}
