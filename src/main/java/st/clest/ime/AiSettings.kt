/*
 * Keeps the keyboard's AI settings in the private "ai" preferences: which service is in use,
 * consent to the official service's policy, the custom endpoint, model and Keystore-encrypted key,
 * and the prompt catalog with the most recent command. Writes that change the service go through
 * change(), which bumps service_revision under a shared lock. saveCustom uses that revision as an
 * optimistic check, so a form saved after a concurrent edit fails instead of overwriting it. The
 * prompt catalog is read and repaired by prompts(), which command(), recentCommand() and
 * recordSuccessfulCommand() all rely on.
 */
package st.clest.ime

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URI
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class AiSettings(
    private val context: Context,
    val officialIdentityAlias: String = "clest.ai.installation",
    ) {
    private val prefs = context.getSharedPreferences("ai", Context.MODE_PRIVATE)
    companion object {
        const val OFFICIAL = "official"
        const val CUSTOM = "custom"
        const val CONSENT_VERSION = "2026-10-12-v1"
        // Lives in the companion, so every instance shares it and their revision checks and writes
        // exclude each other.
        private val lock = Any()
    }

    init {
        // Drops a stored enabled flag on construction, so readiness depends only on serviceReady()
        // and the plugin state.
        if (prefs.contains("enabled")) {
            prefs.edit().remove("enabled").apply()
        }
    }

    /**
     * Applies the block's edits and the incremented revision in one editor, so any observer of the
     * new values also sees the new revision.
     */
    private fun change(block: (SharedPreferences.Editor) -> Unit) {
        synchronized(lock) {
            prefs.edit().also(block).putLong("service_revision", serviceRevision() + 1L).apply()
        }
    }
    fun serviceRevision(): Long = prefs.getLong("service_revision", 0)

    var service: String
        get() = prefs.getString("service", null) ?: synchronized(lock) {
            prefs.getString("service", null) ?: (if (customConfigured()) CUSTOM else OFFICIAL).also {
                prefs.edit().putString("service", it).apply()
            }
        }
        set(value) {
            // Only the two constants are accepted; anything else throws IllegalArgumentException.
            require(value == OFFICIAL || value == CUSTOM); change { it.putString("service", value) }
        }
    fun hasKey(): Boolean = prefs.contains("secret") && prefs.contains("iv")
    fun customConfigured(): Boolean = endpoint.isNotBlank() && model.isNotBlank() && prefs.contains("secret")
    fun officialPolicyVersion(): String =
        prefs.getString("official_policy_version", CONSENT_VERSION) ?: CONSENT_VERSION

    fun observeOfficialPolicy(version: String) {
        // Versions must be 1 to 80 letters, digits, dots, underscores or hyphens.
        require(version.matches(Regex("[a-zA-Z0-9._-]{1,80}")))
        synchronized(lock) {
            val old = officialPolicyVersion()
            // Storing a new version makes officialConsented() false until acceptOfficial records
            // that same version.
            if (version != old) change { it.putString("official_policy_version", version) }
        }
    }

    fun officialConsented(): Boolean =
        prefs.getString("official_consent", null) == officialPolicyVersion()

    fun acceptOfficial(version: String = officialPolicyVersion()) {
        require(version.matches(Regex("[a-zA-Z0-9._-]{1,80}")))
        change { it.putString("official_consent", version) }
    }

    fun stopOfficial() = change { it.remove("official_consent") }

    fun officialQuota(): JSONObject? = prefs.getString("official_quota", null)?.let {
        runCatching { JSONObject(it) }.getOrNull()
    }

    fun saveOfficialQuota(quota: JSONObject) {
        prefs.edit().putString("official_quota", quota.toString()).apply()
    }

    fun officialLastRequest(): String? = prefs.getString("official_last_request", null)

    fun saveOfficialRequest(id: String) {
        prefs.edit().putString("official_last_request", id).apply()
    }

    var endpoint: String
        get() = prefs.getString("endpoint", "") ?: ""
        set(v) = change { it.putString("endpoint", v) }
    var model: String
        get() = prefs.getString("model", "") ?: ""
        set(v) = change { it.putString("model", v) }

    /**
     * Loads the saved catalog, or the defaults when none is stored, and falls back to an empty
     * array if the JSON does not parse.
     */
    fun prompts(): JSONArray {
        val saved = prefs.getString("prompts", null)
        val value = try {
            saved?.let(::JSONArray) ?: AiPromptCatalog.defaults()
        } catch (_: Exception) {
            JSONArray()
        }
        val normalized = normalize(
            if (prefs.getInt("prompt_catalog_version", 0) < 1) {
                AiPromptCatalog.upgradeSaved(value)
            } else {
                value
            },
        )
        // Rewrites when ids were repaired, when nothing was stored yet (saved is null), or when
        // the upgrade ran.
        if (normalized.toString() != saved || prefs.getInt("prompt_catalog_version", 0) < 1) {
            setPrompts(normalized)
        }
        return normalized
    }

    /**
     * Edits the array in place: each blank or repeated id gets a fresh UUID, so ids ["a", "a", ""]
     * keep the first "a" and replace the other two.
     */
    private fun normalize(items: JSONArray): JSONArray {
        val ids = linkedSetOf<String>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val current = item.optString("id")
            if (current.isBlank() || !ids.add(current)) {
                val replacement = UUID.randomUUID().toString()
                item.put("id", replacement)
                ids.add(replacement)
            }
        }
        return items
    }

    fun setPrompts(v: JSONArray) {
        val normalized = normalize(v)
        val editor = prefs.edit().putString("prompts", normalized.toString())
            .putInt("prompt_catalog_version", 1)
        val recent = prefs.getString("recent_command_id", null)
        // A remembered command whose id no longer appears in the new catalog is forgotten in the
        // same write.
        val recentSurvives = (0 until normalized.length())
            .any { normalized.optJSONObject(it)?.optString("id") == recent }
        if (!recentSurvives) editor.remove("recent_command_id")
        editor.apply()
    }

    fun command(id: String): AiCommand? {
        val catalog = prompts()
        for (index in 0 until catalog.length()) {
            val item = catalog.optJSONObject(index) ?: continue
            if (item.optString("id") != id) continue
            val title = item.optString("name")
            val prompt = item.optString("prompt")
            // The first entry with the id decides the result; a blank name or prompt makes it
            // unusable, and the search stops there.
            return if (title.isBlank() || prompt.isBlank()) null else AiCommand(id, title, prompt)
        }
        return null
    }

    fun recentCommand(): AiCommand? =
        prefs.getString("recent_command_id", null)?.let(::command)

    fun clearRecentCommand(id: String): Boolean =
        if (prefs.getString("recent_command_id", null) == id) {
            prefs.edit().remove("recent_command_id").apply()
            true
        } else {
            false
        }

    fun recordSuccessfulCommand(command: AiCommand): Boolean =
        if (command(command.id) == command) {
            prefs.edit().putString("recent_command_id", command.id).apply()
            true
        } else {
            false
        }

    /**
     * Returns the AES key stored as "clest.ai" in AndroidKeyStore, creating a GCM, no-padding key
     * on first use.
     */
    private fun aesKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        (store.getKey("clest.ai", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(
            "clest.ai", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build())
        return generator.generateKey()
    }

    var key: String
        get() = try {
            // Any failure (no iv, a bad tag, a missing key) makes the getter return an empty
            // string instead of throwing.
            val secret = prefs.all["secret"] as? String ?: return ""
            Cipher.getInstance("AES/GCM/NoPadding").also {
                it.init(Cipher.DECRYPT_MODE, aesKey(), GCMParameterSpec(128,
                    Base64.decode(prefs.all["iv"] as? String ?: "", Base64.NO_WRAP)))
            }.doFinal(Base64.decode(secret, Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (_: Exception) { "" }
        set(value) {
            // A blank value removes both the ciphertext and its IV; otherwise the Keystore cipher
            // picks the IV, which is stored next to the ciphertext.
            if (value.isBlank()) change { it.remove("secret").remove("iv") }
            else Cipher.getInstance("AES/GCM/NoPadding").also { it.init(Cipher.ENCRYPT_MODE, aesKey()) }.let { cipher ->
                change {
                    it.putString("secret", Base64.encodeToString(cipher.doFinal(
                        value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))
                    it.putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP)) }
            }
        }

    /**
     * A blank secret keeps the stored key, and a blank endpoint skips validation.
     */
    fun saveCustom(endpoint: String, model: String, secret: String, expectedRevision: Long) {
        if (endpoint.isNotBlank()) validateEndpoint(endpoint)
        // Encryption runs before taking the lock, so Keystore work does not block other writers.
        val encryptedSecret = secret.takeIf(String::isNotBlank)?.let {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, aesKey())
            Base64.encodeToString(cipher.doFinal(it.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP) to
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        }
        // Holding the same lock makes the revision check and the settings write
        // one atomic operation.
        synchronized(lock) {
            // Fails with IllegalStateException when another write bumped the revision after the
            // caller read it, or when the service is no longer CUSTOM.
            check(serviceRevision() == expectedRevision && service == CUSTOM) { "AI 设置已变化，请重新保存" }
            prefs.edit()
                .putString("endpoint", endpoint)
                .putString("model", model)
                .putLong("service_revision", expectedRevision + 1L)
                .also {
                    if (encryptedSecret != null) {
                        it.putString("secret", encryptedSecret.first).putString("iv", encryptedSecret.second)
                    }
                }
                .apply()
        }
        // A synchronous commit after the apply makes the call throw when the write reports
        // failure.
        check(prefs.edit().commit()) { "AI 设置未能保存，请重试" }
    }
    fun pluginGeneration(): Long = FeaturePlugins.generation(context, "ai")
    /**
     * Official requires consent to the current policy version; custom requires endpoint, model and
     * a stored secret.
     */
    /**
     * Candidate enhancement is the AI plugin's enabled state, which replaced the flag init drops;
     * nothing is written while the plugin is not installed.
     */
    var enabled: Boolean
        get() = FeaturePlugins.active(context, "ai")
        set(value) {
            if (FeaturePlugins.installed(context, "ai")) FeaturePlugins.enable(context, "ai", value)
        }

    fun serviceReady(): Boolean = if (service == OFFICIAL) officialConsented() else customConfigured()
    fun configured(): Boolean =
        FeaturePlugins.active(context, "ai") && serviceReady()
    fun serviceLabel(): String = if (service == OFFICIAL) "cle.st AI" else "自己的 AI 服务"

    fun validateEndpoint(value: String): String {
        // Only HTTPS with a host and no user info, query or fragment passes; a path ending in /v1/
        // becomes /v1/chat/completions.
        val uri = URI(value.trim())
        require(uri.scheme == "https" && uri.host != null && uri.userInfo == null &&
            uri.fragment == null && uri.query == null) { "请输入 HTTPS 服务地址" }
        val normalized = value.trim().trimEnd('/')
        return if (normalized.endsWith("/chat/completions")) normalized else "$normalized/chat/completions"
    }
}
