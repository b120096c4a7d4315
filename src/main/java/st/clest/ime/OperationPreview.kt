/*
 * A floating preview view that draws an OperationHint in one of three forms: a single centered
 * label, a row of equal-width choice cells with a highlight slot, or a list of numbered phrase
 * rows whose selected row scrolls when it is too long to fit. show() is the only way to set the
 * hint. It compares the new hint with the previous one to decide whether to reset phrase caches,
 * how wide the view should be, whether to request layout, and whether to fade in or slide the
 * highlight. onMeasure reads desiredWidth and preferredHeightDp. onDraw hands phrase hints to
 * drawPhrases, which keeps redrawing itself through phraseFrame while a phrase is scrolling.
 */
package st.clest.ime

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import kotlin.math.ceil

class OperationPreview(context: Context, private val emoji: EmojiCatalog) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val font = Typeface.create("sans-serif", Typeface.NORMAL)
    private var hint: OperationHint? = null
    private var desiredWidth = 0f
    /**
     * Fractional index of the highlighted cell or row. It can hold values between integers while
     * slotAnimator runs, and drawing places the highlight at slot times the cell or row size.
     */
    private var slot = 0f
    private var slotAnimator: ValueAnimator? = null
    /**
     * Cached measurements, one per phrase choice. show() clears the cache when the choice list
     * changes, and drawPhrases rebuilds it when the available width or the font scale changes.
     */
    private var phraseLines = emptyList<PhraseLine>()
    /**
     * Starts at -1 so the first check against a maxWidth of zero or more never matches and the
     * cache is built.
     */
    private var phraseLineWidth = -1f
    private var phraseFontScale = 0f
    private var phraseLayout: StaticLayout? = null
    /**
     * Uptime at which the current selection began. The scrolling phase of the selected phrase is
     * computed from the time elapsed since then.
     */
    private var phraseSelectedAt = 0L
    private var phraseScrollPx = 0f
    /**
     * Posted once per frame while a phrase is scrolling. It is removed before each phrase draw and
     * on selection changes, so at most one frame callback stays pending.
     */
    private val phraseFrame = Runnable { invalidate() }

    init {
        background = UiStyle.rounded(UiStyle.palette(context).surface, dp(16f), UiStyle.palette(context).line)
        elevation = dp(2f)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        visibility = INVISIBLE
    }

    private fun dp(value: Float) = value * density

    /**
     * Phrase hints get 8dp plus 28dp per row, so three phrases give 92dp. Hints with choices get
     * 40dp, and plain labels get 32dp.
     */
    val preferredHeightDp: Int
        get() = when {
            hint?.kind == "phrase" -> 8 + hint!!.choices.size * 28
            hint?.choices?.isNotEmpty() == true -> 40
            else -> 32
        }

    private fun naturalWidth(value: OperationHint): Float {
        if (value.kind == "phrase") return dp(280f)
        paint.typeface = font
        if (value.choices.isEmpty()) {
            paint.textSize = dp(14f)
            val text = if (value.kind == "ai" && value.counter.isNotEmpty()) {
                "${value.title} · 全文 · 00000 字"
            } else value.compactLabel
            // The 24dp added here matches the 12dp side padding used when drawing, and the result
            // is never narrower than 56dp.
            return maxOf(dp(56f), maxOf(paint.measureText(text), paint.measureText(value.compactLabel)) + dp(24f))
        }
        paint.typeface = if (value.kind == "emoji") emoji.typeface else font
        paint.textSize = dp(if (value.kind == "delete_action") 14f else 24f)
        // Each cell is sized to the widest choice plus 12dp, and never less than 36dp.
        val cellSize = kotlin.math.max(dp(36f), value.choices.maxOfOrNull { paint.measureText(it) + dp(12f) } ?: 0f)
        val actionLeft = if (value.kind == "delete_action") dp(60f) else if (value.title.isEmpty()) 0f else dp(64f)
        // Example: five emoji choices that all fit in 36dp, with a nonempty title, give 64 + 8 + 8
        // + 5 × 36 = 260dp.
        return actionLeft + dp(8f) + dp(8f) + cellSize * value.choices.size
    }

    fun show(value: OperationHint?) {
        // Returns early when the new hint equals the current one, so repeated calls with the same
        // hint keep the running animations and marquee timing.
        if (hint == value) return
        val previous = hint
        hint = value
        // The phrase cache survives only when both the old and new hints are phrase hints with the
        // same choices.
        if (value?.kind != "phrase" || previous?.kind != "phrase" || previous.choices != value.choices) phraseLines = emptyList()
        // The marquee restarts from its start (timer reset, scroll zero, layout dropped) whenever
        // the phrase selection changes, not only when the choices change.
        if (value?.kind != "phrase" || previous?.kind != "phrase" || previous.selected != value.selected || previous.choices != value.choices) {
            removeCallbacks(phraseFrame)
            phraseSelectedAt = SystemClock.uptimeMillis()
            phraseScrollPx = 0f
            phraseLayout = null
        }
        // Appearing from hidden or hiding cancels any running fade and restores full alpha and
        // rest position.
        if (value == null || previous == null) {
            animate().cancel()
            alpha = 1f
            translationY = 0f
        }
        slotAnimator?.cancel()
        slotAnimator = null
        if (value == null) {
            desiredWidth = 0f
            contentDescription = null
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            visibility = INVISIBLE
        } else {
            val measured = naturalWidth(value).coerceAtMost(dp(280f))
            // Within one kind, other than notice, the width only grows, so stepping through hints
            // does not make the preview shrink. A notice, or a change of kind, takes the freshly
            // measured width.
            val nextWidth = if (previous?.kind == value.kind && value.kind != "notice") {
                kotlin.math.max(desiredWidth, measured)
            } else {
                measured
            }
            // Layout is also requested when the kind or the choice count changes, because
            // preferredHeightDp depends on both.
            if (desiredWidth != nextWidth || previous?.kind != value.kind || previous?.choices?.size != value.choices.size) {
                desiredWidth = nextWidth
                requestLayout()
            }
            contentDescription = value.description
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            visibility = VISIBLE
            // Fades in and rises by 2dp only when the view is appearing from no hint.
            if (previous == null && isAttachedToWindow && UiStyle.motionEnabled()) {
                alpha = 0f
                translationY = dp(2f)
                animate().alpha(1f).translationY(0f).setDuration(120).setInterpolator(UiStyle.ease).start()
            }
            if (value.selected >= 0) {
                // The highlight slides only between selections of the same kind over identical
                // choices. For example, slot 1 moves to 3 over 120ms. In every other case it jumps
                // straight to the new index.
                if (previous?.kind == value.kind && previous.selected >= 0 && previous.choices == value.choices &&
                    isAttachedToWindow && UiStyle.motionEnabled()
                ) {
                    slotAnimator = ValueAnimator.ofFloat(slot, value.selected.toFloat()).apply {
                        duration = 120
                        interpolator = UiStyle.ease
                        addUpdateListener { slot = it.animatedValue as Float; invalidate() }
                        start()
                    }
                } else slot = value.selected.toFloat()
            }
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Falls back to 56dp when no width has been computed yet.
        setMeasuredDimension(
            resolveSize(desiredWidth.takeIf { it > 0f }?.ceilToInt() ?: dp(56f).ceilToInt(), widthMeasureSpec),
            resolveSize(dp(preferredHeightDp.toFloat()).ceilToInt(), heightMeasureSpec)
        )
    }

    private fun text(canvas: Canvas, value: String, left: Float, right: Float, size: Float, color: Int) {
        paint.typeface = font
        paint.textSize = dp(size)
        paint.color = color
        val fitted = TextUtils.ellipsize(value, paint, (right - left).coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()
        // Centers the glyphs vertically. With ascent -13 and descent 4, the baseline is height/2 +
        // 4.5.
        val baseline = height / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(fitted, (left + right - paint.measureText(fitted)) / 2f, baseline, paint)
    }

    override fun onDraw(canvas: Canvas) {
        val value = hint ?: return
        if (value.kind == "phrase") {
            drawPhrases(canvas, value)
            return
        }
        val colors = UiStyle.palette(context)
        // Uses the danger color for destructive hints and for titles containing 无匹配. All other
        // hints use the accent color.
        val semantic = when {
            value.destructive || value.title.contains("无匹配") -> colors.danger
            else -> colors.accent
        }
        if (value.choices.isEmpty()) {
            val label = if (value.kind == "ai" && value.counter.isNotEmpty()) {
                val suffix = " · ${value.counter}"
                paint.typeface = font; paint.textSize = dp(14f)
                // Only the title is shortened, so the counter suffix stays fully visible.
                val maxTitle = (width - dp(24f) - paint.measureText(suffix)).coerceAtLeast(0f)
                TextUtils.ellipsize(value.title, paint, maxTitle, TextUtils.TruncateAt.END).toString() + suffix
            } else value.compactLabel
            text(canvas, label, dp(12f), width - dp(12f), 14f, if (value.kind == "notice") colors.ink else semantic)
            return
        }
        val labelWidth = when {
            value.kind == "delete_action" -> dp(60f)
            value.title.isEmpty() -> 0f
            else -> dp(64f).coerceAtMost(width * 0.28f)
        }
        val inset = dp(8f) + labelWidth
        if (labelWidth > 0f) {
            text(
                canvas,
                if (value.title.contains("无匹配")) "无匹配" else value.title,
                dp(8f),
                inset,
                13f,
                semantic
            )
        }
        // choices is not empty at this point, because empty lists returned above, so the division
        // is defined.
        val cellWidth = ((width - inset - dp(8f)) / value.choices.size).coerceAtLeast(0f)
        val slotTop = dp(4f)
        val slotBottom = (height - dp(4f)).coerceAtLeast(slotTop)
        if (value.selected >= 0) {
            paint.color = colors.highlight
            // The highlight is drawn at the fractional slot and inset 2dp from the cell edges,
            // which lets it glide between cells during animation.
            canvas.drawRoundRect(
                inset + slot * cellWidth + dp(2f),
                slotTop,
                inset + (slot + 1) * cellWidth - dp(2f),
                slotBottom,
                dp(10f),
                dp(10f),
                paint
            )
        }
        value.choices.forEachIndexed { index, choice ->
            val emojiText = value.kind == "emoji"
            paint.typeface = if (emojiText) emoji.typeface else font
            // The font size is capped at the view height minus 6dp before it is fitted to the cell
            // width.
            paint.textSize = dp(if (value.kind == "delete_action") 14f else 24f).coerceAtMost((height - dp(6f)).coerceAtLeast(0f))
            val maxGlyphWidth = (cellWidth - dp(8f)).coerceAtLeast(0f)
            val textWidth = paint.measureText(choice).coerceAtLeast(1f)
            // Glyphs are shrunk to fit, never enlarged. For example, a 48dp-wide choice in a 32dp
            // glyph area is scaled by 2/3.
            paint.textSize = paint.textSize * (maxGlyphWidth / textWidth).coerceAtMost(1f)
            paint.color = if (index == value.selected) semantic else colors.ink
            val x = inset + (index + 0.5f) * cellWidth - paint.measureText(choice) / 2f
            val baseline = height / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
            canvas.drawText(choice, x, baseline, paint)
        }
    }

    private fun drawPhrases(canvas: Canvas, value: OperationHint) {
        val colors = UiStyle.palette(context)
        val fontScale = resources.configuration.fontScale.coerceIn(1f, 1.3f)
        // Collapsed when the view is shorter than the full list. Then only the selected phrase is
        // shown, or a prompt if nothing is selected.
        val collapsed = height < dp(value.choices.size * 28f + 8f)
        val labels = if (collapsed) listOf(value.choices.getOrNull(value.selected) ?: "下拉选择常用内容") else value.choices
        val rowHeight = dp(28f).coerceAtMost((height - dp(8f)).coerceAtLeast(0f))
        val rowLeft = dp(12f)
        val textLeft = rowLeft + dp(22f)
        val maxWidth = (width - textLeft - dp(12f)).coerceAtLeast(0f)
        paint.typeface = font
        paint.textSize = dp(14f) * fontScale
        // The cached ellipsized lines depend on width and font scale. Rebuilding them also
        // restarts the marquee.
        if (phraseLines.isEmpty() || phraseLineWidth != maxWidth || phraseFontScale != fontScale) {
            phraseLines = value.choices.map { choice ->
                PhraseLine(
                    choice,
                    Layout.getDesiredWidth(choice, paint),
                    TextUtils.ellipsize(choice, paint, maxWidth, TextUtils.TruncateAt.END).toString()
                )
            }
            phraseLineWidth = maxWidth
            phraseFontScale = fontScale
            phraseLayout = null
            phraseScrollPx = 0f
            phraseSelectedAt = SystemClock.uptimeMillis()
        }
        // Any pending frame is dropped here, and a new one is posted only if a phrase actually
        // scrolls during this draw.
        removeCallbacks(phraseFrame)
        labels.indices.forEach { index ->
            if (value.selected < 0 || (!collapsed && index != value.selected)) return@forEach
            paint.color = colors.highlight
            val displayedSlot = if (collapsed) 0 else index
            val slotPosition = if (collapsed) 0f else slot
            // When not collapsed, the highlight follows the animated slot rather than index, so it
            // slides between rows.
            if (displayedSlot == if (collapsed) 0 else value.selected) canvas.drawRoundRect(dp(4f), dp(4f) + slotPosition * rowHeight, width - dp(4f), dp(4f) + (slotPosition + 1) * rowHeight, dp(8f), dp(8f), paint)
        }
        labels.forEachIndexed { index, label ->
            paint.typeface = font
            paint.textSize = dp(14f) * fontScale
            paint.color = if (value.selected >= 0 && (collapsed || index == value.selected)) colors.accent else colors.ink
            // When collapsed with no selection, number is 0 and the check below skips drawing it.
            val number = if (collapsed) value.selected + 1 else index + 1
            val prepared = phraseLines.getOrNull(if (collapsed) value.selected else index)
            val baseline = dp(4f) + (index + 0.5f) * rowHeight - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
            if (number > 0) canvas.drawText("$number", rowLeft, baseline, paint)
            val selected = value.selected >= 0 && (collapsed || index == value.selected)
            // Scrolls only the selected phrase, and only when it is wider than the text area while
            // the view is visible and attached and motion is enabled.
            val animate = selected && prepared != null && prepared.width > maxWidth && maxWidth > 0f &&
                isAttachedToWindow && isShown && UiStyle.motionEnabled()
            if (animate) {
                // Marquee cycle: 500 ms pause, scroll at 28dp per second, then 800 ms hold at the end.
                val overflow = prepared.width - maxWidth
                // Example: an overflow of 56dp scrolls for 2000ms, giving a full cycle of 500 +
                // 2000 + 800 = 3300ms that repeats.
                val cycleMs = ceil(1000f * (overflow / dp(28f))).toLong()
                val sinceSelected = (SystemClock.uptimeMillis() - phraseSelectedAt).coerceAtLeast(0L)
                val phase = sinceSelected % (cycleMs + 500L + 800L)
                val elapsed = (phase - 500L).coerceAtLeast(0L)
                phraseScrollPx = (elapsed / 1000f * dp(28f)).coerceAtMost(overflow)
                // The single-line layout is built at the phrase's full width and reused until
                // show() or a cache rebuild clears it.
                val displayed = phraseLayout ?: StaticLayout.Builder.obtain(
                    prepared.full,
                    0,
                    prepared.full.length,
                    TextPaint(paint),
                    ceil(prepared.width).toInt().coerceAtLeast(1)
                ).setIncludePad(false).setMaxLines(1).build().also { phraseLayout = it }
                canvas.save()
                canvas.clipRect(textLeft, dp(4f) + index * rowHeight, width - dp(12f), dp(4f) + (index + 1) * rowHeight)
                // Aligns the layout's first baseline with the row baseline, then shifts it left by
                // the current scroll.
                canvas.translate(textLeft - phraseScrollPx, baseline - displayed.getLineBaseline(0))
                displayed.draw(canvas)
                canvas.restore()
                postOnAnimation(phraseFrame)
            } else {
                // Resets the scroll when the selected phrase no longer scrolls.
                if (selected) phraseScrollPx = 0f
                canvas.drawText(
                    prepared?.fitted ?: TextUtils.ellipsize(label, paint, maxWidth, TextUtils.TruncateAt.END).toString(),
                    textLeft, baseline, paint
                )
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Clearing the hint on detach cancels animations and pending frames and hides the view.
        show(null)
        super.onDetachedFromWindow()
    }

    /**
     * Holds the full phrase, its unwrapped width at the current paint, and the version ellipsized
     * to the row width.
     */
    private data class PhraseLine(val full: String, val width: Float, val fitted: String)

    private fun Float.ceilToInt() = kotlin.math.ceil(this).toInt()
}
