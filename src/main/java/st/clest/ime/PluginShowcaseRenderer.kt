/*
 * Draws a fixed 360x208 logical scene onto any canvas size, scaled uniformly and centered. The
 * caller passes a phase from 0 to 1. `featured` turns that phase into one highlighted plugin, and
 * the fractional remainder within that plugin's slice times the fade-ins of its demo panel. In
 * still mode every plugin is instead laid out as a static card. All drawing shares one Paint, and
 * `text` and `tile` overwrite style, color, alpha and typeface before each use, so any new helper
 * must set every property it relies on.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.min

/** Draws the plugin showcase scene. */
class PluginShowcaseRenderer(private val context: Context) {
    private val colors = AppUi.colors(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val small = Typeface.create("sans-serif", Typeface.NORMAL)
    /**
     * Clamped to 1..1.3 so large system text can enlarge labels by at most 30% inside the fixed
     * layout, and smaller settings never shrink them.
     */
    private val fontScale = context.resources.configuration.fontScale.coerceIn(1f, 1.3f)
    private val plugins = FeaturePlugins.catalog
    /**
     * One icon per plugin in catalog order; `icon(index)` relies on this parallel indexing.
     */
    private val icons = plugins.map { AppIcon(context, it.id, colors.accent) }
    private val arrow = AppIcon(context, "arrow", colors.accent)
    private val codeSample by lazy {
        val code = DoublePinyinSchemes.examples(context).getString("中国")
        // Splits the code into two-letter keystroke pairs separated by two spaces, e.g. a
        // four-letter code becomes "ab  cd".
        code.chunked(2).joinToString("  ") { it }
    }
    private val emoji by lazy { EmojiCatalog.load(context) }
    /**
     * The still layout reads `samples[index]` for every plugin, so this list needs an entry for
     * each catalog position, in the same order.
     */
    private val samples = listOf(
        "中国", "完整分类表情", "好的，稍后回复。", "会议改到三点。", "你好", "See you on Friday.",
    )

    /** Index of the plugin featured at the given phase; the phase is clamped so the index stays in range. */
    internal fun featured(phase: Float): Int {
        // The upper bound stays just below 1 so phase 1 still maps to the last index: with 6
        // plugins, 0.5 gives 3 and 1.0 gives (0.99999*6).toInt() = 5, not 6.
        val safe = phase.coerceIn(0f, 0.99999f)
        return (safe * plugins.size).toInt()
    }

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float = 13f,
        muted: Boolean = false,
        alpha: Float = 1f,
        face: Typeface = font,
    ) {
        paint.style = Paint.Style.FILL
        paint.color = if (muted) colors.muted else colors.ink
        // Clamping keeps out-of-range fade values, including `1f - convertedAlpha`, from wrapping
        // around when converted to 0..255.
        paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        paint.typeface = face
        // Sizes are in logical scene units; the canvas scale set in `draw` enlarges them further.
        paint.textSize = fontScale * size
        canvas.drawText(value, x, y, paint)
    }

    private fun tile(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, selected: Boolean) {
        paint.style = Paint.Style.FILL
        paint.color = if (selected) colors.highlight else colors.surface
        // Alpha is reset because a preceding `text` call may have left the shared paint faded.
        paint.alpha = 255
        canvas.drawRoundRect(x, y, x + w, y + h, 8f, 8f, paint)
        if (selected) {
            paint.style = Paint.Style.STROKE
            // The outline is drawn after the fill. The paint is left in STROKE style, which `text`
            // and `tile` reset to FILL on their next use.
            paint.strokeWidth = .8f
            paint.color = colors.accent
            canvas.drawRoundRect(x, y, x + w, y + h, 8f, 8f, paint)
        }
    }

    private fun icon(canvas: Canvas, index: Int, x: Float, y: Float, size: Float) {
        // Bounds are set on every call because the same drawable is reused at different positions
        // and sizes, for example 16 in the grid and 21 in the demo panel.
        icons[index].setBounds(x.toInt(), y.toInt(), (x + size).toInt(), (y + size).toInt())
        icons[index].draw(canvas)
    }

