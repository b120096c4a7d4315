/*
 * Resolves the on-disk files the input method runs on: a lexicon, a language model and a decision
 * model. Each file is stored under filesDir by its SHA-256 and checked against a manifest hash.
 * Bundled assets are copied out on first use. install unpacks an imported zip, validates it and
 * writes lexicon-current.json. load then prefers the lexicon that file names over the bundled one.
 * load and install are synchronized on this object, so an import cannot interleave with a load.
 */
package st.clest.ime

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

object ResourceStore {
    /**
     * path, model and decision are absolute file paths; corrections is the text of a JSON array
     * that defaults to an empty array.
     */
    data class Bundle(val path: String, val corrections: String, val version: String, val model: String, val decision: String)

    @Synchronized
    fun load(context: Context): Bundle {
        val model = languageModel(context)
        val decision = decisionModel(context)
        // An imported lexicon, if any, is recorded here by its content hash.
        val current = File(context.filesDir, "lexicon-current.json")
        if (current.exists()) {
            // AtomicFile.openRead reads the last completed write, so a pointer interrupted
            // mid-write is not seen half-written.
            val pointer = JSONObject(AtomicFile(current).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
            val sha = pointer.getString("sha256")
            // Restricting the value to 64 lowercase hex characters means it can only name a file
            // directly inside lexicons/.
            require(sha.matches(Regex("[a-f0-9]{64}")))
            val file = File(context.filesDir, "lexicons/$sha.lex")
            // If the pointer names a missing file this throws instead of falling back to the
            // bundled lexicon.
            check(file.isFile)
            return Bundle(file.absolutePath, pointer.optString("corrections", "[]"), pointer.optString("version"), model, decision)
        }
        val manifest = JSONObject(context.assets.open("lexicon-manifest.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
        val sha = manifest.getString("sha256")
        val dir = File(context.filesDir, "lexicons")
        dir.mkdirs()
        val base = File(dir, "$sha.lex")
        /**
         * A file already stored under this hash is reused as is, without reading it again.
         */
        if (!base.exists()) {
            // Copy the bundled lexicon out of the assets, verifying its hash on the way.
            val atomic = AtomicFile(base)
            // startWrite writes to a scratch file, so a partial copy never appears under the hash
            // name; failWrite discards it.
            val output = atomic.startWrite()
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                context.assets.open("base.lex").use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
                // "%02x" turns each byte into two lowercase hex digits, negative ones included: -1
                // becomes "ff". The result is a 64-character string that can be compared with the
                // manifest.
                check(digest.digest().joinToString("") { "%02x".format(it) } == sha) { "内置词库校验失败" }
                atomic.finishWrite(output)
            } catch (error: Exception) {
                atomic.failWrite(output)
                throw error
            }
        }
        return Bundle(base.absolutePath, "[]", manifest.getString("version"), model, decision)
    }

    /**
     * 1 shl 20 is 1,048,576 bytes.
     */
    private const val LIMIT_BYTES = 1 shl 20
    private fun decisionModel(context: Context): String {
        val manifest = JSONObject(context.assets.open("decision-manifest.json").bufferedReader().use { it.readText() })
        val contextManifest = JSONObject(context.assets.open("context-manifest.json").bufferedReader().use { it.readText() })
        // The decision model's manifest must point at the same language model hash that
        // languageModel resolves, so the two are always used as a matched pair.
        require(manifest.getString("language_model_sha256") == contextManifest.getString("sha256")) { "候选模型与语言资源不匹配" }
        val digest = manifest.getString("sha256")
        require(digest.matches(Regex("[a-f0-9]{64}")))
        val file = File(context.filesDir, "language/$digest.decision.json")
        if (!file.exists()) {
            // readLimited throws once the asset goes past LIMIT_BYTES, before the hash is checked.
            val bytes = context.assets.open("decision.json").use { readLimited(it, LIMIT_BYTES) }
            require(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } == digest) { "候选模型校验失败" }
            file.parentFile!!.mkdirs()
            atomic(file, bytes)
        }
        // The cached copy is re-verified on every load.
        require(file.length() <= LIMIT_BYTES && MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) } == digest) { "候选模型缓存校验失败" }
        return file.absolutePath
    }

    /**
     * 12 shl 20 is 12,582,912 bytes.
     */
    private const val MAX_MODEL_BYTES = 12 shl 20
    private fun languageModel(context: Context): String {
        val manifest = JSONObject(context.assets.open("context-manifest.json").bufferedReader().use { it.readText() })
        val digest = manifest.getString("sha256")
        require(digest.matches(Regex("[a-f0-9]{64}")))
        val file = File(context.filesDir, "language/$digest.lm")
        // Unlike the decision model, an existing cached model is not hashed again on later calls.
        if (!file.exists()) {
            file.parentFile!!.mkdirs()
            val bytes = context.assets.open("context.lm").use { readLimited(it, MAX_MODEL_BYTES) }
            require(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } == digest)
            atomic(file, bytes)
        }
        return file.absolutePath
    }
    /**
     * Next-word predictions read the verified language model file.
     */
    fun predictionModel(context: Context): String = languageModel(context)

    /**
     * File.lastModified gives 0 when no import has written the pointer yet, and it changes each
     * time install rewrites it.
     */
    fun stamp(context: Context): Long = File(context.filesDir, "lexicon-current.json").lastModified()

    @Synchronized
    fun install(context: Context, input: InputStream) {
        // Both scratch files live in cacheDir and are deleted in the finally block; after a
        // successful rename, deleting the old path does nothing.
        val archive = File.createTempFile("lexicon-import-", ".zip", context.cacheDir)
        val lex = File.createTempFile("lexicon-import-", ".lex", context.cacheDir)
        try {
            // 64 shl 20 caps the whole archive at 67,108,864 bytes.
            input.use { source -> archive.outputStream().use { copyLimited(source, it, 64 shl 20) } }
            var corrections = "[]"
            val manifest: JSONObject
            ZipFile(archive).use { zip ->
                val names = zip.entries().asSequence().map { it.name }.toList()
                // Required entries must appear exactly once; corrections is optional.
                require(names.count { it == "base.lex" } == 1 && names.count { it == "manifest.json" } == 1 && names.count { it == "corrections.json" } <= 1) { "资源包条目不唯一" }
                // getEntry returns a single match, which is why the names above must not repeat.
                // The manifest is capped at 256 KiB (262,144 bytes).
                manifest = JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).use { String(readLimited(it, 256 shl 10)) })
                zip.getEntry("corrections.json")?.let { corrections = String(zip.getInputStream(it).use { s -> readLimited(s, LIMIT_BYTES) }) }
                zip.getInputStream(zip.getEntry("base.lex")).use { input -> lex.outputStream().use { copyLimited(input, it, 64 shl 20) } }
            }
            val digest = MessageDigest.getInstance("SHA-256")
            lex.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // A valid package needs both a matching lexicon hash and format exactly 1.
            require(manifest.getString("sha256") == hash && manifest.getInt("format") == 1) { "资源包校验失败" }
            // Open the lexicon and apply the corrections to make sure both are usable.
            Engine(lex.absolutePath).use { it.call("corrections", "entries" to JSONArray(corrections)) }
            val dir = File(context.filesDir, "lexicons"); dir.mkdirs()
            val target = File(dir, "$hash.lex")
            // When a lexicon with this hash is already installed, the new copy is not moved and is
            // deleted with the other scratch files.
            if (!target.exists()) check(lex.renameTo(target)) { "无法安装词库" }
            val archiveDigest = MessageDigest.getInstance("SHA-256")
            // The archive is hashed as a whole so it can be kept under its own hash, apart from
            // the lexicon it contains.
            archive.inputStream().use { stream -> val buffer = ByteArray(8192); while(true){val read=stream.read(buffer); if(read<0)break; archiveDigest.update(buffer,0,read)} }
            val archiveHash = archiveDigest.digest().joinToString("") { "%02x".format(it) }
            val savedArchive = File(dir, "$archiveHash.zip"); if(!savedArchive.exists()) check(archive.renameTo(savedArchive)) { "无法保存许可资源" }
            val current = JSONObject().put("sha256", hash).put("archive_sha256", archiveHash).put("version", manifest.getString("version")).put("corrections", corrections)
            // The pointer is written last, so load only switches to the new lexicon once the
            // lexicon and archive are both in place.
            atomic(File(context.filesDir, "lexicon-current.json"), current.toString().toByteArray())
        } finally { archive.delete(); lex.delete() }
    }
    /**
     * The running total is checked before each write, so a chunk that crosses the limit is never
     * written; an input of exactly limit bytes passes.
     */
    private fun copyLimited(input: InputStream, output: OutputStream, limit: Int) {
        val buffer = ByteArray(8192); var total = 0
        while (true) { val n = input.read(buffer); if (n < 0) return; total += n; require(total <= limit) { "资源过大" }; output.write(buffer, 0, n) }
    }
    /**
     * Buffers the whole input in memory, bounded by limit.
     */
    fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        copyLimited(input, output, limit); return output.toByteArray()
    }
    /**
     * Same write, commit or discard pattern as the lexicon copy in load, for data already in
     * memory.
     */
    fun atomic(file: File, bytes: ByteArray) {
        val atomicFile = AtomicFile(file); val out = atomicFile.startWrite()
        try { out.write(bytes); atomicFile.finishWrite(out) } catch (e: Exception) { atomicFile.failWrite(out); throw e }
    }
}
