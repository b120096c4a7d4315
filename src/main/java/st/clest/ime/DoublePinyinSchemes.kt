/*
 * Keeps the double-pinyin scheme list, the selected scheme and two on/off options, combining
 * built-in presets fetched once from the native bridge with custom schemes stored as a JSON string
 * in the "feature-plugins" preferences. Reads re-parse preferences on every call, so results
 * reflect the latest write. Import, export and save all pass schemes through the native validate
 * op and keep its returned scheme rather than the input. Writes go through
 * FeaturePlugins.configureDoublePinyin, and select, save and delete lock this object while they
 * rebuild and store the selected id together with the whole custom list.
 */
package st.clest.ime

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal object DoublePinyinSchemes {
    data class Item(
        val id: String,
        val scheme: JSONObject,
        val custom: Boolean,
    ) {
        /**
         * Throws JSONException if the scheme has no string "name".
         */
        val name get() = scheme.getString("name")
    }

    private const val SELECTED = "double_pinyin.scheme"
    private const val CUSTOM = "double_pinyin.custom_schemes"
    const val MIXED = "double_pinyin.allow_full_pinyin"
    const val LEARNING_KEY = "double_pinyin.learning_key"
    const val MAX_BYTES = 32 * 1024
    /**
     * Computed on first use and cached as a string; items parses it again on each call, so
     * returned Items never share JSONObjects with the cache.
     */
    private val presets by lazy { call("double_pinyin_catalog").getJSONArray("schemes").toString() }

    private fun prefs(context: Context) = context.getSharedPreferences("feature-plugins", Context.MODE_PRIVATE)

    /**
     * Sends {"op", optional "scheme"} on bridge channel 0 and throws IllegalArgumentException
     * carrying the native error text, or a default message, whenever "ok" is missing or false.
     */
    private fun call(op: String, scheme: JSONObject? = null): JSONObject {
        val request = JSONObject().put("op", op)
        if (scheme != null) request.put("scheme", scheme)
        val response = JSONObject(NativeBridge.call(0, request.toString()))
        require(response.optBoolean("ok")) { response.optString("error", "方案校验失败") }
        return response.getJSONObject("result")
    }

    /**
     * Presets come first, then customs in stored order; a missing or non-string custom entry
     * yields no customs.
     */
    private fun items(state: Map<String, Any?>): List<Item> {
        val result = mutableListOf<Item>()
        val built = JSONArray(presets)
        for (i in 0 until built.length()) {
            val child = built.getJSONObject(i)
            result += Item(child.getString("id"), child.getJSONObject("scheme"), false)
        }
        val custom = JSONArray(state[CUSTOM] as? String ?: "[]")
        for (i in 0 until custom.length()) {
            val child = custom.getJSONObject(i)
            result += Item(child.getString("id"), child.getJSONObject("scheme"), true)
        }
        return result
    }

    fun items(context: Context): List<Item> = items(prefs(context).all)

    fun selected(context: Context): Item {
        val state = prefs(context).all
        val selectedId = state[SELECTED] as? String ?: "xiaohe"
        // Defaults to "xiaohe"; single throws if the stored id matches no item or matches more
        // than one.
        return items(state).single { it.id == selectedId }
    }

    fun validate(scheme: JSONObject): JSONObject = call("double_pinyin_validate", scheme)

    fun examples(context: Context): JSONObject =
        validate(selected(context).scheme).getJSONObject("examples")

    /** The engine's input features: full pinyin stays on unless double pinyin runs without mixing. */
    fun configuration(context: Context): InputConfiguration {
        val double = FeaturePlugins.active(context, "double_pinyin")
        // Double pinyin off gives full pinyin true; double pinyin on with mixing off gives false.
        return InputConfiguration(double, !double || mixed(context), selected(context).scheme.toString())
    }

    fun mixed(context: Context): Boolean = prefs(context).getBoolean(MIXED, true)
    fun setMixed(context: Context, enabled: Boolean) {
        // Also writes when the key is absent, so the default true gets stored explicitly.
        if (mixed(context) != enabled || !prefs(context).contains(MIXED)) {
            FeaturePlugins.configureDoublePinyin(context) { putBoolean(MIXED, enabled) }
        }
    }
    fun learning(context: Context): JSONArray =
        call("double_pinyin_learning", selected(context).scheme).getJSONArray("lessons")
    fun learningKey(context: Context): Boolean = prefs(context).getBoolean(LEARNING_KEY, true)
    fun setLearningKey(context: Context, enabled: Boolean) {
        if (learningKey(context) != enabled || !prefs(context).contains(LEARNING_KEY)) {
            FeaturePlugins.configureDoublePinyin(context) { putBoolean(LEARNING_KEY, enabled) }
        }
    }

    // Reads at most MAX_BYTES + 1 bytes so callers can detect oversized input.
    fun read(stream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (output.size() <= MAX_BYTES) {
            // The request is capped so the total never passes MAX_BYTES + 1: with 32768 bytes
            // held, only 1 more is asked for, and getting it ends the loop.
            val read = stream.read(buffer, 0, minOf(buffer.size, MAX_BYTES + 1 - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
            if (output.size() > MAX_BYTES) break
        }
        return output.toByteArray()
    }

    fun importBytes(bytes: ByteArray): JSONObject {
        require(bytes.size <= MAX_BYTES) { "方案文件不能超过 32 KiB" }
        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of decoding to
        // replacement characters.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val scheme = JSONObject(decoder.decode(ByteBuffer.wrap(bytes)).toString())
        return validate(scheme).getJSONObject("scheme")
    }

    fun export(item: Item): ByteArray {
        val scheme = validate(item.scheme).getJSONObject("scheme")
        // Size is checked on this two-space-indented form with a trailing newline, which can be
        // larger than the compact JSON.
        val bytes = scheme.toString(2).plus("\n").toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES)
        return bytes
    }

    private fun customs(context: Context): JSONArray = JSONArray(prefs(context).getString(CUSTOM, "[]"))

    private fun persist(context: Context, selected: String, custom: JSONArray) {
        FeaturePlugins.configureDoublePinyin(context) {
            putString(SELECTED, selected).putString(CUSTOM, custom.toString())
        }
    }

    @Synchronized
    fun select(context: Context, id: String) {
        require(items(context).any { it.id == id })
        persist(context, id, customs(context))
    }

    @Synchronized
    fun save(context: Context, id: String?, draft: JSONObject): Item {
        val scheme = validate(draft).getJSONObject("scheme")
        // Rejects schemes whose exported form would exceed MAX_BYTES, even if the draft itself was
        // smaller.
        require(export(Item("", scheme, true)).size <= MAX_BYTES)
        val existing = items(context)
        // A given id must name an existing custom scheme; a preset id is refused.
        id?.let { require(existing.any { item -> item.id == it && item.custom }) { "内置方案请先复制" } }
        // The limit of 50 applies only when a new scheme is created.
        if (id == null) require(existing.count { it.custom } < 50) { "自定义方案最多 50 个" }
        val targetId = id ?: "custom-${UUID.randomUUID()}"
        val customs = JSONArray()
        existing.filter { it.custom && it.id != targetId }.forEach {
            customs.put(JSONObject().put("id", it.id).put("scheme", it.scheme))
        }
        // The saved entry is moved to the end of the list and becomes the selected scheme.
        customs.put(JSONObject().put("id", targetId).put("scheme", scheme))
        persist(context, targetId, customs)
        return Item(targetId, scheme, true)
    }

    @Synchronized
    fun delete(context: Context, id: String) {
        require(items(context).any { it.id == id && it.custom })
        val selected = selected(context).id
        val customs = JSONArray()
        items(context).filter { it.custom && it.id != id }.forEach {
            customs.put(JSONObject().put("id", it.id).put("scheme", it.scheme))
        }
        // Deleting the selected scheme falls back to "xiaohe".
        persist(context, if (selected == id) "xiaohe" else selected, customs)
    }

    /**
     * Practice turns off the mixing allowance; fullPractice turns double pinyin off and forces
     * full pinyin on.
     */
    fun configure(
        context: Context,
        engine: Engine,
        practice: Boolean = false,
        fullPractice: Boolean = false,
    ): JSONObject = engine.call(
        "input_features",
        "double_pinyin" to (FeaturePlugins.active(context, "double_pinyin") && !fullPractice),
        "full_pinyin" to (fullPractice || !FeaturePlugins.active(context, "double_pinyin") || (mixed(context) && !practice)),
        "scheme" to selected(context).scheme,
    )
}