    /**
     * Draws the story in a 360x208 logical scene. `still` is used for reduced-motion
     * devices and shows all plugins as stable, non-moving specimens.
     */
    fun draw(canvas: Canvas, width: Int, height: Int, phase: Float, still: Boolean = false) {
        if (width <= 0 || height <= 0) return
        // The smaller ratio keeps the whole scene visible. For example, 720x208 gives min(2, 1) =
        // 1, and the next line shifts the scene right by (720-360)/2 = 180.
        val scale = min(width / 360f, height / 208f)
        // Paired with `restoreToCount` at the end, so the translate and scale never leak to the
        // caller's canvas.
        val saved = canvas.save()
        canvas.translate((width - 360 * scale) / 2f, (height - 208 * scale) / 2f)
        canvas.scale(scale, scale)
        if (still) {
            // Two columns of cards, each with the plugin name and a sample line.
            plugins.forEachIndexed { index, plugin ->
                val col = index % 2
                val row = index / 2
                // Columns sit 174 apart and rows 64 apart, leaving 12-unit gaps between 162x56
                // cards.
                val x = 12f + col * 174f
                val y = 12f + row * 64f
                tile(canvas, x, y, 162f, 56f, false)
                icon(canvas, index, x + 10, y + 9, 16f)
                text(canvas, plugin.name, x + 32, y + 23, 12f)
                text(
                    canvas, samples[index], x + 10, y + 44,
                    if (index == 5) 10f else 11f, muted = true, face = small,
                )
            }
        } else {
            // Three columns of compact tiles; the featured plugin is highlighted
            // and demonstrated in the panel below.
            val selected = featured(phase)
            val cellW = 108f
            val cellH = 32f
            // Position inside the featured plugin's slice, from 0 to just under 1: with 6 plugins,
            // phase 0.6 gives 3.6 - 3 = 0.6.
            val local = plugins.size * phase - selected
            plugins.forEachIndexed { index, plugin ->
                val x = 12f + (index % 3) * 114f
                val y = 12f + (index / 3) * 40f
                val active = index == selected
                tile(canvas, x, y, cellW, cellH, active)
                icon(canvas, index, x + 8, y + 8, 16f)
                text(canvas, plugin.name, x + 30, y + 21, 10f)
            }
            tile(canvas, 12f, 98f, 336f, 98f, false)
            // The input fades in over roughly the first third of the slice and the converted
            // result over 0.35–0.62, so the result always appears after its input.
            val typedAlpha = demoRange(local, 0.06f, 0.30f)
            val convertedAlpha = demoRange(local, 0.35f, 0.62f)
            val label = plugins[selected].purpose
            text(canvas, label, 26f, 120f, 11f, muted = true, alpha = typedAlpha, face = small)
            // Any plugin id not listed here falls through to the translation demo in `else`.
            when (plugins[selected].id) {
                "common" -> {
                    text(canvas, "好的，稍后回复。", 26f, 157f, 22f, alpha = typedAlpha)
                    text(canvas, "保存一次，随时取用", 26f, 181f, 11f, muted = true)
                }
                "copied" -> {
                    icon(canvas, selected, 26f, 138f, 21f)
                    text(canvas, "会议改到三点。", 58f, 156f, 21f, alpha = typedAlpha)
                    text(canvas, "找回复制过的文字", 26f, 181f, 11f, muted = true)
                }
                "double_pinyin" -> {
                    text(canvas, codeSample, 26f, 156f, 24f, alpha = typedAlpha)
                    // Fixed logical bounds placing the arrow between the code and the converted
                    // characters.
                    arrow.setBounds(192, 138, 210, 156); arrow.draw(canvas)
                    text(canvas, "中国", 230f, 156f, 24f, alpha = convertedAlpha)
                    text(canvas, "两键一个音节", 26f, 181f, 11f, muted = true)
                }
                "emoji" -> {
                    // The first emoji of up to seven categories, fading in one after another.
                    val base = emoji.categories.take(7)
                    base.forEachIndexed { index, category ->
                        val alpha = demoRange(local, .04f + index * .055f, .22f + index * .055f)
                        text(canvas, category.entries.first(), 27f + index * 44f, 159f, 24f,
                            alpha = alpha, face = emoji.typeface)
                    }
                    text(canvas, "完整面板，按分类挑选", 26f, 181f, 11f, muted = true)
                }
                "input" -> {
                    icon(canvas, selected, 26f, 138f, 21f)
                    text(canvas, "你好", 58f, 156f, 24f, alpha = typedAlpha)
                    text(canvas, "找回刚才写过的文字", 26f, 181f, 11f, muted = true)
                }
                else -> {
                    // Crossfade: the two lines' alphas always sum to 1, so the original gives way
                    // to the translation.
                    text(canvas, "周五见。", 26f, 150f, 20f, alpha = 1f - convertedAlpha)
                    text(canvas, "See you on Friday.", 26f, 156f, 19f, alpha = convertedAlpha)
                    text(canvas, "先看译文，再确认替换", 26f, 181f, 11f, muted = true)
                }
            }
        }
        canvas.restoreToCount(saved)
    }
}
