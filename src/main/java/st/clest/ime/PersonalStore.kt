package st.clest.ime

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class PersonalStore(
    context: Context,
    name: String = "personal"
) {
    data class Snapshot(val data: JSONObject, val stamp: String)

    private val encrypted = EncryptedJsonFile(context, name)
    private val legacy = File(context.filesDir, "$name.json")

    /**
     * One queue per store file for the whole process, so engines and stamps agree across
     * instances. Its stamps count in-memory versions; the disk side uses this store's own stamps.
     */
    private val queue = synchronized(queues) {
        queues.getOrPut(File(context.noBackupFilesDir, name).absolutePath) {
            PersonalDataQueue(
                { read().let { PersonalDataQueue.Record(it.data.toString(), it.stamp) } },
                { json, expected -> write(JSONObject(json), expected).let { PersonalDataQueue.Record(it.data.toString(), it.stamp) } },
            )
        }
    }

    fun currentStamp(): String = queue.stamp()

    /** Loads the current personal data into engine and returns its stamp. */
    fun restore(engine: Engine): String = queue.withCurrent { value, stamp ->
        value.restore(engine)
        stamp
    }

    /**
     * Re-reads the store; when its stamp is still known the engine already holds the data and
     * nothing is loaded.
     */
    fun restore(engine: Engine, known: String?): String? {
        queue.read()
        return queue.withCurrent { value, stamp ->
            if (stamp != known) value.restore(engine)
            stamp
        }
    }

    /** Queues the engine's personal data for writing if expected is still the current stamp. */
    fun save(engine: Engine, expected: String, failed: () -> Unit): String =
        queue.save(engine.capturePersonal(), expected, failed)

    fun read(): Snapshot = synchronized(lock) { readLocked() }

    /**
     * A non-matching expectedStamp throws before anything is written, and null skips the check.
     * The returned snapshot is read back from storage.
     */
    fun write(data: JSONObject, expectedStamp: String? = null): Snapshot = synchronized(lock) {
        val current = readLocked()
        check(expectedStamp == null || current.stamp == expectedStamp) {
            "个人词库已变化，本次未覆盖"
        }
        encrypted.write(data)
        readLocked()
    }

    private fun readLocked(): Snapshot {
        var data = encrypted.read()
        // Migrate a plaintext legacy file into the encrypted store and verify the copy.
        if (data == null && (legacy.exists() || File("${legacy.path}.bak").exists())) {
            // AtomicFile.readFully restores from the .bak file when one exists, so a lone backup
            // still migrates.
            data = JSONObject(String(AtomicFile(legacy).readFully(), Charsets.UTF_8))
            encrypted.write(data)
            check(encrypted.read()?.toString() == data.toString()) { "词库迁移未通过核对" }
        }
        // Legacy files are deleted only once encrypted data exists, and a failed delete throws.
        data?.let {
            check(!legacy.exists() || legacy.delete()) { "旧词库清理未完成" }
            check(!File("${legacy.path}.bak").exists() || File("${legacy.path}.bak").delete())
        }
        val value = data ?: JSONObject("""{"version":2,"words":{},"adjacent":{},"preferences":{}}""")
        val stamp = MessageDigest.getInstance("SHA-256").digest(value.toString().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return Snapshot(value, stamp)
    }

    companion object {
        /**
         * Shared by every instance, so stores with different names still serialize.
         */
        private val lock = Any()
        private val queues = HashMap<String, PersonalDataQueue>()
    }
}
