/*
 * Checks single emoji strings and stores two lists of them as JSON arrays in the "keyboard"
 * preferences: five quick emoji and a most-recent-first history of at most 48. Every read and
 * write filters through the catalog-aware check, so bad stored values are dropped or replaced by
 * defaults rather than returned.
 */
package st.clest.ime

import android.content.Context
import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.icu.text.BreakIterator
import org.json.JSONArray

object EmojiSettings {
    val defaults = listOf("😊","😂","🥰","👍","🙏")

    // One grapheme cluster that contains an emoji code point other than a keycap base (digits, '#', '*').
    fun valid(value: String): Boolean {
        if (value.isEmpty() || value.length > 64) return false
        val breaks = BreakIterator.getCharacterInstance()
        breaks.setText(value)
        breaks.first()
        // next() returns the end of the first grapheme cluster, and anything short of the full
        // length means more than one cluster; "😊x" fails with 2 against 3.
        if (breaks.next() != value.length) return false
        var visual = false
        // Digits, '#' and '*' have the Emoji property but are skipped, so a string made only of
        // them stays invalid.
        value.codePoints().forEach { code ->
            if (UCharacter.hasBinaryProperty(code, UProperty.EMOJI)
                && (code !in 48..57) && code != '#'.code && code != '*'.code) visual = true
        }
        return visual
    }

    /**
     * Catalog entries pass even when the general check would reject them.
     */
    private fun valid(context: Context, value: String): Boolean =
        value in EmojiCatalog.load(context).entries || valid(value)

    fun recent(context: Context): List<String> = runCatching {
        val array = JSONArray(context.getSharedPreferences("keyboard",0).getString("recent_emoji","[]"))
        // Any parse failure gives an empty history instead of throwing.
        List(array.length()) { array.getString(it) }.filter { valid(context, it) }.distinct().take(48)
    }.getOrDefault(emptyList())

    fun restoreRecent(context: Context, values: List<String>) {
        val clean = values.filter { valid(context, it) }.distinct().take(48)
        context.getSharedPreferences("keyboard",0).edit().putString("recent_emoji",JSONArray(clean).toString()).apply()
    }

    fun record(context: Context, value: String, allowLearning: Boolean) {
        if (!allowLearning || !FeaturePlugins.active(context,"emoji") || !valid(context, value)) return
        // Prepending and then calling distinct moves a repeated emoji to the front; past 48
        // entries the oldest drops off.
        val updated = (listOf(value)+recent(context)).distinct().take(48)
        context.getSharedPreferences("keyboard",0).edit().putString("recent_emoji",JSONArray(updated).toString()).apply()
    }

    fun load(context: Context): List<String> =
        runCatching { JSONArray(context.getSharedPreferences("keyboard",0).getString("quick_emoji","[]")).let { array -> List(array.length()) { array.getString(it) } }.takeIf { it.size == 5 && it.all { value -> valid(context, value) } } ?: defaults }
            .getOrDefault(defaults)

    fun save(context: Context, values: List<String>) {
        // Both checks throw IllegalArgumentException, and nothing is written.
        if (!FeaturePlugins.installed(context,"emoji")) throw IllegalArgumentException("请先安装 Emoji 表情")
        require(values.size == 5 && values.all { valid(context, it) }) { "每一档请填写一个完整表情" }
        context.getSharedPreferences("keyboard",0).edit().putString("quick_emoji", JSONArray(values).toString()).apply()
    }
}
