package st.clest.ime

import android.app.Activity
import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ScrollView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

/**
 * 定制按键: edits the bindings that PullUpShortcuts stores. A key is chosen on the picker keyboard
 * and a gesture (up, down, tap) names its slot; the slot's actions are cards that can be reordered,
 * given parameters and removed, and new ones come from KeyActionCatalog in the picker pane. Each
 * change is saved at once, so the keyboard and the trial box use it; a change that the store
 * refuses is reported and left out. The extra "key" names the slot to open ("a", "down:h",
 * "symbols", ...).
 */
class ShortcutsActivity : Activity() {
    private var physical = "a"
    private var keyboard = "chinese"
    private var gesture = "up"
    /** main, picker (the action pane) or trial. */
    private var mode = "main"
    internal var pickerCategory = ""
    internal var pickerQuery = ""
    internal var subCategory = 0
    /** Card whose inline parameters are open, as "slot#index". */
    internal var expanded = ""
    private var bindings: Map<String, List<ShortcutAction.Binding>> = emptyMap()
    internal var layouts = ShortcutAction.PreviewLayouts()
        private set
    internal var paneScroll: ScrollView? = null
    internal var scrollGeneration = 0
    internal var restoringScroll = false
    private var renderedKey = ""
    private val positions = mutableMapOf<String, Int>()
    private val emoji by lazy { runCatching { EmojiCatalog.load(this) }.getOrNull() }

    /** The slot being edited, e.g. "a", "en:a", "down:h", "tap:space", "num:1". */
    val key: String
        get() = ShortcutAction.slot(physical, gesture == "tap", keyboard == "english", gesture == "down")

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        open(saved?.getString("key") ?: intent.getStringExtra("key") ?: "a")
        mode = saved?.getString("mode") ?: mode
        pickerCategory = saved?.getString("category") ?: pickerCategory
        bindings = PullUpShortcuts.load(this)
        layouts = PullUpShortcuts.previewLayouts(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        render()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("key", key)
        out.putString("mode", mode)
        out.putString("category", pickerCategory)
        super.onSaveInstanceState(out)
    }

    /** Unknown keys open the default "a". */
    private fun open(value: String) {
        val slot = value.takeIf(ShortcutAction::isKey) ?: "a"
        physical = ShortcutAction.physicalKey(slot)
        gesture = when {
            ShortcutAction.isDown(slot) -> "down"
            slot.startsWith("tap:") -> "tap"
            else -> "up"
        }
        keyboard = when {
            slot.removePrefix("down:").startsWith("en:") -> "english"
            physical in ShortcutAction.numberKeys -> "numbers"
            else -> "chinese"
        }
    }

    internal fun dp(value: Int): Int = AppUi.dp(this, value)

    internal fun items(): List<ShortcutAction.Binding> = bindings[key].orEmpty()

    @Deprecated("Android callback")
    override fun onBackPressed() = back()

    /** Trial and picker return to the editor; a picker category returns to the picker's root. */
    internal fun back() {
        when {
            mode == "picker" && pickerCategory.isNotEmpty() -> pickerCategory = ""
            mode != "main" -> mode = "main"
            else -> return finish()
        }
        render()
    }

    internal fun selectKey(key: String) {
        physical = key
        // Only function keys have a tap slot.
        if (gesture == "tap" && key !in ShortcutAction.functionKeys) gesture = "up"
        expanded = ""
        render()
    }

    /** Sets the preview layout of the current up slot (id is a PreviewLayout value). */
    internal fun changeLayout(id: String) {
        val layout = ShortcutAction.PreviewLayout.parse(id) ?: return
        if (!ShortcutAction.isUp(key)) return
        if (commit(bindings, layouts.copy(overrides = layouts.overrides + (key to layout)))) render()
    }

    private fun changeDefaultLayout(id: String) {
        val layout = ShortcutAction.PreviewLayout.parse(id) ?: return
        if (commit(bindings, layouts.copy(default = layout))) render()
    }

    /** Puts the slot's default actions back and drops its own preview layout. */
    internal fun resetActions() {
        val defaults = PullUpShortcuts.defaults()[key]
        val next = bindings.toMutableMap().apply { if (defaults == null) remove(key) else put(key, defaults) }
        expanded = ""
        if (commit(next, layouts.copy(overrides = layouts.overrides - key))) {
            toast("已恢复默认动作")
            render()
        }
    }

