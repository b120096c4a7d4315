/*
 * Defines the shared vocabulary for swipe-up, swipe-down and tap shortcut bindings: slot keys that
 * encode gesture and keyboard prefixes, action id catalogs with display labels, and checks on keys
 * and hints. slot builds slot strings, and physicalKey, isDown, isUp and isKey read them back.
 * limit and showsPreview decide how many bindings a slot holds and whether they are previewed.
 * Binding.json serializes one binding, and validHint restricts hint text to a single visible
 * grapheme.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import org.json.JSONObject

/** 上滑和下滑共用的动作声明。 */
object ShortcutAction {
    const val MAX_ITEMS = 5

    data class Binding(
        val kind: String,
        val id: String,
        val argument: String = "",
        val scope: String = "default",
        val hint: String = "",
        val showPreview: Boolean? = null
    ) {
        /**
         * show_preview is written only when showPreview is non-null, so an unset choice leaves the
         * key absent instead of storing true or false.
         */
        fun json(): JSONObject {
            val value = JSONObject().put("kind", kind).put("id", id)
                .put("argument", argument).put("scope", scope).put("hint", hint)
            showPreview?.let { value.put("show_preview", it) }
            return value
        }
    }

    val functionKeys = linkedMapOf(
        "mode" to "语言",
        "symbols" to "符号",
        "emoji" to "表情",
        "space" to "空格",
        "delete" to "删除",
        "enter" to "回车",
        "shift" to "Shift"
    )
    /**
     * Digits and the decimal point, each as a one-character string, used for membership tests in
     * slot, isKey and isNumberKey.
     */
    val numberKeys = "1234567890.".map(Char::toString)

    /** 一个可选动作：绑定、显示名称以及关联的短语或指令。 */
    data class Choice(
        val binding: Binding,
        val label: String,
        val phrase: QuickPhrase? = null,
        val command: AiCommand? = null,
        val unavailable: String = "",
        val detail: String = ""
    )

    data class PreviewLayouts(
        val default: PreviewLayout = PreviewLayout.VERTICAL,
        val overrides: Map<String, PreviewLayout> = emptyMap()
    ) {
        // An override for the exact key wins; otherwise the default layout applies.
        fun forKey(key: String) = overrides[key] ?: default
    }

    enum class PreviewLayout(val value: String, val label: String) {
        VERTICAL("vertical", "纵向"),
        HORIZONTAL("horizontal", "横向");

        companion object {
            /**
             * Returns null for a null or unrecognised value, so the caller chooses the fallback.
             */
            fun parse(value: String?) = entries.firstOrNull { it.value == value }
        }
    }

    val scopes = linkedMapOf(
        "default" to "优先选中文字，否则当前段落",
        "selection" to "仅选中文字",
        "paragraph" to "当前段落",
        "full" to "全文"
    )

    val edits = linkedMapOf(
        "paste" to "粘贴",
        "undo" to "撤销",
        "redo" to "重做",
        "copy_selection" to "复制选中文字",
        "cut_selection" to "剪切选中文字",
        "select_all" to "全选",
        "cursor_left" to "光标左移",
        "cursor_right" to "光标右移",
        "backspace" to "退格",
        "delete_paragraph" to "删除段落",
        "delete_full" to "删除全文",
        "space" to "输入空格",
        "enter" to "回车／发送"
    )

    val controls = linkedMapOf(
        "mode" to "切换中英文",
        "chinese" to "中文键盘",
        "english" to "英文键盘",
        "numbers" to "数字键盘",
        "switch" to "切换输入法",
        "shift" to "切换英文大小写",
        "expand" to "展开候选",
        "menu" to "打开菜单",
        "phrases" to "打开短语库",
        "clipboard" to "打开最近复制",
        "hide" to "收起键盘"
    )

    val emojiCategories = linkedMapOf(
        "recent" to "最近",
        "smileys" to "表情",
        "people" to "人物",
        "nature" to "动物",
        "food" to "饮食",
        "travel" to "旅行",
        "activities" to "活动",
        "objects" to "物品",
        "symbols" to "符号",
        "flags" to "旗帜"
    )

    /**
     * For any panel other than "emoji", "recent" comes first, followed by the SymbolCatalog
     * categories in their order, because the map sum keeps insertion order.
     */
    fun categories(panel: String) = if (panel == "emoji") emojiCategories else
        linkedMapOf("recent" to "最近") + SymbolCatalog.categories.associate { it.id to it.title }

    fun panelDefaultDescription(panel: String) = if (panel == "emoji")
        "自动选择：有使用记录时打开「最近」，否则打开「表情」。"
    else "自动选择：有使用记录时打开「最近」，否则按键盘语言打开中文或英文分类。"

