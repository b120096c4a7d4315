/*
 * Maps keyboard slot keys to ordered lists of ShortcutAction.Binding and persists them as JSON in
 * the "pull_up_shortcuts" preferences. defaults() supplies the baseline; load() overlays every
 * saved key that passes validation, maps older index-based entries, and rewrites older stores
 * once. save() rejects an invalid map before writing anything, and previewLayouts() reads the
 * layout settings that save() can write alongside. resolve() and resolveChoice() turn bindings
 * into Choices with a title, a description and a requirement message. load, save and
 * previewLayouts are synchronized on the object, so their reads and writes of the shared
 * preferences do not interleave.
 */
package st.clest.ime

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PullUpShortcuts {
    /**
     * Returns the install message when the plugin is not installed, the enable message when it is
     * installed but inactive, and an empty string when it is usable; callers treat the empty
     * string as no requirement. The install check comes first, so an uninstalled plugin never gets
     * the enable message.
     */
    fun pluginRequirement(context: Context, plugin: String): String {
        // A name that starts with an ASCII letter gets a leading space to separate it from the
        // Chinese text before it; other names, and the empty string for an unknown plugin, are
        // appended as they are.
        val name = FeaturePlugins.find(plugin)?.name.orEmpty().let { if (it.firstOrNull()?.let { c -> c in 'A'..'Z' || c in 'a'..'z' } == true) " $it" else it }
        return when {
            !FeaturePlugins.installed(context, plugin) -> "请先安装$name"
            !FeaturePlugins.active(context, plugin) -> "请先启用$name"
            else -> ""
        }
    }
    /**
     * Builds a fresh map on each call, and load copies it before overlaying saved keys. A key
     * mapped to an empty list is a slot that starts with no shortcut, which is not the same as a
     * missing key.
     */
    fun defaults(): Map<String, List<ShortcutAction.Binding>> = buildMap {
        put("a", listOf("paragraph", "full").map { ShortcutAction.Binding("edit", "select", scope = it) })
        // c and x each get three bindings in the scope order selection, paragraph, full, while a
        // gets only paragraph and full.
        listOf("c" to "copy", "x" to "cut").forEach { (key, action) -> put(key, listOf("selection", "paragraph", "full").map { ShortcutAction.Binding("edit", action, scope = it) }) }
        put("v", listOf(ShortcutAction.Binding("edit", "paste")))
        put("h", listOf(ShortcutAction.Binding("symbol", ".", hint = ".")))
        ('a'..'z').forEach { put("en:$it", listOf(ShortcutAction.Binding("uppercase", it.toString()))) }
        ('a'..'z').forEach { key -> listOf(false, true).forEach { shift ->
            val value = KeyAlternates.forKey(key, shift)
            // Each letter gets two down slots, one per shift state. The hint shows the first glyph
            // of the alternate output, except that a literal three-dot output is shown as a single
            // ellipsis character.
            put(ShortcutAction.slot(key.toString(), english = shift, down = true), listOf(ShortcutAction.Binding("alternate", key.toString(), "v2", hint = if (value == "...") "…" else ShortcutAction.firstGlyph(value))))
        } }
        // Number and function keys start without shortcuts.
        ShortcutAction.numberKeys.forEach {
            put(ShortcutAction.slot(it), listOf())
            put(ShortcutAction.slot(it, english = true), listOf())
        }
        ShortcutAction.functionKeys.keys.forEach { key ->
            put(ShortcutAction.slot(key, english = true), listOf())
            put(key, listOf())
            // A tap: slot keeps the key's own behaviour through a "default" binding that uses the
            // key's name as its id.
            put("tap:$key", listOf(ShortcutAction.Binding("default", key)))
        }
        put("down:delete", listOf(ShortcutAction.Binding("edit", "undo", hint = "↶")))
        put("mode", listOf("chinese", "english", "numbers").map { ShortcutAction.Binding("control", it) })
        // Pairs the two default symbol lists by index. The entry from defaults(false) becomes the
        // id, and the entry at the same index in defaults(true) becomes the argument, which
        // resolveChoice uses on English layouts.
        put("symbols", SymbolSettings.defaults(false).mapIndexed { i, id -> ShortcutAction.Binding("symbol", id, SymbolSettings.defaults(true)[i]) })
        put("emoji", EmojiSettings.defaults.map { ShortcutAction.Binding("emoji", it) })
        put("delete", listOf(ShortcutAction.Binding("edit", "delete_paragraph"), ShortcutAction.Binding("edit", "delete_full")))
    }

    /**
     * Checks a binding against the shared catalogues without a Context. The scope must be known, a
     * non-empty hint must pass validHint, and the kind decides which ids and arguments are
     * allowed. Any kind not listed, including quick_symbol and quick_emoji, is rejected. For
     * example, a "panel" binding with id "menu" is valid only with an empty argument.
     */
    fun valid(binding: ShortcutAction.Binding) = binding.scope in ShortcutAction.scopes && (binding.hint.isEmpty() || ShortcutAction.validHint(binding.hint)) && when (binding.kind) {
        "edit" -> binding.id in ShortcutAction.edits || binding.id in KeyActionCatalog.scopedEdits || binding.id in setOf("expand", "phrases")
        "control" -> binding.id in ShortcutAction.controls
        "default" -> binding.id in ShortcutAction.functionKeys
        "uppercase" -> binding.id.length == 1 && binding.id[0] in 'a'..'z'
        "symbol" -> SymbolSettings.valid(binding.id) && (binding.argument.isEmpty() || SymbolSettings.valid(binding.argument))
        "panel" -> when (binding.id) {
            "library" -> KeyActionCatalog.librarySections.containsKey(binding.argument)
            "symbols", "emoji" -> binding.argument.isEmpty() || binding.argument in ShortcutAction.categories(binding.id)
            "menu", "edit" -> binding.argument.isEmpty()
            else -> false
        }
        "emoji" -> EmojiSettings.valid(binding.id) || binding.id in EmojiCatalog.current()?.entries.orEmpty()
        "alternate" -> binding.id.length == 1 && binding.id[0] in 'a'..'z' && binding.argument in setOf("", "v2")
        "first_phrase" -> binding.id == "common"
        "phrase", "ai", "text" -> binding.id.isNotBlank() && binding.id.length <= 128
        "ai_panel" -> binding.id in setOf("choose", "recent")
        else -> false
    }

    /**
     * This variant is used by load and save. It accepts everything valid(binding) accepts and, for
     * emoji, also ids found in the catalogue loaded for this context, under the same scope and
     * hint checks. A failure while loading that catalogue counts as not valid.
     */
    private fun valid(context: Context, binding: ShortcutAction.Binding): Boolean {
        // Emoji unknown to the shared model may still be accepted by the
        // emoji catalogue for this context.
        return valid(binding) || binding.kind == "emoji" && binding.scope in ShortcutAction.scopes && (binding.hint.isEmpty() || ShortcutAction.validHint(binding.hint)) && runCatching { binding.id in EmojiCatalog.load(context).entries }.getOrDefault(false)
    }

    /**
     * Returns the defaults overlaid with every saved key that passes validation. A schema below 2
     * means symbols and emoji still come from their separate settings; a schema below 3 triggers
     * one rewrite in the current format.
     */
    @Synchronized fun load(context: Context): Map<String, List<ShortcutAction.Binding>> {
        val store = context.getSharedPreferences("pull_up_shortcuts", Context.MODE_PRIVATE)
        // A missing schema reads as 1, so a store written without the schema field is treated as
        // legacy.
        val legacy = store.getInt("schema", 1) < 2
        val legacySaved = store.getString("bindings", null)
        // These lists hold the defaults when the store is not legacy, because the index-based
        // quick_symbol and quick_emoji entries below are always mapped through them.
        val legacySymbols = if (legacy) SymbolSettings.loadLegacy(context, false, legacySaved != null) else SymbolSettings.defaults(false)
        val legacyHints = if (legacy) SymbolSettings.loadLegacy(context, true, legacySaved != null) else SymbolSettings.defaults(true)
        val legacyEmojis = if (legacy) EmojiSettings.load(context) else EmojiSettings.defaults
        val result = defaults().toMutableMap()
        if (legacy) {
            result["symbols"] = legacySymbols.mapIndexed { i, id -> ShortcutAction.Binding("symbol", id, legacyHints[i]) }
            result["emoji"] = legacyEmojis.map { ShortcutAction.Binding("emoji", it) }
        }
        // With no saved string, the adjusted defaults are returned unchanged. If parsing throws
        // anywhere, for example on malformed JSON or an array element that is not an object, all
        // saved keys are discarded and the defaults without single-character keys are used.
        val loaded = legacySaved?.let { raw ->
            runCatching {
                val root = JSONObject(raw)
                // Once a save exists, single-character keys come only from it: their defaults are
                // dropped, so a key the user removed does not return. Longer keys keep their
                // default unless the save replaces them.
                val migrated = result.filterKeys { it.length != 1 }.toMutableMap()
                root.keys().forEach { key ->
                    if (!ShortcutAction.isKey(key)) return@forEach
                    // Keys that are not recognised, or whose value is not an array, are skipped,
                    // so the entry already in migrated stays.
                    val bindings = root.optJSONArray(key) ?: return@forEach
                    val entries = ArrayList<ShortcutAction.Binding>(bindings.length())
                    for (i in 0 until bindings.length()) bindings.getJSONObject(i).let { value ->
                        // Older saves refer to quick symbols and emoji by index.
                        entries.add(ShortcutAction.Binding(value.optString("kind"), value.optString("id"), value.optString("argument"), value.optString("scope", "default"), value.optString("hint"), value.opt("show_preview") as? Boolean).let {
                            // Example: a quick_symbol binding with id "2" becomes a symbol binding
                            // with legacySymbols[2] as id and legacyHints[2] as argument. An id
                            // that is outside 0..4 or is not a number leaves the binding
                            // unchanged, and valid then rejects its kind.
                            when (it.kind) {
                                "quick_symbol" -> it.id.toIntOrNull()?.takeIf { id -> id in 0..4 }?.let { id -> ShortcutAction.Binding("symbol", legacySymbols[id], legacyHints[id]) } ?: it
                                "quick_emoji" -> it.id.toIntOrNull()?.takeIf { id -> id in 0..4 }?.let { id -> ShortcutAction.Binding("emoji", legacyEmojis[id]) } ?: it
                                else -> it
                            }
                        })
                    }
                    // Each key is taken all or nothing. If it has more bindings than its limit, or
                    // any binding fails, none of its saved entries are used and the key keeps what
                    // migrated already held.
                    if (bindings.length() > ShortcutAction.limit(key) || entries.any { !valid(context, it) || ShortcutAction.isDown(key) && !ShortcutAction.validHint(it.hint) }) return@forEach
                    migrated[key] = entries
                }
                migrated
            }.getOrDefault(result.filterKeys { it.length != 1 })
        } ?: result
        // Rewrites an older store once with schema 3. A failed save is swallowed, so the migrated
        // map is still returned and the rewrite is tried again on the next load.
        if (store.getInt("schema", 1) < 3) runCatching { save(context, loaded) }
        return loaded
    }

    /**
     * Replaces the whole saved map, so keys absent from bindings are not kept. Every check runs
     * before commit, so a rejected map or layout throws and leaves the store unchanged.
     */
    @Synchronized fun save(
        context: Context,
        bindings: Map<String, List<ShortcutAction.Binding>>,
        layouts: ShortcutAction.PreviewLayouts? = null
    ) {
        // Every key must be known and within its limit, and every binding must pass the
        // context-aware check. Under down slots the hint must also pass validHint, whereas
        // elsewhere an empty hint is allowed.
        require(bindings.isEmpty() || bindings.all { ShortcutAction.isKey(it.key) && it.value.size <= ShortcutAction.limit(it.key) && it.value.all { binding ->
            valid(context, binding) && (!ShortcutAction.isDown(it.key) || ShortcutAction.validHint(binding.hint))
        } })
        val editor = context.getSharedPreferences("pull_up_shortcuts", Context.MODE_PRIVATE).edit()
            .putString("bindings", JSONObject().apply { bindings.forEach { (key, value) -> put(key, JSONArray().apply { value.forEach { put(it.json()) } }) } }.toString())
            .putInt("schema", 3)
        if (layouts != null) {
            // Layout overrides are accepted only for up slots, which is also the only kind of key
            // previewLayouts reads back.
            require(layouts.overrides.keys.all { ShortcutAction.isKey(it) && ShortcutAction.isUp(it) })
            editor.putString("preview_default", layouts.default.value)
                .putString("preview_layouts", JSONObject().apply { layouts.overrides.forEach { (key, layout) -> put(key, layout.value) } }.toString())
        }
        // commit writes synchronously and reports failure, which is turned into an
        // IllegalStateException carrying a message shown to the user.
        if (!editor.commit()) throw IllegalStateException("按键动作未能保存，请重试")
    }

    /**
     * The default layout falls back to VERTICAL when it is missing or cannot be parsed. Overrides
     * keep only up-slot keys whose value parses, and malformed JSON yields no overrides rather
     * than an error.
     */
    @Synchronized fun previewLayouts(context: Context): ShortcutAction.PreviewLayouts {
        val store = context.getSharedPreferences("pull_up_shortcuts", Context.MODE_PRIVATE)
        val default = ShortcutAction.PreviewLayout.parse(store.getString("preview_default", null)) ?: ShortcutAction.PreviewLayout.VERTICAL
        val overrides = runCatching { JSONObject(store.getString("preview_layouts", "{}").orEmpty()).let { root ->
            buildMap {
                root.keys().forEach { key ->
                    if (ShortcutAction.isKey(key) && ShortcutAction.isUp(key)) ShortcutAction.PreviewLayout.parse(root.optString(key))?.let { put(key, it) }
                }
            }
        } }.getOrElse { emptyMap() }
        return ShortcutAction.PreviewLayouts(default, overrides)
    }

    /**
     * Calls load every time, so it sees the latest saved state and can trigger the migration
     * rewrite. The default AiSettings is also built anew on each call.
     */
    fun resolve(
        context: Context,
        state: ClipboardStore.State?,
        settings: AiSettings = AiSettings(context),
        textState: ClipboardStore.State? = null,
        english: Boolean = false
    // An en: slot belongs to the English layout, whichever layout is showing.
    ) = load(context).mapValues { (key, bindings) -> bindings.map { resolveChoice(context, it, state, settings, textState, english || "en:" in key) } }

    /**
     * The fifth Choice argument is the requirement message: it is empty when the binding can be
     * used, and otherwise it says what is missing.
     */
    fun resolveChoice(
        context: Context,
        binding: ShortcutAction.Binding,
        state: ClipboardStore.State?,
        settings: AiSettings = AiSettings(context),
        textState: ClipboardStore.State? = null,
        english: Boolean = false
    ): ShortcutAction.Choice {
        val actual = KeyActionCatalog.canonical(binding)
        // A non-canonical binding is resolved through its canonical form, so the branches below
        // see only canonical bindings.
        if (actual != binding) return resolveChoice(context, actual, state, settings, textState, english)
        return when (binding.kind) {
            "alternate" -> KeyAlternates.forKey(binding.id.single(), english).let { output -> ShortcutAction.Choice(binding, output, null, null, "", "输入字符") }
            "default" -> ShortcutAction.Choice(binding, when(binding.id){
                "symbols" -> "打开符号面板"
                "emoji" -> "打开表情面板"
                "delete" -> "退格"
                else -> ShortcutAction.edits[binding.id] ?: ShortcutAction.controls[binding.id] ?: "默认功能"
            }, null, null, "", when(binding.id){
                "delete" -> "默认功能 · 删除光标前的内容或选中文字"
                "mode" -> "默认功能 · 数字布局中返回字母键盘"
                "enter" -> "默认功能 · 按输入框执行换行、发送等操作"
                else -> "这个键原有的功能"
            })
            "panel" -> {
                // first throws NoSuchElementException when no catalogue panel has this id.
                val item = KeyActionCatalog.panels.first { it.binding.id == binding.id }
                val title = item.title
                // A library section tied to a plugin reports that plugin's requirement. A section
                // with no plugin only needs a content plugin, as checked by
                // FeaturePlugins.library.
                val required = when (binding.id) {
                    "emoji" -> pluginRequirement(context, "emoji")
                    "library" -> KeyActionCatalog.libraryPlugin(binding.argument)?.let { pluginRequirement(context, it) }
                        ?: if (FeaturePlugins.library(context)) "" else "请先安装内容插件"
                    else -> ""
                }
                val parameter = KeyActionCatalog.parameter(binding)
                ShortcutAction.Choice(binding, title, null, null, required, parameter?.let { "打开「${it.values[it.value]}」分类" } ?: "打开面板")
            }
            "symbol" -> {
                // English layouts use the English punctuation when one is set.
                val value = if (english) binding.argument.ifEmpty { binding.id } else binding.id
                // A symbol whose argument differs from its id lists both in the description. With
                // an empty argument, or one equal to the id, both layouts show the id and the
                // description is plain.
                ShortcutAction.Choice(binding, value, null, null, "", "输入符号" + if (binding.argument.isEmpty() || binding.argument == binding.id) "" else " · 中文 ${binding.id} / 英文 ${binding.argument}")
            }
            "emoji" -> ShortcutAction.Choice(binding, binding.id, null, null, pluginRequirement(context, "emoji"), "输入表情")
            "uppercase" -> ShortcutAction.Choice(binding, "输入 ${binding.id.uppercase()}", null, null, "", "大写字母")
            "first_phrase" -> {
                val phrase = state?.let { QuickPhrase.from(it) }?.firstOrNull()
                // The checks run in order: an inactive plugin is reported before missing state,
                // and missing state before an empty phrase list.
                val required = when {
                    !FeaturePlugins.active(context, "common") -> pluginRequirement(context, "common")
                    state == null -> "暂时无法读取内容"
                    phrase == null -> "请先添加常用内容"
                    else -> ""
                }
                ShortcutAction.Choice(binding, phrase?.label ?: "第一条常用内容", phrase, null, required, "输入内容 · 第一条常用内容")
            }
            "phrase", "text" -> {
                // "text" bindings read textState and skip the common plugin check, while "phrase"
                // bindings read state. Only a pinned entry with the same id matches, so unpinning
                // an entry makes the binding unavailable.
                val quickTextContent = binding.kind == "text"
                val source = if (quickTextContent) textState else state
                val item = source?.entries?.firstOrNull { it.id == binding.id && it.pinned }
                // A blank title falls back to a 24-length prefix of the visible text. Without a
                // matching entry, the title tells an unreadable source apart from a removed entry.
                val title = item?.title?.ifBlank { HintText.prefix(HintText.visible(item.text), 24) } ?: if(source==null) "内容暂不可用" else "内容已移除"
                val required = when {
                    !quickTextContent && !FeaturePlugins.active(context, "common") -> pluginRequirement(context, "common")
                    source == null -> "暂时无法读取内容"
                    item == null -> "这条内容暂不可用"
                    else -> ""
                }
                ShortcutAction.Choice(binding, title, item?.let { QuickPhrase(it.id, it.title, it.text) }, null, required, if (quickTextContent) "输入内容 · 直接填写" else "输入内容 · 引用常用内容")
            }
            "ai", "ai_panel" -> {
                // An "ai" binding looks up its command by id, "recent" takes the last used
                // command, and "choose" has no command and opens the panel.
                val command = if (binding.kind == "ai") settings.command(binding.id) else if (binding.id == "recent") settings.recentCommand() else null
                val required = when {
                    !FeaturePlugins.active(context, "ai") -> pluginRequirement(context, "ai")
                    binding.kind == "ai" && command == null -> "这条 AI 指令已移除"
                    binding.id == "recent" && command == null -> "还没有使用过 AI 指令"
                    else -> ""
                }
                // The description is the scope's label. getValue throws for a scope that is not in
                // ShortcutAction.scopes, which valid never admits.
                ShortcutAction.Choice(binding, command?.name ?: if (binding.kind == "ai") "指令已移除" else if (binding.id == "recent") "最近使用的 AI 指令" else "打开 AI 指令面板", null, command, required, ShortcutAction.scopes.getValue(binding.scope))
            }
            else -> if (KeyActionCatalog.scoped(binding)) {
                ShortcutAction.Choice(binding, "${KeyActionCatalog.scopedEdits.getValue(binding.id)} · ${KeyActionCatalog.scopeLabel(binding.scope)}", null, null, "", ShortcutAction.scopes.getValue(binding.scope))
            } else {
                val parameter = KeyActionCatalog.parameter(binding)
                // An id not found in edits or controls gets a fallback title. The description
                // prefers the parameter's value and, when that is absent or empty, uses a label
                // chosen by KeyActionCatalog.category.
                ShortcutAction.Choice(binding, ShortcutAction.edits[binding.id] ?: ShortcutAction.controls[binding.id] ?: "动作不可用", null, null, "", (parameter?.let { it.values[it.value] } ?: "").ifEmpty { KeyActionCatalog.category(binding).let { if (it == "control") "键盘功能" else if (it == "input") "输入内容" else "编辑操作" } })
            }
        }
    }
}
