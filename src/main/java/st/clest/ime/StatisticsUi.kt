/*
 * Builds the statistics screens in code. screen() sets the activity's content to a header, an
 * optional navigation view and a scrolling body column, and returns that column. Most other
 * helpers create a view, add it to the LinearLayout they are given and sometimes return it, so the
 * order of calls sets the vertical order on screen. ring, chart and heatmap draw in onDraw from
 * captured data and palette colours, and each one sets a spoken contentDescription because what a
 * canvas draws is not exposed to accessibility. blend supplies the in-between shades used for bars
 * and calendar cells.
 */
package st.clest.ime

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.time.LocalDate

object StatisticsUi {
    /**
     * These fixed colours are not read from AppUi.colors, so they do not follow whatever palette
     * that call resolves.
     */
    val hero = Color.rgb(38, 72, 57)
    val heroInk = Color.rgb(247, 251, 245)
    val heroMuted = Color.rgb(198, 216, 196)

    /**
     * body is the column that content goes into. scroll is the ScrollView that wraps it.
     */
    data class Screen(
        val body: LinearLayout,
        val scroll: ScrollView,
    )

    /**
     * Each call replaces the activity's whole content view. Children are added as header, then
     * navigation when it is non-null, then the scrolling body, so the body always sits last.
     */
    fun screen(
        activity: Activity,
        title: String,
        navigation: View?,
        back: () -> Unit,
        data: (() -> Unit)?,
    ): Screen {
        val root = AppUi.root(activity)
        root.addView(
            AppUi.header(activity, title, back).apply {
                // The data button is added only when a callback is given, and it goes after the
                // header's existing children.
                if (data != null) {
                    addView(
                        Button(activity).apply {
                            text = "数据"
                            AppUi.styleButton(this, quiet = true)
                            UiStyle.onClick(this) { data() }
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                }
            },
        )
        if (navigation != null) {
            root.addView(navigation)
        }
        val body = AppUi.column(activity, 20).apply { setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 28)) }
        val scroll = ScrollView(activity).apply {
            // Stretches body to at least the viewport height when the content is shorter than the
            // screen.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(body)
        }
        // A height of 0 with weight 1 makes the scroll take all the vertical space left after the
        // header and navigation. A width of -1 fills the parent.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        activity.setContentView(root)
        return Screen(body, scroll)
    }

    fun dp(c: Context, value: Int): Int = AppUi.dp(c, value)