    internal fun openTrial() {
        mode = "trial"
        render()
    }

    /**
     * Moves the card at from to to. items is the list the cards were drawn from: once the slot
     * changed it no longer matches and the move is refused.
     */
    internal fun move(from: Int, to: Int, items: List<ShortcutAction.Binding>): Boolean {
        if (items != items() || from !in items.indices || to !in items.indices) return false
        if (from == to) return true
        val next = items.toMutableList().apply { add(to, removeAt(from)) }
        if (!update(next)) return false
        expanded = ""
        render()
        window.decorView.announceForAccessibility("已移到第 ${to + 1} 项")
        return true
    }

    internal fun add(binding: ShortcutAction.Binding) {
        // Down slots show a one-glyph hint; it starts as the action's first glyph.
        val hint = if (!ShortcutAction.isDown(key)) binding.hint else binding.hint.ifEmpty {
            ShortcutAction.firstGlyph(choice(binding).label).takeIf(ShortcutAction::validHint) ?: "•"
        }
        if (!update(items() + binding.copy(hint = hint))) return
        mode = "main"
        pickerCategory = ""
        pickerQuery = ""
        render()
    }

    private fun remove(index: Int) {
        expanded = ""
        if (update(items().filterIndexed { i, _ -> i != index })) render()
    }

    internal fun setParameter(index: Int, value: String) {
        val binding = items().getOrNull(index) ?: return
        if (update(items().toMutableList().apply { set(index, KeyActionCatalog.withParameter(binding, value)) })) render()
    }

    private fun setHint(index: Int, value: String) {
        val binding = items().getOrNull(index) ?: return
        if (binding.hint == value) return
        if (!update(items().toMutableList().apply { set(index, binding.copy(hint = value)) })) render()
    }

    private fun update(items: List<ShortcutAction.Binding>) = commit(bindings + (key to items), layouts)

