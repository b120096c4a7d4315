/*
 * Animates a key code as a row of boxes lit one after another, with a wider gap and a dot after
 * each pair of keys. show stores the code, builds a spoken description and calls replay. onDraw
 * turns phase times durationMillis into a step count and uses it to set each box's colour, offset
 * and underline.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/** 双拼的每个编码位各两键：每对之间断开，按键顺次逐下点亮。 */
class DoublePinyinCodeView(context: Context) : DemoMotionView(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); textAlign = Paint.Align.CENTER }
    private val box = RectF()
    private var code = ""
    /**
     * Each key gets 720, plus 900 overall, so 4 keys give 3780.
     */
    override val durationMillis: Long get() = code.length * 720L + 900L

    /**
     * chunked(2) groups the keys in pairs, so "abcd" reads as a 然后 b，c 然后 d.
     */
    fun show(value: String) { code = value; contentDescription = "按键顺序：${value.chunked(2).joinToString("，") { it.toList().joinToString(" 然后 ") }}。每两个按键组成一个音节。"; replay() }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (code.isEmpty()) return
        val t = AppUi.colors(context)
        val density = resources.displayMetrics.density
        val gap = 5f * density
        val pairGap = 12f * density
        // (n+1)/2-1 pair gaps are needed, so 5 keys give 2. Box width is capped at 38dp and kept
        // at least 1.
        val w = minOf(38f * density, ((width - (code.length - 1) * gap - ((code.length + 1) / 2 - 1) * pairGap) / code.length).coerceAtLeast(1f))
        val total = code.length * w + (code.length - 1) * gap + ((code.length + 1) / 2 - 1) * pairGap
        var x = (width - total) / 2f
        // The first key starts after 200, then one key per 720. An elapsed 1640 gives step 2,
        // which lights keys 0 and 1.
        val step = ((phase * durationMillis - 200) / 720f).coerceIn(0f, code.length.toFloat())
        code.forEachIndexed { i, ch ->
            val local = (step - i).coerceIn(0f, 1f)
            // pop is nonzero only for the current key, and it lowers that box by pop dp.
            val pop = if (step >= i && step < i + 1f) demoRange(local, 0.10f, 0.28f) * (1f - demoRange(local, 0.65f, 0.90f)) else 0f
            val lit = step >= i + 1f
            box.set(x, 6f * density + pop * density, x + w, height - 9f * density + pop * density)
            paint.style = Paint.Style.FILL; paint.color = demoMix(if (lit) t.highlight else t.surface, t.accent, pop)
            c.drawRoundRect(box, 8f * density, 8f * density, paint); paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.7f * density; paint.color = demoMix(t.line, t.accent, pop); c.drawRoundRect(box, 8f * density, 8f * density, paint)
            paint.style = Paint.Style.FILL; paint.color = demoMix(if (lit) t.accent else t.ink, t.onAccent, pop); paint.textSize = minOf(18f * resources.displayMetrics.scaledDensity, w * 0.60f); c.drawText(ch.toString().uppercase(), box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2f, paint)
            // The underline grows with local and stays full width once the key has passed.
            if (local > 0f) { paint.color = t.accent; box.set(x, height - 4 * density, x + w * local, height - 2 * density); c.drawRoundRect(box, density, density, paint) }
            if (i % 2 == 1 && i < code.lastIndex) { paint.color = t.muted; c.drawCircle(x + w + gap + pairGap / 2f, height / 2f, 1.3f * density, paint) }
            // The pair gap follows every odd index, which matches how total was computed.
            x += w + gap + if (i % 2 == 1) pairGap else 0f
        }
    }
}
