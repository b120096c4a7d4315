// Stand-in for the release server at https://downloads.example (not part of the app). It publishes,
// per channel, the APK file it is given and serves /updates/<channel>.json describing it (size and
// SHA-256 computed from the file) and /<name>.apk with the file's bytes.
package st.clest.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object ReleaseServer {
    class Release(val apk: File, val version: String, val code: Long, val date: String, val notes: String, val minSdk: Int = 29)

    private val releases = ConcurrentHashMap<String, Release>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server by lazy {
        LoopbackHttps.start().apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
        }
    }

    fun publish(channel: String, release: Release) {
        server
        releases[channel] = release
    }

    fun withdraw(channel: String) {
        releases.remove(channel)
    }

    private fun describe(channel: String, release: Release): JSONObject {
        val bytes = release.apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("schema", 2).put("channel", channel).put("version", release.version)
            .put("versionCode", release.code).put("date", release.date).put("apk", "/${release.apk.name}")
            .put("bytes", bytes.size.toLong()).put("sha256", sha).put("minSdk", release.minSdk)
            .put("abi", "arm64-v8a").put("notes", release.notes)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        val channel = Regex("/updates/([a-z]+)\\.json").matchEntire(path)?.groupValues?.get(1)
        val body = when {
            exchange.requestMethod != "GET" -> null
            channel != null -> releases[channel]?.let { describe(channel, it).toString().toByteArray() }
            else -> releases.values.firstOrNull { "/${it.apk.name}" == path }?.apk?.readBytes()
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
