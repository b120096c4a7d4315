/*
 * Normalizes stored shortcut bindings and derives from the normalized form each binding's title,
 * category, icon, search match and one editable parameter. Every function that takes a binding
 * first passes it through canonical, either directly or through scoped or parameter, so legacy ids
 * are read as their current form. The edits, controls and panels lists are the fixed entries
 * offered for assignment. parameter reports which field a chooser edits and the keys it allows,
 * and withParameter writes a chosen key back into that same field.
 */
package st.clest.ime

/** Describes the fixed set of key actions that shortcuts can be assigned to. */
object KeyActionCatalog {
    /**
     * Pairs a display title with the binding it assigns; detail defaults to an empty string when
     * an entry has no description.
     */
    data class Entry(val title: String, val binding: ShortcutAction.Binding, val detail: String = "")

    /**
     * values maps each stored key to its display label, and value is the binding's current key
     * within that map.
     */
    data class Parameter(
        val title: String,
        val values: Map<String, String>,
        val value: String,
        val note: String
    )

    /**
     * The keys of this map decide which edit ids carry a scope parameter, so adding an id here
     * makes its scope editable and searchable.
     */
    val scopedEdits = linkedMapOf("copy" to "复制", "cut" to "剪切", "delete" to "删除", "select" to "选择文字")
    /**
     * These keys are also control ids, so choosing a layout through withParameter replaces the
     * binding's id rather than its scope.
     */
    val layouts = linkedMapOf(
        "mode" to "中英文切换",
        "chinese" to "中文",
        "english" to "英文",
        "numbers" to "数字"
    )
    val directions = linkedMapOf("cursor_left" to "向左一个字符", "cursor_right" to "向右一个字符")
    /**
     * The empty key is the automatic choice; parameter gives it a different note from the named
     * sections.
     */
    val librarySections = linkedMapOf(
        "" to "自动选择",
        "common" to "常用内容",
        "copied" to "最近复制",
        "input" to "最近输入"
    )

    /**
     * A binding built without a scope gets "default", which scopeLabel shows through its fallback
     * label.
     */
    private fun edit(id: String, scope: String = "default") =
        ShortcutAction.Binding("edit", id, scope = scope)

    private fun control(id: String) = ShortcutAction.Binding("control", id)

    val edits = listOf(
        Entry("复制", edit("copy"), "复制指定范围的文字"),
        Entry("剪切", edit("cut"), "复制并移除指定范围的文字"),
        Entry("删除", edit("delete"), "删除指定范围，可撤销"),
        Entry("选择文字", edit("select", "full"), "选中段落、全文或保留现有选区"),
        Entry("粘贴", edit("paste"), "在光标处输入，或替换选中文字"),
        Entry("撤销", edit("undo"), "撤销上一次可恢复的编辑"),
        Entry("重做", edit("redo"), "重新应用刚撤销的编辑"),
        Entry("移动光标", edit("cursor_left"), "选择移动方向"),
        Entry("退格", edit("backspace"), "删除光标前一个字符或选中文字")
    )

    /**
     * space and enter are edit bindings listed among the controls; category reports them as
     * "control" so they group with this list.
     */
    val controls = listOf(
        Entry("切换键盘", control("mode"), "中英文切换，或打开指定键盘"),
        Entry("切换输入法", control("switch"), "打开系统输入法选择器"),
        Entry("切换英文大小写", control("shift")),
        Entry("展开候选", control("expand"), "展开当前拼音的候选"),
        Entry("输入空格", edit("space"), "有拼音时确认候选"),
        Entry("回车／发送", edit("enter"), "按输入框执行换行、发送或搜索等操作"),
        Entry("收起键盘", control("hide"))
    )

    val panels = listOf(
        Entry("表情面板", ShortcutAction.Binding("panel", "emoji"), "选择打开时的分类"),
        Entry("符号面板", ShortcutAction.Binding("panel", "symbols"), "选择打开时的分类"),
        Entry("短语库", ShortcutAction.Binding("panel", "library"), "常用内容、最近复制或最近输入"),
        Entry("编辑面板", ShortcutAction.Binding("panel", "edit"), "复制、粘贴、选择与光标操作"),
        Entry("键盘菜单", ShortcutAction.Binding("panel", "menu"), "打开键盘自身的菜单")
    )

