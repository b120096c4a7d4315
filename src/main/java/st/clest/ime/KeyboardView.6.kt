package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class KeyboardView(context: Context) : View(context) {
    private lateinit var keyLayout: KeyLayout
    private lateinit var paint: Paint
    private lateinit var motion: KeyboardMotion
    private lateinit var targets: MutableList<Target>
    private var english = false
    private lateinit var panel: String
    private var emojiEnabled = false
    private lateinit var recentEmoji: List<String>
    private lateinit var emojiCategory: String
    private lateinit var recentSymbols: List<String>
    private lateinit var symbolCategory: String
    private var previousCategory: String? = null
    private lateinit var scrollViewport: RectF
    private var updateAvailable = false
    private lateinit var disabledTools: Set<String>
    private var origin: Target? = null

    /**
     * The letters label depends on the language; the numbers layout always shows "123".
     */
    private fun modeLabel(): String = when (keyLayout) { KeyLayout.NUMBERS -> "123"; KeyLayout.LETTERS -> if (english) "EN" else "中" }
    private fun modeHint(): String {
        // Only the numbers layout puts a hint on the mode key, and it names the letter language.
        if (keyLayout == KeyLayout.LETTERS) return ""
        return if (english) "EN↩" else "中↩"
    }

    private fun drawLetters(c: Canvas, w: Float) {
        // The top row has ten keys, so one unit is a tenth of the width. The second row is
        // indented half a unit and the third a full unit. With w = 1000, unit = 100, the second
        // row spans 50..950 and "zxcvbnm" ends at 800.
        val unit = w / 10f
        val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        rows.forEachIndexed { row, letters ->
            val left = when (row) { 0 -> 0f; 1 -> unit * 0.5f; else -> unit }
            letters.forEachIndexed { i, letter ->
                val top = d(selectionExtra + 86f + row * 57f)
                add(
                    c,
                    "letter",
                    letter.toString(),
                    left + i * unit,
                    top,
                    left + (i + 1) * unit,
                    top + d(55f),
                    letter.toString(),
                    KeyAlternates.forKey(letter, english),
                    true
                )
            }
        }
        // Delete fills the rest of the third row, from unit * 8 (just after "m") to the right
        // edge. Its top, selectionExtra + 200, equals row 2's top of 86 + 2 * 57.
        add(c, "delete", "⌫", unit * 8f, d(selectionExtra + 200f), w, d(selectionExtra + 255f), key = true)
    }

    private fun drawNumbers(c: Canvas, w: Float) {
        val rows = listOf(
            listOf("1", "2", "3", "⌫"),
            listOf("4", "5", "6", "符号"),
            listOf("7", "8", "9", "空格"),
            listOf(modeLabel(), "0", ".", effectiveEnterLabel)
        )
        // The four rows abut and span 4 * 61.75 = 247 units below keyTop.
        val rowHeight = 61.75f
        rows.forEachIndexed { row, labels ->
            labels.forEachIndexed { column, label ->
                val name = when {
                    row == 3 && column == 0 -> "mode"
                    row == 0 && column == 3 -> "delete"
                    row == 1 && column == 3 -> "symbols"
                    row == 2 && column == 3 -> "space"
                    row == 3 && column == 3 -> "enter"
                    else -> "literal"
                }
                add(
                    c,
                    name,
                    label,
                    column * w / 4f,
                    d(keyTop + row * rowHeight),
                    (column + 1) * w / 4f,
                    d(keyTop + (row + 1) * rowHeight),
                    if (name == "literal") label else null,
                    if (name == "mode") modeHint() else "",
                    true
                )
            }
        }
    }

    private fun drawFullMenu(c: Canvas) {
        val w = width.toFloat()
        val inset = UiStyle.dp(context, 16)
        val backWidth = inset + UiStyle.dp(context, 44)
        val headerHeight = UiStyle.dp(context, 52)
        toolbarAction(c, "return_keys", "返回键盘", RectF(inset, 0f, backWidth, headerHeight), "back", 20f)
        PanelLayout.drawHeading(context, c, paint, "菜单")
        targets.add(
            identify(
                Target(
                    "panel_title",
                    "菜单",
                    RectF(backWidth, 0f, w - inset, headerHeight)
                )
            )
        )
        // The header is drawn before this point so the content motion doesn't move it. The save
        // count must be restored at the end.
        val reveal = beginContentMotion(c, headerHeight)

        text(c, "文字编辑", d(20f), d(69f), 11f, palette.muted)
        val editing = RectF(d(12f), d(80f), w - d(12f), d(238f))
        paint.color = palette.surface
        c.drawRoundRect(editing, d(18f), d(18f), paint)
        val editingTools = listOf(
            "paste" to "粘贴",
            "copy_selection" to "复制",
            "cut_selection" to "剪切",
            "select_all" to "全选"
        )
        val toolColumnWidth = editing.width() / 4f
        editingTools.forEachIndexed { index, (name, label) ->
            drawTool(
                c,
                name,
                label,
                RectF(editing.left + index * toolColumnWidth, editing.top, editing.left + (index + 1) * toolColumnWidth, d(150f)),
                vertical = true
            )
        }
        paint.color = palette.line
        c.drawRect(editing.left + d(16f), d(150f), editing.right - d(16f), d(150.5f), paint)
        val secondaryTools = listOf(
            "undo" to "撤销",
            "redo" to "重做",
            "cursor_left" to "光标左移",
            "cursor_right" to "光标右移"
        )
        secondaryTools.forEachIndexed { index, (name, label) ->
            val left = editing.left + (index % 2) * editing.width() / 2f
            val top = d(150f + (index / 2) * 44f)
            drawTool(c, name, label, RectF(left, top, left + editing.width() / 2f, top + d(44f)), vertical = false)
        }

        text(c, "键盘", d(20f), d(260f), 11f, palette.muted)
        val keyboard = RectF(d(12f), d(270f), w - d(12f), height - d(8f))
        paint.color = palette.surface
        c.drawRoundRect(keyboard, d(16f), d(16f), paint)
        paint.color = palette.line
        c.drawRect(w / 2f, keyboard.top + d(14f), w / 2f + d(0.5f), keyboard.bottom - d(14f), paint)
        val keyboardTools = listOf(
            "settings" to "设置",
            "switch" to "切换输入法"
        )
        keyboardTools.forEachIndexed { index, (name, label) ->
            drawTool(
                c,
                name,
                label,
                RectF(keyboard.left + index * keyboard.width() / 2f, keyboard.top, keyboard.left + (index + 1) * keyboard.width() / 2f, keyboard.bottom),
                vertical = false
            )
        }
        // The dot sits just left of the centre divider, at the right end of the settings half.
        if (updateAvailable) {
            paint.color = palette.accent
            c.drawCircle(keyboard.left + keyboard.width() / 2f - d(16f), keyboard.centerY(), d(3f), paint)
        }
        c.restoreToCount(reveal)
    }

    private fun drawTool(c: Canvas, name: String, label: String, box: RectF, vertical: Boolean) {
        val target = identify(
            Target(
                name,
                label,
                box,
                hint = when {
                    // When a tool is disabled, that hint wins over the update notice.
                    name in disabledTools -> "当前不可用"
                    name == "settings" && updateAvailable -> "有新版本可用"
                    else -> ""
                }
            )
        )
        targets.add(target)
        val enabled = enabled(target)
        val pressed = origin?.virtualId == target.virtualId
        val amount = when {
            pressed -> motion.pressAmount(target.virtualId)
            motion.releasedId == target.virtualId -> motion.release
            else -> 0f
        }
        // Disabled tools never show a press or release highlight.
        if (enabled && amount > 0f) {
            paint.color = blend(palette.surface, palette.highlight, amount)
            val highlight = RectF(box).apply { inset(d(3f), d(3f)) }
            c.drawRoundRect(highlight, d(12f), d(12f), paint)
        }
        val tone = if (enabled) ink else blend(palette.surface, palette.muted, 0.42f)
        if (vertical) {
            UiStyle.icon(c, name, box.centerX(), box.top + d(25f), d(21f), tone)
            text(c, label, box.centerX(), box.top + d(55f), 13f, tone, true)
        } else {
            val width = measureLabel(label, 13f)
            // The 28-unit icon slot and the label are centred together as one group.
            val start = box.centerX() - (d(28f) + width) / 2f
            UiStyle.icon(c, name, start + d(9.5f), box.centerY(), d(19f), tone)
            text(c, label, start + d(28f), box.centerY() + d(4.5f), 13f, tone)
        }
    }

    fun openEmoji(recents: List<String>) {
        if (!emojiEnabled) return
        recentEmoji = recents
        // Open on "smileys" rather than an empty recent page.
        emojiCategory = if (recents.isEmpty()) "smileys" else "recent"
        resetScroll()
    }

    fun openSymbols(recents: List<String>) {
        recentSymbols = recents
        // Recents come first; otherwise the page matches the current letter language.
        symbolCategory = when {
            recents.isNotEmpty() -> "recent"
            english -> "english"
            else -> "chinese"
        }
        resetScroll()
    }

    fun selectCharacterCategory(id: String) {
        if (!characterPanel) return
        val valid = if (panel == "symbols") SymbolCatalog.categories.any { it.id == id } else emojiCatalog.categories.any { it.id == id }
        // "recent" is accepted even though no catalog lists it. Any other id must exist in the
        // open panel's catalog.
        if (!characterPanel || id != "recent" && !valid) return
        cancelGesture()
        // Reselecting the current tab resets the scroll without a slide, and previousCategory
        // keeps its value.
        if (activeCategory != id) {
            previousCategory = activeCategory
            motion.page()
        }
        if (panel == "symbols") symbolCategory = id else emojiCategory = id
        resetScroll()
        invalidate()
    }

    private fun drawCharacterPanel(c: Canvas) {
        val w = width.toFloat()
        val symbols = panel == "symbols"
        // These locals shadow the fields, so `this.` reads the stored category ids.
        val symbolCategory = SymbolCatalog.categories.firstOrNull { it.id == this.symbolCategory }
        val emojiCategory = if (symbols) null else emojiCatalog.categories.firstOrNull { it.id == this.emojiCategory }
        // The title is null for "recent" or an unknown id, which shows "最近使用".
        val selectedTitle = if (symbols) symbolCategory?.title else emojiCategory?.title
        // "recent" is always tab 0 in both panels.
        val categories = listOf("recent" to "最近") + if (symbols) {
            SymbolCatalog.categories.map { it.id to it.title }
        } else {
            emojiCatalog.categories.map { it.id to it.title }
        }
        val instances = if (symbols) {
            if (this.symbolCategory == "recent") recentSymbols else symbolCategory?.entries.orEmpty()
        } else if (this.emojiCategory == "recent") {
            recentEmoji
        } else {
            emojiCategory?.entries.orEmpty()
        }
        add(c, "return_keys", "‹", 0f, 0f, d(48f), d(40f))
        text(
            c,
            selectedTitle ?: "最近使用",
            w / 2f,
            d(27f),
            16f,
            green,
            true
        )
        targets.add(
            identify(
                Target(
                    "panel_title",
                    selectedTitle ?: "最近使用",
                    RectF(d(48f), 0f, w - d(48f), d(40f))
                )
            )
        )
        add(c, "delete", "⌫", w - d(48f), 0f, w, d(40f))

        scrollViewport.set(0f, d(40f), w, d(257f))
        val reveal = beginContentMotion(c, scrollViewport.top, scrollViewport.bottom)
        drawScrollingGrid(c, instances.size, 7, 48f) { index, cellRect ->
            drawPanelEntry(c, symbols, instances, index, cellRect)
        }
        // Shown for an empty recent list and also for an id with no catalog match.
        if (instances.isEmpty()) {
            if (symbols) text(c, "#", w / 2f, d(129f), 32f, palette.muted, center = true)
            else UiStyle.icon(c, "emoji", w / 2f, d(118f), d(36f), palette.muted)
            text(c, if (symbols) "还没有使用过的符号" else "还没有使用过的表情", w / 2f, d(159f), 15f, ink, center = true)
            targets.add(identify(Target("panel_empty", if (symbols) "还没有使用过的符号" else "还没有使用过的表情", RectF(d(12f), d(142f), w - d(12f), d(194f)))))
        }
        c.restoreToCount(reveal)

        paint.color = palette.surface
        c.drawRoundRect(RectF(d(5f), d(258f), w - d(5f), d(327f)), d(16f), d(16f), paint)
        // An unmatched active id puts the highlight on tab 0.
        val activeIndex = categories.indexOfFirst { it.first == activeCategory }.coerceAtLeast(0)
        val activeRect = categoryRect(w, activeIndex)
        val previousIndex = categories.indexOfFirst { it.first == previousCategory }
        // With no known previous tab, both ends are the same rect, so nothing slides.
        val previousRect = if (previousIndex >= 0) categoryRect(w, previousIndex) else activeRect
        // Slide the highlight from the previously selected tab toward the active one.
        val progress = motion.entrance
        // Linear interpolation: previous left 0, active left 100 and progress 0.5 give a left of
        // 50.
        val highlightRect = RectF(
            previousRect.left + (activeRect.left - previousRect.left) * progress,
            previousRect.top + (activeRect.top - previousRect.top) * progress,
            previousRect.right + (activeRect.right - previousRect.right) * progress,
            previousRect.bottom + (activeRect.bottom - previousRect.bottom) * progress
        )
        highlightRect.inset(d(7f), d(5f))
        paint.color = palette.highlight
        c.drawRoundRect(highlightRect, d(12f), d(12f), paint)

        categories.forEachIndexed { index, (id, label) ->
            val rect = categoryRect(w, index)
            add(c, if (symbols) "symbol_category" else "emoji_category", label, rect.left, rect.top, rect.right, rect.bottom, id)
        }
    }

}
