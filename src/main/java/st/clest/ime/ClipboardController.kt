package st.clest.ime

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The content library panel (内容库) shown in place of the keyboard: common phrases, copied history
 * and input history, one page each, switched by the tabs or a sideways swipe. A tap on a row inserts
 * its text; the row's ⋯ opens its page, where it is edited, pinned, moved or deleted. Phrases are
 * written and searched in a ClipboardInputEditor. While the input method runs, each new primary clip
 * goes to the store, which keeps it only with consent and skips sensitive clips.
 */
internal class ClipboardController(
    private val context: Context,
    private val repository: ClipboardRepository,
    private val history: InputHistoryRepository,
    private val notice: (String) -> Unit,
    private val readClipboardText: () -> String,
    private val pasteClipboard: (String, (Boolean) -> Unit) -> Unit,
    private val teaching: () -> String?,
) : AutoCloseable {
    private class Section(val id: String, val title: String)
    private class Item(val id: String, val title: String, val text: String, val pinned: Boolean, val versions: List<String>)

    private val sections = listOf(
        Section(FeaturePlugins.COMMON, "常用"),
        Section(FeaturePlugins.COPIED, "最近复制"),
        Section(FeaturePlugins.INPUT, "最近输入"),
    )
    private val main = Handler(Looper.getMainLooper())
    private val clipboard = context.getSystemService(ClipboardManager::class.java)
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { record() }
    private val colors get() = UiStyle.palette(context)
    private var root: ImeSurface? = null
    private var state: ClipboardStore.State? = null
    private var section = FeaturePlugins.COMMON
    private var query = ""
    // The row to scroll to when the list is next built (an entry just added, edited or moved).
    private var reveal: String? = null
    private var editor: ClipboardInputEditor? = null
    private var closed = false
    internal var listScroll: ScrollView? = null
        private set

    init {
        clipboard?.addPrimaryClipChangedListener(clipListener)
        history.changed = { if (section == FeaturePlugins.INPUT && listShown()) showList() }
    }

    private val Int.dp: Int get() = UiStyle.dp(context, this)

    private fun listShown() = !closed && listScroll?.isAttachedToWindow == true

    /** Opens the panel on the copied page for "clipboard", else on the first page. */
    fun open(root: ImeSurface, name: String) {
        if (closed) return
        this.root = root
        section = if (name == "clipboard") FeaturePlugins.COPIED else available().first().id
        query = ""
        reveal = null
        listScroll = null
        showList()
        repository.run(done = { next, error ->
            error?.let(notice)
            if (next != null) state = next
            if (listShown()) showList()
        })
    }

    // Pages of the plugins in use; all three when none is.
    private fun available() = sections.filter { FeaturePlugins.active(context, it.id) }.ifEmpty { sections }

    fun showList() {
        val root = root ?: return
        closeEditor()
        val tabs = available()
        val index = tabs.indexOfFirst { it.id == section }.coerceAtLeast(0)
        section = tabs[index].id
        // The same page keeps its scroll position when it is built again.
        val y = listScroll?.takeIf { it.tag == section }?.scrollY ?: 0
        root.editorContent(buildList(tabs, index, y))
    }

    private fun buildList(tabs: List<Section>, index: Int, y: Int): View {
        val strip = PanelTabStrip(context, index)
        val layout = PanelSwipeLayout(context) { step ->
            section = tabs[index + step].id
            query = ""
            reveal = null
            showList()
        }
        tabs.forEachIndexed { at, tab ->
            strip.addView(command(tab.title) { layout.selectPage(at - index) }.apply {
                setTextColor(if (at == index) colors.accent else colors.muted)
                contentDescription = tab.title + if (at == index) "，已选中" else ""
            }, LinearLayout.LayoutParams(0, 44.dp, 1f))
        }
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(colors.background)
        layout.tag = "clipboard"
        layout.canChange = { step -> index + step in tabs.indices }
        layout.progress = strip::pageProgress
        layout.preview = { step -> page(tabs[index + step].id, "").first }
        layout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(strip, LinearLayout.LayoutParams(-1, 44.dp))
            addView(tools(), LinearLayout.LayoutParams(-1, 40.dp))
        }, LinearLayout.LayoutParams(-1, -2))
        val (scroll, row) = page(section, query)
        layout.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        listScroll = scroll
        scroll.addOnLayoutChangeListener(ClipboardListRevealListener(scroll, this, row, y))
        return layout
    }

    private fun tools() = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(8.dp, 0, 8.dp, 0)
        addView(command(if (query.isEmpty()) "搜索" else "搜索：$query") { search() }, LinearLayout.LayoutParams(0, 40.dp, 1f))
        if (query.isNotEmpty()) addView(command("全部") { query = ""; showList() }, LinearLayout.LayoutParams(64.dp, 40.dp))
        if (section == FeaturePlugins.COMMON) addView(command("添加") { edit(null) }, LinearLayout.LayoutParams(64.dp, 40.dp))
        else {
            lateinit var clear: Button
            clear = command("清空") { confirmClear(clear) }
            addView(clear, LinearLayout.LayoutParams(88.dp, 40.dp))
        }
        addView(command("键盘") { root?.reset() }, LinearLayout.LayoutParams(64.dp, 40.dp))
    }

    private fun items(id: String, query: String): List<Item>? = when (id) {
        FeaturePlugins.INPUT -> history.current?.list(query)?.map { entry ->
            Item(entry.id, "", entry.displayText, false, entry.versions.map { it.text })
        }
        else -> state?.list(id == FeaturePlugins.COMMON, query)?.map { Item(it.id, it.title, it.text, it.pinned, emptyList()) }
    }

    /** A page's list and the row of the entry to reveal, if it is on the page. */
    private fun page(id: String, query: String): Pair<ScrollView, View?> {
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12.dp, 4.dp, 12.dp, 12.dp)
        }
        if (id != FeaturePlugins.COMMON && !FeaturePlugins.recording(context, id))
            list.addView(hint(FeaturePlugins.status(context, id) + "，可在应用的插件页开启"))
        var revealRow: View? = null
        val items = items(id, query)
        when {
            items == null -> list.addView(hint(if (id == FeaturePlugins.INPUT) history.error ?: "正在读取" else "正在读取"))
            items.isEmpty() -> list.addView(hint(if (query.isEmpty()) "还没有内容" else "没有找到“$query”"))
        }
        for (item in items.orEmpty()) {
            val row = row(id, item)
            list.addView(row, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = 6.dp })
            if (item.id == reveal) revealRow = row
        }
        return ScrollView(context).apply {
            tag = id
            addView(list)
        } to revealRow
    }

    private fun row(id: String, item: Item) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = UiStyle.rounded(colors.surface, 12.dp.toFloat())
        val label = if (item.title.isBlank()) HintText.visible(item.text) else QuickPhrase(item.id, item.title, item.text).label
        addView(TextView(context).apply {
            text = label
            textSize = 15f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(colors.ink)
            setPadding(12.dp, 10.dp, 8.dp, 10.dp)
            contentDescription = "插入 $label"
            UiStyle.onClick(this, { !closed }) { insert(item.text, id, item.id) }
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(command("⋯") { showDetail(id, item) }.apply { contentDescription = "管理 $label" }, LinearLayout.LayoutParams(44.dp, 44.dp))
    }

    private fun showDetail(id: String, item: Item) {
        val root = root ?: return
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dp, 4.dp, 16.dp, 12.dp)
            if (item.title.isNotBlank()) addView(hint(item.title))
            addView(TextView(context).apply {
                text = item.text
                textSize = 15f
                setTextColor(colors.ink)
                setTextIsSelectable(true)
            })
            // Earlier versions of an input history entry, newest last; a tap inserts one.
            for (version in item.versions.filter { it != item.text }) addView(TextView(context).apply {
                text = HintText.visible(version)
                textSize = 13f
                setTextColor(colors.muted)
                setPadding(0, 8.dp, 0, 0)
                contentDescription = "插入此前版本 $text"
                UiStyle.onClick(this, { !closed }) { insert(version, id, item.id) }
            })
        }
        val actions = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(8.dp, 0, 8.dp, 0)
            fun add(label: String, action: () -> Unit) = addView(command(label, action).apply { textSize = 13f }, LinearLayout.LayoutParams(0, 44.dp, 1f))
            add("插入") { insert(item.text, id, item.id) }
            if (id != FeaturePlugins.INPUT) {
                add("编辑") { edit(item) }
                if (id == FeaturePlugins.COMMON) {
                    add("上移") { change(item.id) { it.move(item.id, -1) } }
                    add("下移") { change(item.id) { it.move(item.id, 1) } }
                }
                add(if (item.pinned) "取消固定" else "固定") { change(item.id) { it.pin(setOf(item.id), !item.pinned) } }
                add("删除") { change(null) { it.delete(setOf(item.id)) } }
            } else add("删除") { history.run({ it.delete(setOf(item.id)) }) { _, error -> error?.let(notice); showList() } }
        }
        root.editorContent(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colors.background)
            tag = "clipboard"
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(8.dp, 0, 8.dp, 0)
                addView(command("返回", ::showList), LinearLayout.LayoutParams(64.dp, 44.dp))
                addView(TextView(context).apply {
                    text = sections.first { it.id == id }.title
                    textSize = 16f
                    setTextColor(colors.ink)
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(0, 44.dp, 1f))
                addView(View(context), LinearLayout.LayoutParams(64.dp, 44.dp))
            }, LinearLayout.LayoutParams(-1, 44.dp))
            addView(ScrollView(context).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(actions, LinearLayout.LayoutParams(-1, 48.dp))
        })
    }

    /** Runs a store change; on success the list shows again with `id`'s row in view. */
    private fun change(id: String?, action: (ClipboardStore) -> ClipboardStore.State) {
        repository.run(action) { next, error ->
            if (closed) return@run
            if (next == null) {
                error?.let(notice)
                return@run
            }
            state = next
            reveal = id
            showList()
        }
    }

    // Adds a common phrase (item null) or edits an entry; the editor stays open when the store refuses it.
    private fun edit(item: Item?) {
        val root = root ?: return
        closeEditor()
        val editor = ClipboardInputEditor(context, item?.title.orEmpty(), item?.text.orEmpty(), false, { title, text ->
            repository.run({ it.put(item?.id, text, title, item?.pinned ?: true) }) { next, error ->
                if (closed) return@run
                if (next == null) error?.let(notice)
                else {
                    state = next
                    reveal = next.entries.firstOrNull { it.text == text }?.id
                    if (item == null) reveal?.let { TutorialSession.commonSaved(teaching(), it) }
                    showList()
                }
            }
        }, ::showList, notice, root::showLocalPreview)
        present(root, editor)
    }

    private fun search() {
        val root = root ?: return
        closeEditor()
        val editor = ClipboardInputEditor(context, "", query, true, { _, text ->
            query = text.trim()
            reveal = null
            showList()
        }, ::showList, notice, root::showLocalPreview)
        present(root, editor)
    }

    // The first tap asks again; the second clears the page's history.
    private fun confirmClear(button: Button) {
        if (button.tag != "confirm") {
            button.tag = "confirm"
            button.text = "确认清空"
            return
        }
        if (section == FeaturePlugins.INPUT) history.run({ it.clear() }) { _, error -> error?.let(notice); if (listShown()) showList() }
        else change(null) { it.clearRecent() }
    }

    // A successful insert is the library lessons' event: common_inserted for a phrase, library_<section> otherwise.
    private fun insert(text: String, section: String, id: String) {
        val token = teaching()
        pasteClipboard(text) { inserted -> main.post {
            if (inserted && !closed) root?.reset()
            if (inserted) if (section == FeaturePlugins.COMMON) TutorialSession.commonInserted(token, id) else TutorialSession.emit(token, "library_$section")
        } }
    }

    private fun record() {
        val clip = clipboard?.primaryClip ?: return
        val sensitive = clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
        val text = readClipboardText()
        repository.run({ it.record(text, System.currentTimeMillis(), sensitive) }) { next, _ ->
            if (next == null || closed) return@run
            state = next
            if (section == FeaturePlugins.COPIED && listShown()) showList()
        }
    }

    private fun hint(value: String) = TextView(context).apply {
        text = value
        textSize = 13f
        setTextColor(colors.muted)
        setPadding(4.dp, 8.dp, 4.dp, 8.dp)
    }

    private fun command(label: String, action: () -> Unit) = Button(context).apply {
        text = label
        UiStyle.button(this)
        textSize = 14f
        isSingleLine = true
        setPadding(4.dp, 0, 4.dp, 0)
        setTextColor(colors.accent)
        background = UiStyle.ripple(context, 0, 12)
        UiStyle.onClick(this, { !closed }, action)
    }

    // The editor is closed as soon as its view leaves the panel, also when the panel itself closes.
    private fun present(root: ImeSurface, editor: ClipboardInputEditor) {
        this.editor = editor
        editor.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) {
                if (this@ClipboardController.editor === editor) closeEditor()
            }
        })
        root.editorContent(editor.view, editor.extraHeight)
    }

    private fun closeEditor() {
        editor?.close()
        editor = null
    }

    override fun close() {
        closed = true
        closeEditor()
        clipboard?.removePrimaryClipChangedListener(clipListener)
        history.changed = null
        root = null
    }
}