    /**
     * Rewrites older ids into their current kind, id, scope or argument and returns every other
     * binding unchanged. For example, edit "delete_paragraph" becomes edit "delete" with scope
     * "paragraph".
     */
    fun canonical(binding: ShortcutAction.Binding): ShortcutAction.Binding =
        when {
            binding.kind == "edit" && binding.id == "select_all" -> binding.copy(id = "select", scope = "full")
            binding.kind == "edit" && binding.id == "delete_full" -> binding.copy(id = "delete", scope = "full")
            binding.kind == "edit" && binding.id == "delete_paragraph" ->
                binding.copy(id = "delete", scope = "paragraph")
            binding.kind == "edit" && binding.id == "copy_selection" ->
                binding.copy(id = "copy", scope = "selection")
            binding.kind == "edit" && binding.id == "cut_selection" ->
                binding.copy(id = "cut", scope = "selection")
            binding.kind == "edit" && binding.id == "phrases" ->
                binding.copy(kind = "panel", id = "library", argument = "")
            // expand stored as an edit is treated as a control action.
            binding.kind == "edit" && binding.id == "expand" -> binding.copy(kind = "control")
            // control "clipboard" opens the library on the "copied" section, while control
            // "phrases" leaves the argument empty so the first enabled section opens.
            binding.kind == "control" && binding.id in setOf("clipboard", "phrases") ->
                binding.copy(kind = "panel", id = "library", argument = if (binding.id == "clipboard") "copied" else "")
            binding.kind == "control" && binding.id == "menu" -> binding.copy(kind = "panel")
            else -> binding
        }

    /**
     * True only for the edit ids copy, cut, delete and select after canonicalization, so legacy
     * ids such as cut_selection also count.
     */
    fun scoped(binding: ShortcutAction.Binding): Boolean {
        val value = canonical(binding)
        return value.kind == "edit" && value.id in scopedEdits
    }

    fun category(binding: ShortcutAction.Binding): String {
        val value = canonical(binding)
        return if (value.kind == "edit" && value.id in setOf("space", "enter")) "control" else value.kind
    }

    /**
     * Returns null when a binding has no shared title; sameCapability depends on that null so
     * unrelated bindings do not match through a title.
     */
    fun title(binding: ShortcutAction.Binding) = canonical(binding).let {
        when {
            scoped(it) -> scopedEdits[it.id]
            it.kind == "control" && it.id in layouts -> "切换键盘"
            it.kind == "edit" && it.id in directions -> "移动光标"
            it.kind == "ai_panel" -> if (it.id == "recent") "最近使用的 AI 指令" else "打开 AI 指令面板"
            else -> null
        }
    }

    /** Whether both bindings have the same kind and either the same id or the same non-null title. */
    fun sameCapability(first: ShortcutAction.Binding, second: ShortcutAction.Binding): Boolean {
        // Control "chinese" and control "english" have different ids, but both get the title
        // "切换键盘", so they count as the same capability.
        val one = canonical(first)
        val two = canonical(second)
        return one.kind == two.kind && (one.id == two.id || title(one) != null && title(one) == title(two))
    }

    /**
     * A blank query matches every binding.
     */
    fun matches(binding: ShortcutAction.Binding, label: String, detail: String, query: String): Boolean {
        if (query.isBlank()) return true
        val values = parameter(binding)?.values?.values ?: emptyList<String>()
        // Each option label is also joined to the label, so "切换键盘" plus the layout "中文" lets the
        // query "切换键盘中文" match.
        val terms = listOf(label, detail) + values + values.map { label + it }
        // "全选" matches scoped select bindings even though it is not among the terms.
        return terms.any { it.contains(query, ignoreCase = true) } ||
            scoped(binding) && query == "全选" && canonical(binding).id == "select"
    }