    /**
     * The colour default is read from the palette of box's context at call time. top is in dp and
     * becomes the top margin. The TextView is returned so callers can change it later.
     */
    fun text(
        box: LinearLayout,
        value: String,
        size: Float = 14f,
        color: Int = AppUi.colors(box.context).ink,
        top: Int = 0,
    ): TextView =
        AppUi.text(box.context, value, size).also {
            it.setTextColor(color)
            box.addView(
                it,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(box.context, top) },
            )
        }

    /**
     * Adds a rounded, padded column to box with a 12 dp gap below it and returns the column for
     * the caller to fill. padding is in dp and applies to all four sides.
     */
    fun card(box: LinearLayout, fill: Int = AppUi.colors(box.context).surface, padding: Int = 18): LinearLayout {
        val context = box.context
        return AppUi.column(context).apply {
            setPadding(dp(context, padding), dp(context, padding), dp(context, padding), dp(context, padding))
            background = AppUi.surface(context, fill, 22)
            box.addView(
                this,
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 12) },
            )
        }
    }

    /**
     * A blank trailing string adds no second text. When action is set, the whole row becomes one
     * focusable, clickable target with a chevron, and the title is its spoken label.
     */
    fun heading(box: LinearLayout, title: String, trailing: String = "", action: (() -> Unit)? = null) {
        val context = box.context
        box.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // A clickable row gets 48 dp, the usual Android minimum touch target. A plain
                // heading gets 32 dp.
                minimumHeight = dp(context, if (action == null) 32 else 48)
                addView(
                    AppUi.text(context, title, 15f).apply {
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        isAccessibilityHeading = true
                    },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                if (trailing.isNotBlank()) addView(AppUi.text(context, trailing, 12f, true))
                if (action != null) {
                    addView(
                        AppUi.icon(context, "chevron", 16),
                        LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)).apply { marginStart = dp(context, 6) },
                    )
                    isFocusable = true
                    contentDescription = title
                    background = UiStyle.ripple(context, 0, 8)
                    UiStyle.onClick(this) { action() }
                }
            },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 8) },
        )
    }

    /**
     * options pairs an id with its label. The tab whose id equals selected is highlighted, and
     * tapping it does nothing, while tapping another tab calls action with that tab's id. In pill
     * mode the selected tab gets a surface fill on a utility row. In underlined mode the row has
     * colour 0 and the selected tab gets accent text with a bar at the bottom.
     */
    fun tabs(
        c: Context,
        options: List<Pair<String, String>>,
        selected: String,
        scrollable: Boolean = false,
        underlined: Boolean = false,
        action: (String) -> Unit,
    ): View {
        val palette = AppUi.colors(c)
        val row = LinearLayout(c).apply {
            setPadding(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4))
            background = AppUi.surface(c, if (underlined) 0 else palette.utility, 18)
        }
        for ((id, label) in options) {
            val button = Button(c).apply {
                text = label
                AppUi.styleButton(this, quiet = true)
                textSize = 14f
                minHeight = dp(c, 48)
                // Setting both the TextView minimum and the View minimum keeps the button at 48 dp
                // or taller under either rule.
                minimumHeight = minHeight
                setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8))
                isSelected = id == selected
                // There are three text colours: accent for the selected underlined tab, ink for
                // the selected pill tab, and muted for every other tab.
                setTextColor(if (isSelected && underlined) palette.accent else if (isSelected) palette.ink else palette.muted)
                background = if (underlined && isSelected) {
                    // Layer 0 is the ripple and layer 1 is the accent bar. The setLayer calls use
                    // those indices to make the bar 3 dp tall, pin it to the bottom and inset it
                    // 12 dp on each side.
                    LayerDrawable(arrayOf(UiStyle.ripple(c, 0, 8), AppUi.surface(c, palette.accent, 2))).apply {
                        setLayerHeight(1, dp(c, 3))
                        setLayerGravity(1, Gravity.BOTTOM)
                        setLayerInset(1, dp(c, 12), 0, dp(c, 12), 0)
                    }
                } else {
                    UiStyle.ripple(c, if (isSelected && !underlined) palette.surface else Color.TRANSPARENT, 14)
                }
                // Screen readers hear the label, plus a current-page marker on the selected tab.
                contentDescription = label + if (isSelected) "，当前页面" else ""
                UiStyle.onClick(this) { if (!isSelected) action(id) }
            }
            row.addView(
                button,
                if (scrollable) {
                    LinearLayout.LayoutParams(-2, -2).apply {
                        // The width grows with the user's font scale but never falls below 56 dp.
                        // For example, at density 3 and font scale 1.3, 168 px times 1.3 gives 218
                        // px.
                        width = maxOf(
                            dp(c, 56),
                            (dp(c, 56) * c.resources.configuration.fontScale).toInt(),
                        )
                    }
                } else {
                    // When the row does not scroll, equal weights split its width evenly among the
                    // tabs.
                    LinearLayout.LayoutParams(0, -2, 1f)
                },
            )
        }
        return if (scrollable) {
            HorizontalScrollView(c).apply {
                isHorizontalScrollBarEnabled = false
                addView(row)
                // Stretches the row to the full width when the tabs together are narrower than the
                // screen.
                isFillViewport = true
            }
        } else {
            row
        }
    }

    /**
     * The label takes all the leftover width and the value sits at the right end after an 8 dp
     * gap. A non-null color adds a 6 dp dot in front of the label.
     */
    fun line(box: LinearLayout, label: String, value: String, color: Int? = null) {
        val context = box.context
        box.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(context, 36)
                color?.let { fill ->
                    addView(
                        View(context).apply { background = AppUi.surface(context, fill, 3) },
                        LinearLayout.LayoutParams(dp(context, 6), dp(context, 6)).apply { marginEnd = dp(context, 10) },
                    )
                }
                addView(AppUi.text(context, label, 13f, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(
                    AppUi.text(context, value, 14f).apply { gravity = Gravity.END },
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 8) },
                )
            },
        )
    }

    /**
     * The track has a weightSum of 1, so the fill view's weight is its share of the width. A
     * fraction of 0.3 fills 30%, and 1.7 is clamped to a full bar. Zero, negative and NaN values
     * all fail the > 0 check, so only the empty track is drawn.
     */
    fun progress(
        box: LinearLayout,
        fraction: Float,
        fill: Int = AppUi.colors(box.context).accent,
        gap: Int = 10,
    ) {
        val context = box.context
        box.addView(
            LinearLayout(context).apply {
                background = AppUi.surface(context, AppUi.colors(context).utility, 4)
                weightSum = 1f
                if (fraction > 0f) {
                    addView(
                        View(context).apply { background = AppUi.surface(context, fill, 4) },
                        LinearLayout.LayoutParams(0, -1, fraction.coerceIn(0f, 1f)),
                    )
                }
            },
            LinearLayout.LayoutParams(-1, dp(context, 6)).apply {
                topMargin = dp(context, gap)
                bottomMargin = dp(context, 4)
            },
        )
    }

    /**
     * build runs once for column 0 and then once for column 1. The two columns have equal weights,
     * and only the second gets a 12 dp start margin.
     */
    fun pair(box: LinearLayout, build: (LinearLayout, Int) -> Unit) {
        val context = box.context
        box.addView(
            LinearLayout(context).apply {
                repeat(2) { column ->
                    addView(
                        AppUi.column(context).also { build(it, column) },
                        LinearLayout.LayoutParams(0, -2, 1f).apply {
                            if (column == 1) marginStart = dp(context, 12)
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2),
        )
    }

    /**
     * A FrameLayout stacks the drawn ring under a centred percentage text. The fraction is clamped
     * to 0..1 everywhere it is used.
     */
    fun ring(c: Context, fraction: Float): View = FrameLayout(c).apply {
        val palette = AppUi.colors(c)
        addView(object : View(c) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
            }
            override fun onDraw(canvas: Canvas) {
                val stroke = dp(c, 6).toFloat()
                paint.strokeWidth = stroke
                // Insetting the oval by the stroke width keeps the stroke inside the view bounds.
                val inset = stroke
                val oval = RectF(inset, inset, width - inset, height - inset)
                paint.color = palette.utility
                canvas.drawOval(oval, paint)
                paint.color = palette.accent
                // The arc starts at -90°, the top, and sweeps clockwise by fraction×360°. For
                // example, 0.25 gives a 90° arc and "25%". toInt truncates, so 0.999 shows 99%.
                canvas.drawArc(oval, -90f, fraction.coerceIn(0f, 1f) * 360f, false, paint)
            }
        }, FrameLayout.LayoutParams(-1, -1))
        addView(
            AppUi.text(c, "${(fraction.coerceIn(0f, 1f) * 100).toInt()}%", 20f).apply { gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(-1, -1),
        )
        contentDescription = "进度 ${(fraction.coerceIn(0f, 1f) * 100).toInt()}%"
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Each pair is a label and a count, where null means not recorded. A positive count draws a
     * bar, zero draws a dot and null draws a short dash. The last entry is drawn in accent and the
     * others in a 45% accent tint.
     */
    fun chart(box: LinearLayout, values: List<Pair<String, Long?>>, action: (() -> Unit)? = null) {
        val context = box.context
        val palette = AppUi.colors(context)
        val view = object : View(context) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(canvas: Canvas) {
                // This is 11 sp in pixels, so it follows the font scale. The bars stop 1.8 label
                // heights above the bottom edge to leave room for the labels.
                val scaled = 11 * resources.displayMetrics.scaledDensity
                val bottom = height - scaled * 1.8f
                val top = dp(context, 12).toFloat()
                // The bars are scaled to the largest non-null count. For [null, 50, 200] that is
                // 200. If there are no counts, or the largest is below 1, the divisor becomes 1.
                val maximum = values.mapNotNull { it.second }.maxOrNull()?.coerceAtLeast(1L) ?: 1L
                val cell = width.toFloat() / values.size
                values.forEachIndexed { index, (label, count) ->
                    val x = cell * (index + 0.5f)
                    val barWidth = minOf(dp(context, 20).toFloat(), cell * 0.45f)
                    paint.color = if (index == values.lastIndex) palette.accent else blend(palette.surface, palette.accent, 0.45f)
                    if (count != null && count > 0) {
                        // With a maximum of 200 and 80 px of drawing height, a count of 50 gives
                        // 20 px. The 3 dp floor keeps very small counts visible.
                        val barHeight = ((count.toDouble() / maximum) * (bottom - top)).toFloat().coerceAtLeast(dp(context, 3).toFloat())
                        canvas.drawRoundRect(x - barWidth / 2, bottom - barHeight, x + barWidth / 2, bottom, barWidth / 2, barWidth / 2, paint)
                    } else {
                        paint.color = palette.muted
                        // The stroke width is set here for the dash, and it carries over into
                        // later iterations of the loop.
                        paint.strokeWidth = dp(context, 2).toFloat()
                        if (count == null) {
                            canvas.drawLine(x - dp(context, 3), bottom - dp(context, 2), x + dp(context, 3), bottom - dp(context, 2), paint)
                        } else {
                            canvas.drawCircle(x, bottom - dp(context, 2), dp(context, 2).toFloat(), paint)
                        }
                    }
                    paint.color = palette.muted
                    paint.textSize = scaled
                    paint.textAlign = Paint.Align.CENTER
                    canvas.drawText(label, x, height.toFloat() - dp(context, 3), paint)
                }
            }
        }
        // The spoken text reads every label with its character count, or with the not-recorded
        // text when the count is null.
        view.contentDescription = values.joinToString("，") { (label, count) ->
            "$label：${count?.let { "$it 字符" } ?: "未统计"}"
        }
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        if (action != null) {
            view.isFocusable = true
            UiStyle.onClick(view, action = action)
        }
        box.addView(view, LinearLayout.LayoutParams(-1, dp(context, 118)))
    }

    /**
     * Dates fill a 7-column, 5-row grid in row-major order: index % 7 gives the column and index /
     * 7 gives the row. Shading comes from the day's "source.manual" count. Days with no count use
     * the utility colour when coverage is known and the background colour when coverage is "未统计".
     * "部分记录" days also get a small corner dot.
     */
    fun heatmap(
        box: LinearLayout,
        state: InputStatistics.State,
        dates: List<LocalDate>,
        action: () -> Unit,
    ) {
        val context = box.context
        val palette = AppUi.colors(context)
        val view = object : View(context) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            private fun contrast(first: Int, second: Int): Float {
                // This is the WCAG contrast ratio, (L1 + 0.05) / (L2 + 0.05), where L1 is the
                // lighter luminance.
                val lighter = maxOf(Color.luminance(first), Color.luminance(second)) + 0.05f
                val darker = minOf(Color.luminance(first), Color.luminance(second)) + 0.05f
                return lighter / darker
            }

            override fun onDraw(canvas: Canvas) {
                val cell = width / 7f
                val rowHeight = height / 5f
                val inset = dp(context, 3).toFloat()
                dates.forEachIndexed { index, date ->
                    val key = date.toString()
                    val day = state.days[key]
                    val count = day?.count("source.manual") ?: 0L
                    val coverage = state.coverageLabel(key)
                    val unknown = coverage == "未统计"
                    val left = index % 7 * cell
                    val top = index / 7 * rowHeight
                    paint.color = when {
                        count > 0 -> {
                            // There are three intensity steps. For example, 250 falls in the
                            // 100–999 band and gets weight 0.55, while 1,000 or more gets full
                            // accent.
                            val weight = when {
                                count >= 1_000 -> 1f
                                count >= 100 -> 0.55f
                                else -> 0.22f
                            }
                            blend(palette.surface, palette.accent, weight)
                        }
                        !unknown -> palette.utility
                        else -> palette.background
                    }
                    canvas.drawRoundRect(
                        left + inset,
                        top + inset,
                        left + cell - inset,
                        top + rowHeight - inset,
                        dp(context, 6).toFloat(),
                        dp(context, 6).toFloat(),
                        paint,
                    )
                    // 以最终格子色为准选择数字颜色，对比不足时换到黑白中对比更高的一侧。
                    val fill = paint.color
                    // The digit colour is whichever of ink and onAccent contrasts more with the
                    // cell. If even that is below 4.5, the WCAG AA level for normal text, black or
                    // white is used instead. Zero-count cells always use muted.
                    val candidate = listOf(palette.ink, palette.onAccent).maxBy { contrast(fill, it) }
                    paint.color = when {
                        count == 0L -> palette.muted
                        contrast(fill, candidate) < 4.5f -> listOf(Color.BLACK, Color.WHITE).maxBy { contrast(fill, it) }
                        else -> candidate
                    }
                    paint.textSize = 11 * resources.displayMetrics.scaledDensity
                    paint.textAlign = Paint.Align.CENTER
                    // The first day of a month shows the month as well, so March 1 becomes "3/1".
                    val label = if (date.dayOfMonth == 1) "${date.monthValue}/1" else "${date.dayOfMonth}"
                    // ascent is negative, so subtracting half of ascent + descent centres the
                    // glyphs vertically on the middle of the cell.
                    canvas.drawText(label, left + cell / 2, top + rowHeight / 2 - (paint.ascent() + paint.descent()) / 2, paint)
                    if (coverage == "部分记录") {
                        canvas.drawCircle(
                            left + cell - inset - dp(context, 4),
                            top + rowHeight - inset - dp(context, 4),
                            dp(context, 1).toFloat(),
                            paint,
                        )
                    }
                }
            }
        }
        // The spoken text gives the first and last dates of the range, and the whole view is one
        // focusable target that calls action.
        view.contentDescription = "输入日历，${dates.first()} 至 ${dates.last()}，点击按日期查看"
        view.isFocusable = true
        UiStyle.onClick(view, action = action)
        box.addView(view, LinearLayout.LayoutParams(-1, dp(context, 150)))
    }

    /**
     * Each RGB channel is mixed linearly and truncated to an integer, and the alpha channel is
     * dropped. A ratio of 0 gives a, 1 gives b, and red values of 100 and 200 at 0.45 give 145.
     */
    fun blend(a: Int, b: Int, ratio: Float): Int = Color.rgb(
        (Color.red(a) * (1 - ratio) + Color.red(b) * ratio).toInt(),
        (Color.green(a) * (1 - ratio) + Color.green(b) * ratio).toInt(),
        (Color.blue(a) * (1 - ratio) + Color.blue(b) * ratio).toInt(),
    )
}