    /** Saves the whole map; a refusal is reported with its message and nothing changes. */
    private fun commit(next: Map<String, List<ShortcutAction.Binding>>, nextLayouts: ShortcutAction.PreviewLayouts): Boolean =
        runCatching { PullUpShortcuts.save(this, next, nextLayouts) }
            .onSuccess { bindings = next; layouts = nextLayouts }
            .onFailure { toast(if (it is IllegalArgumentException) "这个按键不能保存这些动作：下滑需要一个字符作提示，上滑最多 ${ShortcutAction.MAX_ITEMS} 项" else it.message ?: "按键动作未能保存") }
            .isSuccess

    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_LONG).show()

    private val phrases by lazy { runCatching { ClipboardStore(this).state() }.getOrNull() }

    internal fun choice(binding: ShortcutAction.Binding) =
        PullUpShortcuts.resolveChoice(this, binding, phrases, english = keyboard == "english")

    private fun render() {
        if (isFinishing || isDestroyed) return
        if (!restoringScroll) paneScroll?.let { positions[renderedKey] = it.scrollY }
        val box = when (mode) {
            "picker" -> pane()
            "trial" -> trialBox()
            else -> editor()
        }
        renderedKey = "$mode/$pickerCategory"
        val scroll = box.parent as ScrollView
        paneScroll = scroll
        scrollGeneration++
        restoringScroll = true
        scroll.viewTreeObserver.addOnPreDrawListener(RestoreScrollPreDrawListener(scroll, this, scrollGeneration, positions[renderedKey] ?: 0))
    }

    private fun editor(): LinearLayout {
        val box = AppUi.screen(this, "定制按键", RenderBackCallback(this), action = "试一试" to RenderTrialCallback(this))
        AppUi.segmented(box, listOf("chinese" to "中文", "english" to "英文", "numbers" to "数字"), keyboard) { layout ->
            keyboard = layout
            if ((layout == "numbers") != (physical in ShortcutAction.numberKeys) && physical !in ShortcutAction.functionKeys) {
                physical = if (layout == "numbers") "1" else "a"
            }
            expanded = ""
            render()
        }
        box.addView(KeyConfigurationKeyboard(this, keyboard, physical, RenderSelectKeyCallback(this)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        AppUi.section(box, "「${ShortcutAction.keyLabel(physical)}」键的手势")
        AppUi.segmented(box, listOf("up" to "上滑", "down" to "下滑") + if (physical in ShortcutAction.functionKeys) listOf("tap" to "轻点") else emptyList(), gesture) {
            gesture = it
            expanded = ""
            render()
        }
        val items = items()
        val limit = ShortcutAction.limit(key)
        AppUi.section(box, "${ShortcutAction.gestureLabel(key)}动作", "${items.size}/$limit")
        if (ShortcutAction.isUp(key) && items.isNotEmpty()) preview(box, items, layouts.forKey(key))
        if (items.isEmpty()) AppUi.label(box, "还没有动作，这个手势保持键盘原有的功能。", 14f, true)
        val list = AppUi.column(this)
        box.addView(list, LinearLayout.LayoutParams(-1, -2))
        items.forEachIndexed { index, binding -> card(list, index, binding, items) }
        list.setOnDragListener { _, event ->
            // Each card carries its index as local state; the drop lands on the card under it.
            if (event.action == DragEvent.ACTION_DROP) {
                val from = event.localState as? Int ?: return@setOnDragListener false
                val target = (0 until list.childCount).firstOrNull { event.y < list.getChildAt(it).bottom } ?: (list.childCount - 1)
                move(from, target, items)
            } else true
        }
        if (items.size < limit) AppUi.button(box, "添加动作", true) {
            mode = "picker"
            render()
        }
        if (ShortcutAction.isUp(key) && items.size > 1) {
            AppUi.section(box, "此键的提示方向")
            AppUi.segmented(box, ShortcutAction.PreviewLayout.entries.map { it.value to it.label }, layouts.forKey(key).value, RenderChangeLayoutCallback(this))
        }
        AppUi.button(box, "恢复默认动作", onClick = RenderResetCallback(this))
        defaultLayout(box)
        return box
    }

    private fun card(list: LinearLayout, index: Int, binding: ShortcutAction.Binding, items: List<ShortcutAction.Binding>) {
        val choice = choice(binding)
        val card = AppUi.card(list, 12, focusable = true)
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        card.addView(row, LinearLayout.LayoutParams(-1, -2))
        val handle = Button(this).apply {
            UiStyle.iconButton(this, "menu")
            contentDescription = "拖动排序"
        }
        row.addView(handle, LinearLayout.LayoutParams(dp(40), dp(40)))
        row.addView(AppUi.column(this).apply {
            val tier = if (ShortcutAction.isUp(key)) "第 ${index + 1} 档 · " else ""
            addView(AppUi.text(this@ShortcutsActivity, tier + (KeyActionCatalog.title(binding) ?: choice.label), 15.5f))
            // A parameter shows its value on its own button below.
            val detail = choice.unavailable.ifEmpty { if (KeyActionCatalog.parameter(binding) == null) choice.detail else "" }
            if (detail.isNotBlank()) addView(AppUi.text(this@ShortcutsActivity, detail, 13f, true).apply {
                if (choice.unavailable.isNotEmpty()) setTextColor(AppUi.colors(context).danger)
            })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        row.addView(Button(this).apply {
            text = "移除"
            AppUi.styleButton(this, quiet = true)
            contentDescription = "移除第 ${index + 1} 项"
            UiStyle.onClick(this) { remove(index) }
        })
        card.contentDescription = "第 ${index + 1} 项，${choice.label}"
        card.accessibilityDelegate = ActionCardAccessibilityDelegate(index, items, this)
        handle.setOnLongClickListener {
            card.startDragAndDrop(ClipData.newPlainText("", ""), ActionCardDragShadow(card, handle), index, 0)
        }
        if (ShortcutAction.isDown(key)) {
            card.addView(EditText(this).apply {
                hint = "提示字"
                contentDescription = "下滑提示字"
                setText(binding.hint)
                isSingleLine = true
                imeOptions = EditorInfo.IME_ACTION_DONE
                AppUi.field(this)
                setOnEditorActionListener { view, _, _ -> setHint(index, view.text.toString().trim()); false }
                setOnFocusChangeListener { view, focused -> if (!focused) setHint(index, (view as EditText).text.toString().trim()) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }
        val parameter = KeyActionCatalog.parameter(binding) ?: return
        val cardKey = "$key#$index"
        val host = AppUi.column(this)
        card.addView(host, LinearLayout.LayoutParams(-1, -2))
        val content = AppUi.column(this).apply { visibility = View.GONE }
        Button(this).apply {
            text = "${parameter.title}：${parameter.values[parameter.value].orEmpty()}"
            AppUi.styleButton(this, small = true)
            UiStyle.onClick(this) {
                val open = expanded != cardKey
                expanded = if (open) cardKey else ""
                val listener = InlineParametersExpandListener(host, open, this@ShortcutsActivity, cardKey, content)
                // A host not laid out yet gets no transition (TransitionManager skips it), so it opens at once.
                if (UiStyle.motionEnabled() && host.isLaidOut) {
                    TransitionManager.beginDelayedTransition(host, AutoTransition().setDuration(160).addListener(listener))
                    content.visibility = if (open) View.VISIBLE else View.GONE
                } else revealInlineParameterOptions(host, open, this@ShortcutsActivity, cardKey, content)
            }
            host.addView(this)
        }
        host.addView(content, LinearLayout.LayoutParams(-1, -2))
        if (expanded == cardKey) revealInlineParameterOptions(host, true, this, cardKey, content)
    }

    /** Options of the card named by cardKey ("slot#index"), into content. */
    internal fun parameterOptions(content: LinearLayout, cardKey: String) {
        val index = cardKey.substringAfterLast('#').toIntOrNull() ?: return
        if (cardKey.substringBeforeLast('#') != key) return
        val parameter = items().getOrNull(index)?.let(KeyActionCatalog::parameter) ?: return
        val options = parameter.values.toList()
        if (options.size <= 4) {
            AppUi.segmented(content, options, parameter.value) { setParameter(index, it) }
        } else {
            val group = AppUi.group(content)
            options.forEach { (value, label) ->
                AppUi.row(group, label, status = if (value == parameter.value) "已选择" else "") {
                    if (value != parameter.value) setParameter(index, value)
                }
            }
        }
        if (parameter.note.isNotBlank()) AppUi.label(content, parameter.note, 13f, true)
    }

    /** Default direction of the hints of up slots that have no own layout. */
    private fun defaultLayout(box: LinearLayout) {
        AppUi.section(box, "默认提示方向")
        AppUi.segmented(box, ShortcutAction.PreviewLayout.entries.map { it.value to it.label }, layouts.default.value) { changeDefaultLayout(it) }
        val sample = listOf(ShortcutAction.Binding("edit", "copy"), ShortcutAction.Binding("edit", "paste"), ShortcutAction.Binding("edit", "undo"))
            .map { ShortcutHintItem.from(choice(it)) }
        val preview = OperationPreview(this, emoji ?: return)
        box.addView(preview, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8); gravity = Gravity.CENTER_HORIZONTAL })
        // Shown after the first layout, so the preview measures itself with the screen's width.
        preview.post(DefaultLayoutShowPreview(preview, sample, this))
    }

    private fun preview(box: LinearLayout, items: List<ShortcutAction.Binding>, layout: ShortcutAction.PreviewLayout) {
        val preview = OperationPreview(this, emoji ?: return)
        box.addView(preview, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        preview.show(hint(items.map { ShortcutHintItem.from(choice(it)) }, layout))
    }

    internal fun hint(items: List<ShortcutHintItem>, layout: ShortcutAction.PreviewLayout) = OperationHint(
        if (layout == ShortcutAction.PreviewLayout.VERTICAL) "phrase" else "shortcut",
        "",
        // Vertical rows have room for the detail, such as the scope of a copy.
        choices = items.map { if (layout == ShortcutAction.PreviewLayout.VERTICAL && it.detail.isNotBlank()) "${it.title} · ${it.detail}" else it.title },
        selected = 0,
        description = items.joinToString("，") { it.title },
    )

    private fun pane(): LinearLayout {
        val title = categories.firstOrNull { it.first == pickerCategory }?.second ?: "添加动作"
        val box = AppUi.screen(this, title, PaneBackCallback(this))
        val group = AppUi.group(box)
        val list = AppUi.column(this)
        box.addView(EditText(this).apply {
            hint = "搜索动作"
            contentDescription = "搜索动作"
            isSingleLine = true
            AppUi.field(this)
            setText(pickerQuery)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    pickerQuery = s?.toString().orEmpty()
                    PickerRootPopulate(group, this@ShortcutsActivity)()
                    PickerPopulate(list, this@ShortcutsActivity)()
                }
            })
        }, 0, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        box.addView(list, LinearLayout.LayoutParams(-1, -2))
        PickerRootPopulate(group, this)()
        PickerPopulate(list, this)()
        return box
    }

    internal val categories = listOf(
        "edit" to "编辑操作", "control" to "键盘功能", "panel" to "面板", "symbol" to "符号",
        "emoji" to "表情", "input" to "输入内容", "ai" to "AI 指令",
    )

    internal fun openCategory(id: String) {
        pickerCategory = id
        subCategory = 0
        render()
    }

    /** Names of the sub-categories of the symbol and emoji categories. */
    internal fun subCategories(): List<String> = when (pickerCategory) {
        "symbol" -> SymbolCatalog.categories.map { it.title }
        "emoji" -> emoji?.categories?.map { it.title } ?: listOf("常用")
        else -> emptyList()
    }

    /** Catalog entries of a category; symbol and emoji give the chosen sub-category. */
    internal fun entries(category: String): List<KeyActionCatalog.Entry> = when (category) {
        "edit" -> KeyActionCatalog.edits
        "control" -> KeyActionCatalog.controls
        "panel" -> KeyActionCatalog.panels
        "symbol" -> SymbolCatalog.categories.getOrNull(subCategory)?.entries.orEmpty()
            .map { KeyActionCatalog.Entry(it, ShortcutAction.Binding("symbol", it)) }
        "emoji" -> (emoji?.categories?.getOrNull(subCategory)?.entries ?: EmojiSettings.defaults)
            .map { KeyActionCatalog.Entry(it, ShortcutAction.Binding("emoji", it)) }
        "input" -> buildList {
            add(KeyActionCatalog.Entry("第一条常用内容", ShortcutAction.Binding("first_phrase", "common"), "常用内容里置顶的第一条"))
            phrases?.let { QuickPhrase.from(it) }?.forEach {
                add(KeyActionCatalog.Entry(it.label, ShortcutAction.Binding("phrase", it.id), "常用内容"))
            }
            if (physical.length == 1 && physical[0] in 'a'..'z') {
                add(KeyActionCatalog.Entry("输入 ${physical.uppercase()}", ShortcutAction.Binding("uppercase", physical), "大写字母"))
                add(KeyActionCatalog.Entry("候选符号", ShortcutAction.Binding("alternate", physical, "v2"), "这个键的候选符号"))
            }
        }
        "ai" -> buildList {
            add(KeyActionCatalog.Entry("打开 AI 指令面板", ShortcutAction.Binding("ai_panel", "choose")))
            add(KeyActionCatalog.Entry("最近使用的 AI 指令", ShortcutAction.Binding("ai_panel", "recent")))
            val prompts = runCatching { AiSettings(this@ShortcutsActivity).prompts() }.getOrNull()
            for (i in 0 until (prompts?.length() ?: 0)) prompts?.optJSONObject(i)?.let {
                if (it.optString("id").isNotBlank()) add(KeyActionCatalog.Entry(it.optString("name"), ShortcutAction.Binding("ai", it.optString("id"))))
            }
        }
        else -> emptyList()
    }

    /** Opens the sub-category list under button; a choice refills the picker list. */
    internal fun chooseSubCategory(button: Button, list: LinearLayout) {
        val values = subCategories()
        val current = { subCategory }
        ListPopupWindow(this).apply {
            anchorView = button
            setAdapter(CategoryItemAdapter(values, this@ShortcutsActivity, current, AppUi.colors(this@ShortcutsActivity)))
            isModal = true
            setOnItemClickListener { _, _, position, _ ->
                subCategory = position
                CategorySelectorRefresh(button, values, current, "分类")()
                PickerPopulate(list, this@ShortcutsActivity)()
                dismiss()
            }
            show()
        }
    }

    private fun trialBox(): LinearLayout {
        val box = AppUi.screen(this, "试一试", TrialBoxBackCallback(this))
        val items = items()
        AppUi.label(box, "在下面用 cle.st 键盘${ShortcutAction.gestureLabel(key)}「${ShortcutAction.keyLabel(key)}」键，试试已保存的动作。", 15f)
        if (items.isEmpty()) AppUi.label(box, "这个手势没有动作，保持键盘原有的功能。", 14f, true)
        else preview(box, items, layouts.forKey(key))
        items.forEachIndexed { index, binding ->
            val choice = choice(binding)
            AppUi.label(box, (if (ShortcutAction.isUp(key)) "第 ${index + 1} 档 · " else "") + choice.label +
                choice.unavailable.ifEmpty { choice.detail }.let { if (it.isBlank()) "" else " · $it" }, 14f, true)
        }
        box.addView(EditText(this).apply {
            hint = "在这里试打"
            contentDescription = "试打输入框"
            minLines = 4
            gravity = Gravity.TOP or Gravity.START
            AppUi.field(this)
            requestFocus()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        return box
    }
}

/** Redraws a preview with sample hints in the default layout. */
internal fun showDefaultLayoutPreview(preview: OperationPreview, items: List<ShortcutHintItem>, activity: ShortcutsActivity) {
    if (preview.isAttachedToWindow) preview.show(activity.hint(items, activity.layouts.default))
}

/**
 * Fills content with the options of an opened card; a card closed, or a different card opened,
 * since the transition began leaves it empty.
 */
internal fun revealInlineParameterOptions(host: LinearLayout, open: Boolean, activity: ShortcutsActivity, key: String, content: LinearLayout) {
    content.removeAllViews()
    content.visibility = if (open) View.VISIBLE else View.GONE
    if (open && activity.expanded == key) activity.parameterOptions(content, key)
    host.requestLayout()
}

/** The picker's root: one row for each catalog category, hidden while searching. */
internal fun populatePickerRoot(group: LinearLayout, activity: ShortcutsActivity) {
    group.removeAllViews()
    group.visibility = if (activity.pickerCategory.isEmpty() && activity.pickerQuery.isBlank()) View.VISIBLE else View.GONE
    if (group.visibility != View.VISIBLE) return
    activity.categories.forEach { (id, title) ->
        val entries = activity.entries(id)
        AppUi.row(group, title, entries.take(4).joinToString("、") { it.title }, entries.firstOrNull()?.binding?.let(KeyActionCatalog::icon)) {
            activity.openCategory(id)
        }
    }
}

/**
 * The picker's entries: those of the open category, or of every category while searching from
 * the root. A tap adds the entry to the slot.
 */
internal fun populatePicker(list: LinearLayout, activity: ShortcutsActivity) {
    list.removeAllViews()
    val category = activity.pickerCategory
    val query = activity.pickerQuery
    if (category.isEmpty() && query.isBlank()) return
    val values = activity.subCategories()
    if (values.isNotEmpty()) {
        val current = { activity.subCategory }
        Button(activity).apply {
            AppUi.styleButton(this, small = true)
            refreshCategorySelector(this, values, current, "分类")
            UiStyle.onClick(this) { activity.chooseSubCategory(this, list) }
            list.addView(this)
        }
    }
    val entries = (if (category.isEmpty()) activity.categories.flatMap { activity.entries(it.first) } else activity.entries(category))
        .filter { KeyActionCatalog.matches(it.binding, it.title, it.detail, query) }
    if (entries.isEmpty()) AppUi.label(list, "没有找到动作", 14f, true)
    val group = AppUi.group(list)
    entries.forEach { entry ->
        val choice = activity.choice(entry.binding)
        AppUi.row(group, entry.title, choice.unavailable.ifEmpty { entry.detail }, KeyActionCatalog.icon(entry.binding)) {
            activity.add(entry.binding)
        }
    }
}

/** Shows the chosen sub-category on the selector button. */
internal fun refreshCategorySelector(category: Button, values: List<String>, current: () -> Int, title: String) {
    val value = values.getOrNull(current()).orEmpty()
    category.text = "$title：$value ▾"
    category.contentDescription = "$title：$value，点按更改"
}
