/*
 * Draws an animated sketch of Android's keyboard settings in one of two modes picked by
 * `choosing`. One mode switches cle.st on through a toggle and a confirmation dialog. The other
 * picks it with a radio button. `onDraw` works in a fixed 340 by 240 space scaled to fit the view,
 * and derives every moving part from the inherited `phase` through `demoRange` windows. Colors are
 * blended with `demoMix`. `box` and `text` share one `Paint` and `RectF`, so each call sets the
 * style and color it needs. The status line at the bottom follows the same windows as the drawing.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

class SetupDemoView @JvmOverloads constructor(
    context: Context,
    private val choosing: Boolean = false
) : DemoMotionView(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    private val colors = AppUi.colors(context)
    override val durationMillis = 4_600L

    init {
        background = AppUi.surface(context, colors.utility, 18, false)
        // The picture is drawn on the canvas, so this text is what accessibility services
        // describe.
        contentDescription = if (choosing) {
            "系统选择示意：找到 cle.st，点选单选项，确认输入法已选择。实际列表由 Android 提供。"
        } else {
            "系统启用示意：找到 cle.st，点开开关，确认系统提示后启用。实际列表与提示由 Android 提供。"
        }
    }

    private fun box(
        canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float,
        color: Int, radius: Float = 10f
    ) {
        rect.set(left, top, right, bottom)
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    private fun text(
        canvas: Canvas, value: String, x: Float, y: Float, size: Float,
        color: Int = colors.ink
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = size
        canvas.drawText(value, x, y, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The smaller ratio keeps the whole design visible, and the translation centers it. For a
        // 680 by 600 view, unit is 2, x shifts 0 and y shifts 60.
        val unit = minOf(width / 340f, height / 240f)
        val save = canvas.save()
        canvas.translate((width - 340f * unit) / 2f, (height - 240f * unit) / 2f)
        canvas.scale(unit, unit)
        val touch = demoRange(phase, 0.18f, 0.42f)
        // When choosing, the radio fills between 0.44 and 0.55. When enabling, the toggle waits
        // until 0.70–0.80, after the dialog.
        val confirm = demoRange(phase, if (choosing) 0.44f else 0.70f, if (choosing) 0.55f else 0.80f)
        // The dialog fades in over 0.47–0.52 and out over 0.70–0.77, and is drawn only in the
        // enabling branch.
        val dialog = demoRange(phase, 0.47f, 0.52f) * (1f - demoRange(phase, 0.70f, 0.77f))

        // The line-colored box sits 2 units lower than the surface box, leaving a thin edge as a
        // shadow.
        box(canvas, 44f, 13f, 296f, 217f, colors.line, 20f)
        box(canvas, 44f, 11f, 296f, 215f, colors.surface, 20f)
        box(canvas, 146f, 20f, 194f, 24f, colors.line, 2f)
        text(canvas, if (choosing) "选择输入法" else "管理键盘", 62f, 52f, 17f)
        text(canvas, "系统键盘", 65f, 93f, 14f, colors.muted)

        val rowY = 112f
        val baseRow = demoMix(colors.background, colors.highlight, confirm)
        box(canvas, 55f, rowY, 285f, rowY + 52f, baseRow, 11f)
        text(canvas, "cle.st", 67f, rowY + 33f, 19f)
        if (choosing) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.8f
            paint.color = demoMix(colors.muted, colors.accent, confirm)
            canvas.drawCircle(262f, rowY + 26f, 9f, paint)
            paint.style = Paint.Style.FILL
            paint.color = colors.accent
            // The inner dot's radius grows with `confirm`, so it is invisible until the row is
            // chosen.
            canvas.drawCircle(262f, rowY + 26f, 5f * confirm, paint)
        } else {
            val toggle = demoMix(colors.line, colors.accent, confirm)
            box(canvas, 239f, rowY + 15f, 279f, rowY + 37f, toggle, 11f)
            // The knob slides 18 units, from 250 at confirm 0 to 268 at confirm 1.
            val knobX = 250f + 18f * confirm
            paint.color = colors.surface
            canvas.drawCircle(knobX, rowY + 26f, 8f, paint)

            if (dialog > 0f) {
                // A layer applies one alpha to the whole dialog. With dialog at 0.5, its content
                // is drawn at alpha 127.
                val save = canvas.saveLayerAlpha(44f, 35f, 296f, 210f, (255f * dialog).toInt())
                box(canvas, 54f, 74f, 286f, 202f, colors.surface, 14f)
                text(canvas, "允许使用 cle.st", 69f, 99f, 16f)
                text(canvas, "阅读 Android 的实际提示", 69f, 123f, 12f, colors.muted)
                text(canvas, "确认后启用输入法", 69f, 145f, 12f, colors.muted)
                text(canvas, "取消", 136f, 181f, 13f, colors.muted)
                text(canvas, "确认", 233f, 181f, 13f, colors.accent)
                canvas.restoreToCount(save)
            }
        }

        // The pointer moves on to the dialog's confirm button only while enabling.
        val confirming = !choosing && phase > 0.53f
        val cursorConfirm = if (confirming) demoRange(phase, 0.53f, 0.64f) else 0f
        // The pointer first rises from y 185 to 138 over the row. While enabling, it then moves to
        // x 247, y 178, near the confirm label.
        val cursorX = 262f - 15f * cursorConfirm
        val cursorY = 185f - 47f * touch + 40f * cursorConfirm
        val cursorVisible = demoRange(phase, 0.12f, 0.20f) *
            (1f - demoRange(phase, if (choosing) 0.63f else 0.83f, if (choosing) 0.72f else 0.91f))
        if (cursorVisible > 0f) {
            paint.style = Paint.Style.FILL
            // Keeps the accent RGB and puts an alpha of up to 28 in the top byte for a faint halo.
            paint.color = (colors.accent and 0x00ffffff) or ((28f * cursorVisible).toInt() shl 24)
            canvas.drawCircle(cursorX, cursorY, 18f, paint)
            paint.color = colors.surface
            canvas.drawCircle(cursorX, cursorY, 9f, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.4f
            paint.color = colors.accent
            canvas.drawCircle(cursorX, cursorY, 9f, paint)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cursorX, cursorY, 3.5f, paint)
        }

        text(canvas, "Android 系统界面示意", 92f, 199f, 10f, colors.muted)
        // Completion is checked first, so after 0.53 the enabling status reads the prompt text
        // until `confirm` reaches 1.
        val status = when {
            confirm == 1f -> if (choosing) "已选中 · 返回 cle.st 继续" else "已启用 · 接下来选择输入法"
            confirming -> "阅读系统提示，再明确确认"
            choosing -> "找到 cle.st，点选它"
            else -> "找到 cle.st，打开开关"
        }
        text(canvas, status, 35f, 234f, 12f)
        // Restores the save taken before scaling, undoing the translation and scale for later
        // drawing.
        canvas.restoreToCount(save)
    }
}