    /** 去掉手势和键盘前缀，得到实际按键。 */
    fun physicalKey(key: String) = key.removePrefix("down:").removePrefix("tap:")
        .removePrefix("en:").removePrefix("num:")

    /**
     * Prefixes are stripped first, so "num:5", "down:num:5" and "tap:5" all count as number keys.
     */
    fun isNumberKey(key: String) = physicalKey(key) in numberKeys

    fun isDown(key: String) = key.startsWith("down:")
    /**
     * Any key without a down: or tap: prefix counts as up, including bare, en: and num: slots.
     */
    fun isUp(key: String) = !isDown(key) && !key.startsWith("tap:")
    fun gestureLabel(key: String) = when {
        isDown(key) -> "下滑"
        key.startsWith("tap:") -> "轻点"
        else -> "上滑"
    }

    /**
     * Function keys get their label, and anything else is shown uppercased after stripping
     * prefixes, e.g. "en:q" gives "Q".
     */
    fun keyLabel(key: String) =
        functionKeys[physicalKey(key)]
            ?: physicalKey(key).uppercase()

    /**
     * Examples: slot("5") gives "num:5", slot("a", english = true, down = true) gives "down:en:a",
     * and slot("space", tap = true) gives "tap:space". down wins over tap, and a tap slot uses the
     * raw key without num: or en:.
     */
    fun slot(key: String, tap: Boolean = false, english: Boolean = false, down: Boolean = false): String {
        val base = when {
            key in numberKeys -> "num:$key"
            english && key.length == 1 -> "en:$key"
            else -> key
        }

        return when {
            down -> "down:$base"
            tap -> "tap:$key"
            else -> base
        }
    }

    /**
     * Accepts function keys, lowercase letters, "en:" plus one letter and "num:" plus a number
     * key, each optionally behind down:. tap: is accepted only before a function key, so "tap:a"
     * and "down:tap:space" are rejected.
     */
    fun isKey(key: String): Boolean {
        val bare = key.removePrefix("down:")
        return bare in functionKeys || bare.length == 1 && bare[0] in 'a'..'z' ||
            bare.startsWith("en:") && bare.length == 4 && bare.last() in 'a'..'z' ||
            bare.startsWith("num:") && bare.removePrefix("num:") in numberKeys ||
            !isDown(key) && key.startsWith("tap:") && key.removePrefix("tap:") in functionKeys
    }

    /**
     * Up slots hold up to MAX_ITEMS (5) bindings, while down and tap slots hold exactly one.
     */
    fun limit(key: String) = if (isUp(key)) MAX_ITEMS else 1

    fun showsPreview(binding: Binding, actionCount: Int = 1): Boolean {
        // 多项时总是预览；单项时用户显式选择优先于默认策略，字符、短语和固定输出默认不另外占位。
        if (actionCount > 1) return true
        return binding.showPreview ?: when (binding.kind) {
            "alternate", "phrase", "symbol", "first_phrase", "text",
            "emoji", "uppercase" -> false
            else -> true
        }
    }

    /**
     * Returns the first user-perceived character by ICU character boundary. coerceAtLeast guards
     * against a DONE (-1) result.
     */
    fun firstGlyph(value: String): String {
        if (value.isEmpty()) return ""
        val boundary = BreakIterator.getCharacterInstance().apply {
            setText(value)
            first()
        }
        return value.substring(0, boundary.next().coerceAtLeast(0))
    }

    /**
     * A hint must be 1 to 64 UTF-16 units and a single grapheme, contain no whitespace, control
     * characters, bidi embeddings, isolates or direction marks, and have at least one code point
     * that is not a format or combining mark, so a lone accent is rejected.
     */
    fun validHint(value: String) = value.length in 1..64 &&
        firstGlyph(value) == value && value.none { it.isWhitespace() || it.isISOControl() } &&
        value.codePoints().noneMatch {
            it in 0x202A..0x202E || it in 0x2066..0x2069 || it in setOf(0x200E, 0x200F, 0x061C)
        } &&
        value.codePoints().anyMatch {
            Character.getType(it) !in setOf(
                Character.FORMAT.toInt(),
                Character.NON_SPACING_MARK.toInt(),
                Character.COMBINING_SPACING_MARK.toInt(),
                Character.ENCLOSING_MARK.toInt()
            )
        }

    /**
     * Down slots require a valid hint, while other slots may leave it empty.
     */
    fun validHint(key: String, value: String) = if (isDown(key)) validHint(value) else value.isEmpty() || validHint(value)
    /**
     * Copies every binding with the same hint and keeps all other fields.
     */
    fun withUpHint(items: List<Binding>, hint: String) = items.map { it.copy(hint = hint) }

    const val TEXT_STORE = "key_action_text"
    const val PREFS = "pull_up_shortcuts"
}
