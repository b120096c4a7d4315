/*
 * Client for a remote AI HTTP service. It proves possession of the installation key through a
 * challenge and answer, keeps the bearer token that comes back, and then sends signed POSTs for
 * quota, request status and streamed text generation. Every request goes through connect, which
 * stores the live connection in a shared field so cancel() can abort it from another thread.
 * Whoever finishes a connection clears that field, but only if it still holds that same
 * connection. The token, its expiry and the server clock offset are set by authorize and read by
 * ensureAuthorization and request signing.
 */
package st.clest.ime

import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class AiOfficialService(
    private val settings: AiSettings,
    private val openConnection: (String) -> HttpURLConnection = {
        URI(it).toURL().openConnection() as HttpURLConnection
    }
) {
    companion object {
        const val BASE = "https://ai-gateway.example/api/ai"
    }

    private val identity = AiInstallationIdentity(settings.officialIdentityAlias)
    private var token = ""
    private var expiresAt = 0L
    // Server time minus local time, measured at authorization. For example, a server_time of
    // 1_000_500 against a local 1_000_000 gives 500, and that is added to local time wherever
    // server time is needed.
    private var serverOffset = 0L

    // Volatile so a cancel() on another thread sees the connection most recently stored.
    @Volatile
    private var connection: HttpURLConnection? = null

    fun cancel() {
        connection?.disconnect()
    }

    private fun readJson(conn: HttpURLConnection): JSONObject {
        // For a non-2xx reply, the error code comes from the "error" field of the error body. A
        // missing or non-JSON body makes the JSONObject constructor throw, and that becomes
        // "service_unavailable".
        if (conn.responseCode !in 200..299) {
            throw AiOfficialError(
                runCatching {
                    JSONObject(conn.errorStream?.bufferedReader().readLimited()).optString("error")
                }.getOrDefault("service_unavailable")
            )
        }
        return runCatching { JSONObject(conn.inputStream.bufferedReader().readLimited()) }
            .getOrElse { throw AiOfficialError("service_unavailable") }
    }

    @Throws(IOException::class)
    private fun Reader?.readLimited(limit: Int = 32_768): String {
        if (this == null) return ""
        return use {
            buildString {
                val buffer = CharArray(2_048)
                while (true) {
                    val count = read(buffer)
                    if (count < 0) break
                    require(length + count <= limit)
                    append(buffer, 0, count)
                }
            }
        }
    }

    private fun connect(path: String, body: JSONObject?, signed: Boolean = false, id: String = UUID.randomUUID().toString()): HttpURLConnection {
        val endpoint = "$BASE$path"
        val conn = openConnection(endpoint).apply {
            // Redirects are not followed.
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 35_000
        }
        val payload = body?.toString()
        if (payload != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
        }
        if (signed) {
            // The signature covers the path, request id, expiry, token and body digests.
            val expires = System.currentTimeMillis() + serverOffset + 60_000
            // The fields are joined by newlines in a fixed order, and the token and body go in
            // only as digests. Any change to the order or content produces a different signature.
            val message = listOf(
                "clest-ai-request-v1",
                "POST",
                URI(endpoint).path,
                id,
                expires.toString(),
                AiInstallationIdentity.digest(token),
                AiInstallationIdentity.digest(payload.orEmpty())
            ).joinToString("\n")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Request-Id", id)
            conn.setRequestProperty("X-Expires-At", expires.toString())
            conn.setRequestProperty("X-Signature", identity.sign(message))
        }
        // The connection is registered before the body is written, so cancel() can also abort a
        // stalled upload.
        connection = conn
        if (payload != null) {
            try {
                conn.outputStream.use { it.write(payload.toByteArray()) }
            } catch (exception: Exception) {
                conn.disconnect()
                // The field is cleared only if it still points here, since a later connect may
                // already have replaced it.
                if (connection === conn) connection = null
                throw exception
            }
        }
        return conn
    }

    private fun post(path: String, body: JSONObject?, signed: Boolean = false): JSONObject {
        val conn = connect(path, body, signed)
        return try {
            readJson(conn)
        } finally {
            conn.disconnect()
            if (connection === conn) connection = null
        }
    }

    fun availability(): JSONObject {
        val conn = connect("/v1/config", null)
        return try {
            readJson(conn)
        } finally {
            conn.disconnect()
            if (connection === conn) connection = null
        }
    }

    fun authorize(consentGiven: Boolean = false, expectedPolicy: String = settings.officialPolicyVersion(), valid: () -> Boolean = { true }) {
        // The require lambda throws AiOfficialError itself, so a failed check raises that error
        // rather than IllegalArgumentException. Consent may be already stored or passed in by the
        // caller.
        require(settings.officialConsented() || consentGiven) { throw AiOfficialError("consent_required") }
        val publicKey = identity.publicKey()
        val challenge = post("/v1/challenge", JSONObject().put("public_key", publicKey))
        // Validity is checked after each network round trip, so a withdrawn request stops before
        // the next step.
        require(valid()) { throw AiOfficialError("cancelled") }
        val consentVersion = challenge.getString("consent_version")
        // If the server's consent version differs from the expected policy, the stored consent is
        // treated as stale.
        require(consentVersion == expectedPolicy) { throw AiOfficialError("consent_required") }
        val challengeId = challenge.getString("challenge_id")
        // Signs a prefix, the challenge id and the consent version with the installation key,
        // tying the answer to this one challenge.
        val signature = identity.sign(listOf("clest-ai-auth-v1", challengeId, consentVersion).joinToString("\n"))
        val auth = post(
            "/v1/authorize",
            JSONObject()
                .put("public_key", publicKey)
                .put("challenge_id", challengeId)
                .put("consent_version", consentVersion)
                .put("signature", signature)
        )
        require(valid()) { throw AiOfficialError("cancelled") }
        // The shared state is written only after the last validity check, so a cancelled
        // authorization leaves the previous token in place.
        token = auth.getString("access_token")
        expiresAt = auth.getLong("expires_at")
        serverOffset = auth.getLong("server_time") - System.currentTimeMillis()
        settings.saveOfficialQuota(auth.getJSONObject("quota"))
    }

    @Throws(AiOfficialError::class)
    private fun ensureAuthorization(valid: () -> Boolean) {
        // Re-authorize when there is no token or it expires within a minute.
        if (token.isBlank() || expiresAt <= System.currentTimeMillis() + serverOffset + 60_000) authorize(valid = valid)
        require(valid()) { throw AiOfficialError("cancelled") }
    }

    fun refreshQuota(): JSONObject {
        // The wait stops if consent is withdrawn or the selected service is no longer "official".
        ensureAuthorization { settings.officialConsented() && settings.service == "official" }
        val quota = post("/v1/quota", JSONObject(), true).getJSONObject("quota")
        settings.saveOfficialQuota(quota)
        return quota
    }

    fun lastStatus(): JSONObject {
        val request = settings.officialLastRequest() ?: throw AiOfficialError("request_not_found")
        ensureAuthorization { settings.officialConsented() && settings.service == "official" }
        val status = post("/v1/status", JSONObject().put("request_id", request), true)
        status.optJSONObject("quota")?.let(settings::saveOfficialQuota)
        return status
    }

    @Throws(IOException::class, JSONException::class, AiOfficialError::class)
    fun transform(text: String, prompt: String, valid: () -> Boolean, update: (String) -> Unit): String {
        // The limit counts code points, so a character made of a surrogate pair counts once toward
        // the 2000.
        require(text.codePointCount(0, text.length) <= 2000) { throw AiOfficialError("text_too_long") }
        ensureAuthorization(valid)
        val id = UUID.randomUUID().toString()
        // The id is saved before sending, so lastStatus can look the request up even if the stream
        // fails. The same id is signed, sent as X-Request-Id and used by /v1/cancel.
        settings.saveOfficialRequest(id)
        val output = StringBuilder()
        val conn = connect("/v1/generate", JSONObject().put("text", text).put("prompt", prompt), true, id)
        return try {
            if (conn.responseCode !in 200..299) {
                // readJson always throws for a non-2xx reply, carrying the server's error code.
                readJson(conn)
                throw AiOfficialError("unknown")
            }
            require(conn.contentType.orEmpty().startsWith("text/event-stream")) { throw AiOfficialError("unknown") }
            var total = 0
            var completed = false
            // Server-sent events: each "data: " line carries a JSON event.
            conn.inputStream.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    require(valid()) { throw AiOfficialError("cancelled") }
                    // Counts the characters of every line, line breaks excluded. Once the total
                    // passes 524_288 the require throws, and that exception is not caught here.
                    total += line.length
                    require(total <= 512 * 1_024)
                    // Lines other than data lines, such as blank separators or event fields, still
                    // count toward the total but are skipped.
                    if (!line.startsWith("data: ")) return@forEach
                    val event = JSONObject(line.substring(6))
                    event.optJSONObject("quota")?.let(settings::saveOfficialQuota)
                    if (event.has("delta")) {
                        output.append(event.getString("delta"))
                        // The callback gets the whole text so far, not just the latest delta.
                        update(output.toString())
                    }
                    // A terminal error state is thrown under its own name. "succeeded" counts as
                    // completion only when some non-blank text arrived, and any other state is
                    // ignored.
                    when (val state = event.optString("state")) {
                        "cancelled", "failed", "incomplete", "unknown" -> throw AiOfficialError(state)
                        "succeeded" -> completed = output.isNotBlank()
                    }
                }
            }
            // If the stream ends without "succeeded", or with only blank output, the result is
            // "incomplete".
            if (!completed) throw AiOfficialError("incomplete")
            output.toString()
        } finally {
            conn.disconnect()
            if (connection === conn) connection = null
            // When the caller is no longer valid, the server is asked to cancel this request id.
            // That covers the success path too, and any failure of that call is swallowed.
            if (!valid()) runCatching { post("/v1/cancel", JSONObject().put("request_id", id), true) }
        }
    }
}