    fun parameter(binding: ShortcutAction.Binding): Parameter? {
        val value = canonical(binding)
        return when {
            // The note joins up to two sentences. delete with scope "paragraph" gets only the
            // paragraph undo sentence, and any ai binding with scope "selection" gets both the
            // selection sentence and the preview sentence.
            scoped(value) || value.kind in setOf("ai", "ai_panel") -> Parameter(
                "处理范围", ShortcutAction.scopes, value.scope, buildString {
                    if (value.scope == "selection") append("未选中文字时不执行。")
                    if (value.kind in setOf("ai", "ai_panel")) append("结果先预览，确认后替换。")
                    else if (
                        value.id in setOf("delete", "cut") &&
                        value.scope in setOf("default", "paragraph")
                    ) {
                        append("段落包含相邻换行，可撤销。")
                    }
                }
            )
            value.kind == "control" && value.id in layouts -> Parameter(
                "目标键盘", layouts, value.id,
                if (value.id == "mode") "在数字布局中，先返回字母键盘。" else ""
            )
            value.kind == "edit" && value.id in directions -> Parameter(
                "移动方向", directions, value.id, "有拼音时移动拼音光标。"
            )
            // An empty argument opens the first enabled section.
            value.kind == "panel" && value.id == "library" -> Parameter(
                "打开时的分类", librarySections, value.argument,
                if (value.argument.isEmpty()) "打开首个已启用分类。" else "分类未启用时会提示，不自动跳转。"
            )
            // The automatic entry comes first so that an empty argument is still a valid key, and
            // the default description appears only while the argument is empty.
            value.kind == "panel" && value.id in setOf("emoji", "symbols") -> Parameter(
                "打开时的分类",
                linkedMapOf("" to "自动选择").apply { putAll(ShortcutAction.categories(value.id)) },
                value.argument,
                if (value.argument.isEmpty()) ShortcutAction.panelDefaultDescription(value.id).removePrefix("自动选择：") else ""
            )
            else -> null
        }
    }

    /**
     * require throws IllegalArgumentException when the value is not an allowed key, and also when
     * the binding has no parameter at all. The branches follow the order used in parameter: panels
     * change argument, scoped and ai kinds change scope, and the rest change id. For example,
     * control "mode" with "numbers" becomes control "numbers".
     */
    fun withParameter(binding: ShortcutAction.Binding, value: String): ShortcutAction.Binding {
        val target = canonical(binding)
        require(parameter(target)?.values?.containsKey(value) == true)
        return if (target.kind == "panel") target.copy(argument = value)
        else if (scoped(target) || target.kind in setOf("ai", "ai_panel")) target.copy(scope = value)
        else target.copy(id = value)
    }

    /**
     * Any scope not listed, including "default", gets the selection-first fallback label.
     */
    fun scopeLabel(scope: String) = when (scope) {
        "selection" -> "选中文字"
        "full" -> "全文"
        "paragraph" -> "当前段落"
        else -> "选区优先，否则本段"
    }

    /**
     * An empty or unknown argument returns null, which corresponds to the automatic library
     * section.
     */
    fun libraryPlugin(argument: String) = when (argument) {
        "common" -> "common"
        "copied" -> "copied"
        "input" -> "input"
        else -> null
    }

    /** Icon key shown for a binding. */
    fun icon(binding: ShortcutAction.Binding): String {
        val value = canonical(binding)
        // The kind is checked before the id. Ids are used only for kinds not listed, so edit
        // "delete" gets "remove_text" while "backspace" gets "delete". An unknown id gets
        // "keyboard" under the control or default kind and "edit" under any other kind.
        return when (value.kind) {
            "ai", "ai_panel" -> "ai"
            "emoji" -> "emoji"
            "symbol" -> "symbols"
            "phrase", "first_phrase", "alternate", "text", "uppercase" -> "common"
            "panel" -> when (value.id) {
                "library" -> "common"
                "menu" -> "menu"
                "symbols" -> "symbols"
                "emoji" -> "emoji"
                else -> "edit"
            }
            else -> when (value.id) {
                "select", "cut", "copy", "paste", "undo", "redo" -> value.id
                "delete" -> "remove_text"
                "backspace" -> "delete"
                "cursor_left", "cursor_right" -> "cursor"
                "shift" -> "uppercase"
                "enter", "space" -> "keyboard"
                "expand" -> "candidates"
                else -> if (value.kind in setOf("control", "default")) "keyboard" else "edit"
            }
        }
    }
}
