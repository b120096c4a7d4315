/*
 * Shows the AI prompt market as one activity with two views: a list of entries when no entry is
 * selected, and a detail page for the selected entry with examples, its prompt text and an add
 * button. Every change of view or data rebuilds the whole page through render. The scroll offset
 * of each view is saved before a rebuild, a resume or recreation, and restored after it.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ScrollView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class AiPromptMarketActivity : Activity() {
    private lateinit var settings: AiSettings
    /**
     * Null means the list view is shown; otherwise this holds the id of the entry whose detail is
     * shown.
     */
    private var selectedId: String? = null
    private var scroll: ScrollView? = null
    /**
     * Offsets are kept separately for the list and the detail, so leaving a detail returns to
     * where the list was left.
     */
    private var listPosition = 0
    private var detailPosition = 0
    /**
     * The first resume comes right after onCreate has already rendered, so it is skipped to avoid
     * building the page twice.
     */
    private var firstResume = true
    private val backCallback by lazy { OnBackInvokedCallback { back() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the ai plugin the activity opens the plugin page and finishes before settings is
        // assigned, which is why onResume checks isInitialized.
        if (!FeaturePlugins.installed(this, "ai")) {
            startActivity(Intent(this, PluginActivity::class.java).putExtra("plugin", "ai"))
            finish()
            return
        }
        settings = AiSettings(this)
        // A saved id is kept only if the market still has that entry, so an unknown id falls back
        // to the list.
        selectedId = savedInstanceState?.getString("entry")?.takeIf { AiPromptMarket.entry(it) != null }
        listPosition = savedInstanceState?.getInt("list_position") ?: 0
        detailPosition = savedInstanceState?.getInt("detail_position") ?: 0
        // On API 33 and later, back navigation arrives through this callback, while older versions
        // use onBackPressed; both call back().
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback)
        render()
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
            return
        }
        if (!::settings.isInitialized) return
        // The page is rebuilt on return so the added status reflects the current settings, and the
        // position is captured first so the new page restores it.
        if (!FeaturePlugins.installed(this, "ai")) finish() else {
            rememberPosition()
            render()
        }
    }

    private fun rememberPosition() {
        // Writes the current offset into the slot for the shown view, and does nothing before the
        // first render has set scroll.
        val value = scroll ?: return
        if (selectedId == null) listPosition = value.scrollY else detailPosition = value.scrollY
    }

    override fun onSaveInstanceState(outState: Bundle) {
        rememberPosition()
        outState.putString("entry", selectedId)
        outState.putInt("list_position", listPosition)
        outState.putInt("detail_position", detailPosition)
        super.onSaveInstanceState(outState)
    }

    private fun back() {
        // Back from a detail returns to the list instead of closing the activity.
        if (selectedId == null) finish() else {
            selectedId = null
            render()
        }
    }

    @Deprecated("Android callback")
    override fun onBackPressed() = back()

    private fun render() {
        val selected = AiPromptMarket.entry(selectedId)
        // Only the detail view gets a footer, which holds the add button; the footer!! below
        // relies on this.
        val footer = selected?.let { AppUi.footer(this) }
        val layout = AppUi.page(this, selected?.name ?: "指令市场", if (selected == null) "我的指令" else "指令市场", { back() }, footer)
        if (selected == null) {
            AppUi.section(layout, "官方精选")
            val current = settings.prompts()
            AppUi.group(layout).also { group ->
                AiPromptMarket.getEntries().forEach { item ->
                    AppUi.row(group, item.name, item.summary, status = if (AiPromptMarket.contains(current, item)) "已添加" else "") {
                        // Saves the list offset before switching, and a newly opened detail always
                        // starts at the top.
                        rememberPosition()
                        selectedId = item.id
                        detailPosition = 0
                        render()
                    }
                    // The row just added is the last child of the group, so its description is set
                    // through that index.
                    group.getChildAt(group.childCount - 1).contentDescription = "查看${item.name}"
                }
            }
        } else {
            AppUi.label(layout, "${selected.author.name} · 官方指令", 13f, true)
            AppUi.space(layout, 16)
            AppUi.label(layout, selected.summary, 16f)
            AppUi.section(layout, "表达示例")
            selected.examples.forEach { example ->
                val card = AppUi.card(layout)
                AppUi.label(card, "原文", 12f, true)
                AppUi.space(card, 8)
                AppUi.label(card, example.input, 15f)
                AppUi.space(card, 20)
                AppUi.label(card, "改写后", 12f, true)
                AppUi.space(card, 8)
                AppUi.label(card, example.output, 15f)
            }
            AppUi.row(layout, "指令内容") {
                android.app.AlertDialog.Builder(this).setTitle("指令内容").setMessage(selected.prompt)
                    .setPositiveButton("知道了") { dialog, which -> UiStyle.dialogTap(dialog, which) }
                    .show()
                    .also(UiStyle::dialogFeedback)
            }
            // The button is disabled once the entry is in the user's prompts, and after adding,
            // render rebuilds it in that state.
            val added = AiPromptMarket.contains(settings.prompts(), selected)
            AppUi.button(footer!!, if (added) "已添加" else "添加到我的指令", true) {
                AiPromptMarket.add(settings, selected)
                rememberPosition()
                render()
            }.isEnabled = !added
        }
        // This relies on the layout from AppUi.page sitting directly inside a ScrollView.
        val view = layout.parent as ScrollView
        scroll = view
        val y = if (selected == null) listPosition else detailPosition
        // The scroll is posted so it runs after layout, and the identity check drops it if a later
        // render has replaced the scroll view meanwhile.
        view.post { if (scroll === view) view.scrollTo(0, y) }
    }
}
