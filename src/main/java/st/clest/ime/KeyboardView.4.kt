package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.pow

class KeyboardView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val regularFont = Typeface.create("sans-serif", Typeface.NORMAL)
    private val motion = KeyboardMotion { invalidate() }
    private var targets = mutableListOf<Target>()
    private var onContentTopChanged: (() -> Unit)? = null
    private var origin: Target? = null
    private val typingTouches = mutableListOf<TypingTouch>()
    private var scrollDragging = false
    private var learningHints: DoublePinyinHints? = null
    private var gesture = KeyGesture()
    private var panel: String? = null
    private var aiId: String? = null
    private var expanded = false
    private var keyLayout = KeyLayout.LETTERS
    private var drawnContentTop = -1

    private fun add(c: Canvas, name: String, label: String, l: Float, t: Float, r: Float, b: Float, data: String, hint: String = "", key: Boolean = false) {
        // Delete always carries the undo corner icon, so it counts as hinted and its main icon
        // sits 4dp lower.
        val hintedIcon = if (name == "delete") "undo" else null
        val hasHint = hint.isNotEmpty() || hintedIcon != null
        val b2r = RectF(l, t, r, b)
        val td = identify(Target(name, label, b2r, data, hint, key = key))
        targets.add(td)
        val touched = when {
            // While scroll-dragging, no key shows as pressed.
            scrollDragging -> false
            name == "learn" && getLearningHintVisible() -> true
            origin?.virtualId == td.virtualId -> true
            typingTouches.any { !it.released && it.target.virtualId == td.virtualId } -> true
            else -> false
        }
        // A touched key follows the press animation, and the last released key follows the release
        // fade. All others are unpressed.
        val pressed = if (touched) motion.pressAmount(td.virtualId) else if (motion.releasedId == td.virtualId) motion.release else 0f
        val utility = name in setOf("mode", "emoji", "symbols", "delete", "backspace")
        val settingsKey = panel in setOf("menu", "edit") && key
        val primaryCandidate = name == "candidate" && data == getSnapshot().optJSONArray("candidates")?.optJSONObject(0)?.optString("id")
        val aiCandidate = name == "candidate" && data == aiId
        var fill = when {
            name == "enter" -> getPalette().accent
            settingsKey -> getPalette().key
            utility -> getPalette().utility
            else -> getPalette().key
        }
        c.save()
        if (key && pressed > 0f) {
            // The squash is stronger vertically than horizontally. At full press the width is
            // 98.4% and the height 97.6%, both around the key center.
            val scale = 1f - 0.016f * pressed
            c.scale(scale, 1f - 0.024f * pressed, b2r.centerX(), b2r.centerY())
        }
        val keyInset = d(if (settingsKey) 5f else 2f)
        val rect = RectF(l + keyInset, t + d(if (settingsKey) 5f else 3f), r - keyInset, b - d(if (settingsKey) 5f else 3f))
        if (key) {
            val radius = d(if (settingsKey) 16f else 9f)
            paint.color = getPalette().shadow
            // The shadow offset shrinks from 0.8dp to 0.32dp at full press, so the key looks
            // pushed down.
            c.drawRoundRect(RectF(rect).apply { offset(0f, d(0.8f) * (1f - 0.6f * pressed)) }, radius, radius, paint)
            paint.color = blend(fill, if (name == "enter") getPalette().onAccent else getPalette().highlight, 0.30f * pressed)
            c.drawRoundRect(rect, radius, radius, paint)
        } else if (pressed > 0f || primaryCandidate || aiCandidate || name == "paste_suggestion" || name == "draft") {
            paint.color = blend(getBg(), getPalette().highlight, if (pressed > 0f) pressed else 0.55f)
            c.drawRoundRect(RectF(l + d(3f), t + d(7f), r - d(3f), b - d(7f)), d(10f), d(10f), paint)
        }
        val ink = when {
            name == "enter" -> getPalette().onAccent
            primaryCandidate || aiCandidate -> getGreen()
            else -> getInk()
        }
        if (settingsKey) {
            val iconX = b2r.left + d(29f)
            val textX = b2r.left + d(56f)
            paint.color = getPalette().highlight
            c.drawRoundRect(RectF(iconX - d(18f), b2r.centerY() - d(18f), iconX + d(18f), b2r.centerY() + d(18f)), d(12f), d(12f), paint)
            UiStyle.icon(c, name, iconX, b2r.centerY(), d(22f), getGreen())
            text(c, label, textX, b2r.centerY() + d(5f), 14f, getInk())
        } else if (name == "letter" && getLearningHintVisible()) {
            val spec = learningHints?.keys?.get(label)
            text(c, label, b2r.centerX(), b2r.top + d(29f), 20f, getInk(), true)
            if (spec != null) {
                val consonants = spec.initials.joinToString("/")
                text(c, fitLabel(consonants, b2r.width() - d(8f), 8.5f), b2r.centerX(), b2r.top + d(12f), 8.5f, getGreen(), true)
                spec.finals.take(2).forEachIndexed { index, value ->
                    val extra = if (index == 1 && spec.finals.size > 2) "+" else ""
                    text(c, fitLabel(value + extra, b2r.width() - d(8f), 9f), b2r.centerX(), b2r.top + d(41f + index * 10f), 9f, getPalette().muted, true)
                }
                if (spec.exceptions.isNotEmpty()) {
                    text(c, "·", b2r.right - d(7f), b2r.top + d(13f), 10f, getGreen(), true)
                }
            }
        } else if ((name == "letter" || name == "delete") && motion.pullId == td.virtualId && motion.pull > 0f) {
            drawPulledKey(c, b2r, rect, name, label, hint, motion.pull)
        } else {
            var visual = label
            // For enter, the icon is tried only when the label is "↵". Otherwise the && skips the
            // call and the label is drawn as text.
            val draw = name != "enter" || visual == "↵"
            val centerY = b2r.centerY() + d(if (hasHint) 4f else 0f)
            if (!(draw && UiStyle.icon(c, name, b2r.centerX(), centerY, d(if (key) 23f else 20f), ink))) {
                val base = when {
                    name == "emoji_commit" -> 27f
                    name == "symbol_commit" -> {
                        val available = b2r.width() - d(8f)
                        paint.typeface = regularFont
                        paint.textSize = d(22f)
                        // The font shrinks from 22 so the text fits the key minus 8dp. For
                        // example, 80px measured at 22 in 40px of room gives 11. coerceAtLeast(1f)
                        // keeps empty text from dividing by zero.
                        minOf(22f, 22f * available / paint.measureText(visual).coerceAtLeast(1f))
                    }
                    name == "candidate" -> if (expanded) 18f else 19f
                    name == "letter" || (name == "literal" && keyLayout == KeyLayout.NUMBERS) -> 23f
                    name in setOf("emoji_category", "symbol_category") -> 12f
                    name == "literal" -> 21f
                    name == "mode" && visual == "中" -> 20f
                    else -> 14f
                }
                if (name !in setOf("emoji_commit", "symbol_commit")) {
                    val letterText = if (name == "letter" && origin?.virtualId == td.virtualId && gesture.mode == "uppercase" && gesture.selected) visual.uppercase() else visual
                    visual = fitLabel(letterText, b2r.width() - d(10f), base)
                }
                paint.textSize = d(base)
                paint.typeface = regularFont
                // Subtracting half of ascent plus descent (ascent is negative) centers the glyphs
                // vertically on centerY.
                val baseline = centerY - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
                text(c, visual, b2r.centerX(), baseline, base, if (name in setOf("emoji_category", "symbol_category")) { if (data == getActiveCategory()) getGreen() else getPalette().muted } else ink, true)
            }
            if (hintedIcon != null) {
                UiStyle.icon(c, hintedIcon, r - d(10.5f), t + d(9.5f), d(9f), getPalette().muted)
            } else if (hint.isNotEmpty()) {
                paint.textAlign = Paint.Align.RIGHT
                paint.color = if (name == "enter") getPalette().onAccent else getPalette().muted
                paint.typeface = regularFont
                paint.textSize = d(9f)
                c.drawText(fitLabel(hint, b2r.width() - d(8f), 9f), r - d(6f), t + d(13f), paint)
            }
        }
        c.restore()
    }

    private fun drawPulledKey(c: Canvas, bounds: RectF, rect: RectF, name: String, letter: String, hint: String, progress: Float) {
        c.save()
        // This clips so the sliding letter and hint never draw outside the key face.
        c.clipRect(rect)
        paint.typeface = regularFont
        paint.textSize = d(23f)
        val letterBaseline = bounds.centerY() + d(4f) - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        // The letter fades quadratically, so it is mostly gone early in the pull: at progress 0.5
        // the alpha is 255 × 0.25 ≈ 63.
        val letterAlpha = (255 * (1f - progress).pow(2)).toInt()
        val letterColor = Color.argb(letterAlpha, Color.red(getInk()), Color.green(getInk()), Color.blue(getInk()))
        if (name == "delete") {
            UiStyle.icon(c, name, bounds.centerX(), bounds.centerY() + d(4f + 16f * progress), d(23f), letterColor)
        } else {
            text(c, letter, bounds.centerX(), letterBaseline + d(16f) * progress, 23f, letterColor, true)
        }
        if (name == "delete") {
            // The undo icon travels from its resting corner spot (r − 10.5dp, t + 9.5dp, as in
            // add) to the letter's spot, growing from 9dp to 24dp.
            val indicatorX = bounds.right - d(10.5f) + (bounds.centerX() - bounds.right + d(10.5f)) * progress
            val indicatorY = bounds.top + d(9.5f) + (bounds.centerY() + d(4f) - bounds.top - d(9.5f)) * progress
            val action = blend(getPalette().muted, getGreen(), progress)
            UiStyle.icon(c, "undo", indicatorX, indicatorY, d(9f + 15f * progress), action)
            // The early return must still restore, to balance the save above.
            c.restore()
            return
        }
        paint.textSize = d(24f)
        // This is the largest hint size, capped at 24, whose width fits the key minus 4dp. For
        // example, a hint measuring 80px at 24 in 40px of room gives 12. coerceAtLeast(1f) keeps
        // an empty hint from dividing by zero.
        val indicatorSize = minOf(24f, 24f * (rect.width() - d(4f)) / paint.measureText(hint).coerceAtLeast(1f))
        // This grows from the resting 9 size at progress 0 to indicatorSize at progress 1.
        val currentSize = 9f + (indicatorSize - 9f) * progress
        paint.textSize = d(currentSize)
        val width = paint.measureText(hint)
        val indicatorRight = bounds.right - d(6f)
        // The hint is drawn centered, so its center starts half its width left of r − 6dp. That
        // matches the right-aligned resting hint drawn in add.
        val startX = indicatorRight - width / 2f
        val startY = bounds.top + d(13f)
        val indicatorX = startX + (bounds.centerX() - startX) * progress
        val indicatorY = startY + (letterBaseline - startY) * progress
        val indicatorColor = blend(getPalette().muted, getGreen(), progress)
        text(c, hint, indicatorX, indicatorY, currentSize, indicatorColor, true)
        c.restore()
    }

    private fun blend(start: Int, end: Int, amount: Float): Int {
        // The amount is clamped so channels stay between start and end. The result is always
        // opaque.
        val value = amount.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(start) + (Color.red(end) - Color.red(start)) * value).toInt(),
            (Color.green(start) + (Color.green(end) - Color.green(start)) * value).toInt(),
            (Color.blue(start) + (Color.blue(end) - Color.blue(start)) * value).toInt(),
        )
    }

    override fun onDraw(c: Canvas) {
        val contentTop = getContentTop()
        // drawnContentTop starts at -1, so the first draw with any other top notifies. After that,
        // only real changes do.
        if (drawnContentTop != contentTop) {
            drawnContentTop = contentTop
            onContentTopChanged?.invoke()
        }
        val save = c.save()
        c.clipRect(0f, contentTop.toFloat(), width.toFloat(), height.toFloat())
        c.drawColor(getBg())
        drawContents(c)
        c.restoreToCount(save)
    }

    private fun beginContentMotion(
        c: Canvas,
        top: Float,
        bottom: Float = height.toFloat(),
    ): Int {
        val save = c.save()
        // Content is clipped to [top, bottom] while it fades and slides in.
        c.clipRect(0f, top, width.toFloat(), bottom)
        if (motion.entrance < 1f) {
            // Alpha rises from 76% to 100% of 255: 193 at entrance 0, about 224 at 0.5.
            val alpha = (255 * (0.76f + motion.entrance * 0.24f)).toInt()
            c.saveLayerAlpha(0f, top, width.toFloat(), bottom, alpha)
            // Content slides up from 5dp below its place to 0 as entrance reaches 1.
            c.translate(0f, d(5f) * (1f - motion.entrance))
        }
        // The caller restores to this count, which undoes the clip, the layer and the translation
        // together.
        return save
    }
}
