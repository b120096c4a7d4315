/*
 * Builds a paged panel of learned candidates from a JSON array, two per page, with a header
 * holding a close button and, when there is more than one page, a navigation row. One `show`
 * closure redraws the list for a requested page and updates the navigation buttons, the boundary
 * label and the page indicator. Every button comes from `createButton`, so its click runs only
 * while the button is attached to a window and `current()` returns true.
 */
package st.clest.ime

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

object LearnedCandidateMenu {
    const val PAGE_SIZE = 2

    fun create(
        context: Context,
        candidates: JSONArray,
        raw: String,
        current: () -> Boolean,
        close: () -> Unit,
        select: (JSONObject) -> Unit
    ): View {
        val palette = UiStyle.palette(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                UiStyle.dp(context, 12),
                UiStyle.dp(context, 8),
                UiStyle.dp(context, 12),
                UiStyle.dp(context, 8)
            )
        }
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = "本次已学词"
                textSize = 14f
                setTextColor(palette.muted)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(createButton(context, palette, current, "关闭", close), LinearLayout.LayoutParams(
                UiStyle.dp(context, 64), UiStyle.dp(context, 44)
            ))
        })
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        // Ceiling division: 5 candidates give (5 + 1) / 2 = 3 pages, and 0 candidates give 0
        // pages.
        val pageCount = (candidates.length() + PAGE_SIZE - 1) / PAGE_SIZE
        var page = 0
        // Assigned below, once the navigation buttons it updates exist.
        lateinit var show: (Int) -> Unit
        val previous = createNavigation(context, palette, current, "上一页") { show(page - 1) }
        val next = createNavigation(context, palette, current, "下一页") { show(page + 1) }
        // Jumps to the last page, or from the last page back to the first, matching the label that
        // `show` sets.
        val boundary = createNavigation(context, palette, current, "末页") {
            show(if (page == pageCount - 1) 0 else pageCount - 1)
        }
        val indicator = TextView(context).apply {
            setTextColor(palette.muted)
            gravity = Gravity.CENTER
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        // The navigation buttons and indicator are still updated by `show` when this row is left
        // out.
        if (pageCount > 1) {
            val navigation = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(previous, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(indicator, LinearLayout.LayoutParams(
                    UiStyle.dp(context, 32), ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                addView(next, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(boundary, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            root.addView(navigation)
        }
        show = show@{ value ->
            if (value < 0 || value >= pageCount.coerceAtLeast(1)) return@show
            page = value
            list.removeAllViews()
            if (candidates.length() == 0) {
                list.addView(TextView(context).apply {
                    text = "当前拼音没有可用的已学整词"
                    textSize = 15f
                    setTextColor(palette.muted)
                    setPadding(0, UiStyle.dp(context, 16), 0, UiStyle.dp(context, 16))
                })
            }
            // With 5 candidates, page 1 covers indices 2 until min(4, 5), so items 2 and 3; the
            // last page may hold a single item.
            for (index in page * PAGE_SIZE until min((page + 1) * PAGE_SIZE, candidates.length())) {
                val item = candidates.getJSONObject(index)
                // `end` is an offset into `raw`, and the text after it is what stays unconverted
                // once this candidate is chosen; for example "nihaoma" with end 5 leaves "ma".
                val remaining = raw.substring(item.getInt("end"))
                val label = if (remaining.isEmpty()) "选后确认本段" else "选后剩余：$remaining"
                list.addView(createButton(
                    context, palette, current,
                    "${item.getString("text")} · ${item.getString("reading")}\n$label"
                ) { select(item) }, LinearLayout.LayoutParams(-1, -2))
            }
            previous.isEnabled = page > 0
            next.isEnabled = page + 1 < pageCount
            boundary.text = if (page == pageCount - 1) "首页" else "末页"
            indicator.contentDescription = "第 ${page + 1} 页，共 $pageCount 页"
            indicator.text = "${page + 1}/$pageCount"
        }
        show(0)
        return root
    }

    private fun createButton(
        context: Context,
        palette: UiStyle.Palette,
        current: () -> Boolean,
        text: String,
        close: () -> Unit
    ): Button = Button(context).apply {
        this.text = text; isAllCaps = false; textSize = 14f; setTextColor(palette.ink)
        background = UiStyle.ripple(context, palette.background, 12)
        minHeight = UiStyle.dp(context, 48); minimumHeight = minHeight
        // The guard is checked at click time, so a stale panel that is detached or no longer
        // current ignores taps.
        UiStyle.onClick(this, { isAttachedToWindow && current() }, close)
    }

    private fun createNavigation(
        context: Context,
        palette: UiStyle.Palette,
        current: () -> Boolean,
        text: String,
        close: () -> Unit
    ): Button = createButton(context, palette, current, text, close).apply {
        // Clearing the button's minimum width lets the three navigation buttons share the row by
        // weight alongside the narrow indicator.
        minWidth = 0; minimumWidth = 0
        setPadding(UiStyle.dp(context, 4), 0, UiStyle.dp(context, 4), 0)
    }
}
