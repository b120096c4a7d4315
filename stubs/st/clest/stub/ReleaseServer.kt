// Stand-in for the release server at https://downloads.example (not part of the app). It publishes,
// per channel, the APK file it is given and serves /updates/<channel>.json describing it (size and
// SHA-256 computed from the file) and /<name>.apk with the file's bytes.
package st.clest.stub

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object ReleaseServer {
    class Release(val apk: File, val version: String, val code: Long, val date: String, val notes: String, val minSdk: Int = 29)

    // Robolectric may load this class once per sandbox; the port is the machine's, so the server and
    // what it publishes are kept once per JVM, in JDK types.
    @Suppress("UNCHECKED_CAST")
    private val shared = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("clest.release-server") {
            val state = arrayOf<Any>(ConcurrentHashMap<String, Array<Any>>(), java.util.Collections.synchronizedList(mutableListOf<String>()))
            LoopbackHttps.start().createContext("/") { exchange -> exchange.use { answer(it, state) } }
            state
        } as Array<Any>
    }
    private val releases get() = shared[0] as ConcurrentHashMap<String, Array<Any>>
    @Suppress("UNCHECKED_CAST")
    val requests: MutableList<String> get() = shared[1] as MutableList<String>

    fun publish(channel: String, release: Release) {
        releases[channel] = arrayOf(release.apk, release.version, release.code, release.date, release.notes, release.minSdk)
    }

    fun withdraw(channel: String) {
        releases.remove(channel)
    }

    private fun describe(channel: String, release: Array<Any>): JSONObject {
        val apk = release[0] as File
        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("schema", 2).put("channel", channel).put("version", release[1])
            .put("versionCode", release[2]).put("date", release[3]).put("apk", "/${apk.name}")
            .put("bytes", bytes.size.toLong()).put("sha256", sha).put("minSdk", release[5])
            .put("abi", "arm64-v8a").put("notes", release[4])
    }

    @Suppress("UNCHECKED_CAST")
    private fun answer(exchange: HttpExchange, state: Array<Any>) {
        val releases = state[0] as Map<String, Array<Any>>
        val path = exchange.requestURI.path
        (state[1] as MutableList<String>) += "${exchange.requestMethod} $path"
        val channel = Regex("/updates/([a-z]+)\\.json").matchEntire(path)?.groupValues?.get(1)
        val body = when {
            exchange.requestMethod != "GET" -> null
            channel != null -> releases[channel]?.let { describe(channel, it).toString().toByteArray() }
            else -> releases.values.map { it[0] as File }.firstOrNull { "/${it.name}" == path }?.readBytes()
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
