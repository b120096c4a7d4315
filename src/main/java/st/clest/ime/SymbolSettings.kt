/*
 * Stores and checks symbol lists in the "keyboard" SharedPreferences. These are a recent-symbol
 * history kept as a JSON array, and five-slot quick-symbol rows for Chinese and English. valid
 * filters every read and write. Current rows live in PullUpShortcuts under "symbols": each binding
 * holds the Chinese value as id and the English value as argument. loadLegacy reads the older
 * per-language keys instead.
 */
package st.clest.ime

import android.content.Context
import org.json.JSONArray

internal object SymbolSettings {
    /**
     * Each list has five items, matching the five-slot check in save and loadLegacy.
     */
    fun defaults(english: Boolean) = if (english) listOf("[", "]", "{", "}", "#") else listOf("《", "》", "【", "】", "#")
    /**
     * "[]" and "《》" are two code points each, so they still pass valid.
     */
    private fun legacyDefaults(english: Boolean) = if (english) listOf("(", ")", "\"", "'", "[]") else listOf("（", "）", "“", "”", "《》")

    /** 内建符号，或由 1 至 4 个标点/符号码点组成的字符串。 */
    fun valid(value: String) = value in SymbolCatalog.entries ||
        (value.codePointCount(0, value.length) in 1..4 && value.codePoints().allMatch { Character.getType(it) in setOf(Character.CONNECTOR_PUNCTUATION.toInt(), Character.DASH_PUNCTUATION.toInt(), Character.START_PUNCTUATION.toInt(), Character.END_PUNCTUATION.toInt(), Character.INITIAL_QUOTE_PUNCTUATION.toInt(), Character.FINAL_QUOTE_PUNCTUATION.toInt(), Character.OTHER_PUNCTUATION.toInt(), Character.MATH_SYMBOL.toInt(), Character.CURRENCY_SYMBOL.toInt(), Character.MODIFIER_SYMBOL.toInt(), Character.OTHER_SYMBOL.toInt()) })

    /**
     * Any parse failure yields an empty list instead of throwing. Invalid items are dropped,
     * duplicates keep their first position, and at most 48 are returned.
     */
    fun recent(context: Context): List<String> = runCatching {
        val array = JSONArray(context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).getString("recent_symbols", "[]"))
        List(array.length()) { array.getString(it) }.filter(::valid).distinct().take(48)
    }.getOrDefault(emptyList())

    /**
     * Applies the same filter, dedup and 48 cap before writing, so stored data keeps the shape
     * recent expects.
     */
    fun restoreRecent(context: Context, values: List<String>) {
        context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
            .edit()
            .putString("recent_symbols", JSONArray(values.filter(::valid).distinct().take(48)).toString())
            .apply()
    }

    fun record(context: Context, value: String, allowLearning: Boolean) {
        if (allowLearning && valid(value))
            // Prepending then deduping moves a repeat to the front, e.g. recent ["#", "@"] plus
            // "@" becomes ["@", "#"].
            restoreRecent(context, listOf(value) + recent(context))
    }

    private fun key(english: Boolean) = if (english) "quick_symbols_en" else "quick_symbols_zh"

    /** 读取旧版快捷符号；已有绑定或旧键时回退到旧默认值，否则回退到新默认值。 */
    internal fun loadLegacy(context: Context, english: Boolean, savedBindings: Boolean): List<String> {
        val prefs = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
        // Saved bindings, or either language's legacy key, select legacyDefaults; otherwise the
        // new defaults are used.
        val fallback = if (savedBindings || prefs.contains(key(false)) || prefs.contains(key(true))) legacyDefaults(english) else defaults(english)
        return runCatching {
            val array = JSONArray(prefs.getString(key(english), "[]"))
            // Only exactly five valid entries are accepted; four entries, or one invalid entry,
            // fall back.
            List(array.length()) { array.getString(it) }.takeIf { it.size == 5 && it.all(::valid) } ?: fallback
        }.getOrDefault(fallback)
    }

    fun load(context: Context, english: Boolean): List<String> =
        PullUpShortcuts.load(context)["symbols"].orEmpty().mapNotNull {
            // English falls back to id when argument is empty. Non-symbol bindings are skipped, so
            // the list's length is not enforced here.
            if (it.kind != "symbol") null else if (english) it.argument.ifEmpty { it.id } else it.id
        }

    fun save(context: Context, chinese: List<String>, english: List<String>) {
        // Throws IllegalArgumentException before anything is written.
        require((listOf(chinese, english)).all { it.size == 5 && it.all(::valid) }) { "每档请填写 1 至 4 个标点或符号" }
        // Copies the whole map so other shortcut groups survive and only "symbols" is replaced.
        val shortcuts = PullUpShortcuts.load(context).toMutableMap()
        // Slot i pairs chinese[i] as id with english[i] as argument, the layout load reads back.
        shortcuts["symbols"] = chinese.mapIndexed { i, id -> ShortcutAction.Binding("symbol", id, english[i]) }
        PullUpShortcuts.save(context, shortcuts)
    }
}
