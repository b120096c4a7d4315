// Stand-in for an OpenAI-style chat completions service (not part of the app; a language model can't
// be had here). POST /v1/chat/completions over loopback HTTPS. The answer is computed from the request:
// the system message names a plain rule that is applied to the user's text (倒序 reverses it, 大写
// upper-cases it, 去空格 removes white space, 重复 doubles it, 润色 collapses repeated characters and
// spaces, 英文 writes Chinese characters in toneless pinyin (pinyin4j) and Chinese punctuation as ASCII,
// each line capitalised); a prompt that names no rule gets HTTP 400. A rerank request (user message JSON with
// "candidates") is answered with the id of the first candidate with the shortest text, which differs from
// the engine's order when the engine leads with a longer one. Streams as SSE when
// "stream" is true. While `hold` is set, answers wait for it, so a request can be kept in flight.
package st.clest.stub

import com.sun.net.httpserver.HttpExchange
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import org.json.JSONArray
import org.json.JSONObject

object AiServer {
    val requests: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var hold: java.util.concurrent.CountDownLatch? = null

    private val server by lazy {
        LoopbackHttps.start(0).apply {
            createContext("/v1/chat/completions") { exchange -> exchange.use { answer(it) } }
        }
    }

    /** The endpoint to enter in the AI settings page. */
    val endpoint: String get() = "https://localhost:${server.address.port}/v1"

    private val rules: List<Pair<String, (String) -> String>> = listOf(
        "倒序" to { text -> String(text.codePoints().toArray().reversedArray(), 0, text.codePointCount(0, text.length)) },
        "大写" to { text -> text.uppercase() },
        "去空格" to { text -> text.filterNot(Char::isWhitespace) },
        "重复" to { text -> text + text },
        "润色" to { text -> text.replace(Regex("\\s+"), " ").replace(Regex("(.)\\1+"), "$1").trim() },
        "英文" to { text ->
            val format = HanyuPinyinOutputFormat().apply { toneType = HanyuPinyinToneType.WITHOUT_TONE; vCharType = HanyuPinyinVCharType.WITH_V }
            text.map { c -> PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull()?.let { " $it" } ?: "。，！？：；".indexOf(c).let { if (it < 0) "$c" else ".,!?:;"[it].toString() } }
                .joinToString("").lines().joinToString("\n") { it.trim().replaceFirstChar(Char::uppercase) }
        },
    )

    private fun reply(messages: JSONArray): String? {
        val system = (0 until messages.length()).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "system" }?.optString("content") ?: ""
        val user = (0 until messages.length()).map { messages.getJSONObject(it) }
            .lastOrNull { it.optString("role") == "user" }?.optString("content") ?: return null
        val candidates = runCatching { JSONObject(user).getJSONArray("candidates") }.getOrNull()
        if (candidates != null) {
            return (0 until candidates.length()).map { candidates.getJSONObject(it) }
                .minByOrNull { it.optString("text").length }?.optString("id")
        }
        return rules.firstOrNull { system.contains(it.first) }?.second?.invoke(user)
    }

    private fun answer(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        if (body != null) requests += body
        hold?.await(10, java.util.concurrent.TimeUnit.SECONDS)
        val authorized = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.isNotBlank() == true
        val text = body?.optJSONArray("messages")?.let(::reply)
        when {
            exchange.requestMethod != "POST" || body == null -> exchange.sendResponseHeaders(400, -1)
            !authorized -> exchange.sendResponseHeaders(401, -1)
            text == null || body.optString("model").isBlank() -> exchange.sendResponseHeaders(400, -1)
            body.optBoolean("stream") -> {
                exchange.responseHeaders.add("Content-Type", "text/event-stream")
                exchange.sendResponseHeaders(200, 0)
                val out = exchange.responseBody
                text.chunked(2).forEach { part ->
                    val chunk = JSONObject().put("choices", JSONArray().put(JSONObject()
                        .put("delta", JSONObject().put("content", part)).put("finish_reason", JSONObject.NULL)))
                    out.write("data: $chunk\n\n".toByteArray()); out.flush()
                }
                val last = JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject()).put("finish_reason", "stop")))
                out.write("data: $last\n\ndata: [DONE]\n\n".toByteArray())
            }
            else -> {
                val response = JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("message", JSONObject().put("role", "assistant").put("content", text))))
                    .put("usage", JSONObject().put("total_tokens", text.length))
                val bytes = response.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }
}
