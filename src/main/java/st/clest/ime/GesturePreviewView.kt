/*
 * Draws a looping demonstration of choosing one of five ranks by dragging upward, with every frame
 * derived from the animation phase. onDraw first fits a fixed 320×90 design into the view. It then
 * turns the phase into a fractional target rank, highlights each rank box by its distance from
 * that target, and moves a dot along an arrow to the matching height. DemoMotionView supplies the
 * phase and is given the cycle length here.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.min

/** Gesture guide: finger distance selects rank and returning descends. */
internal class GesturePreviewView @JvmOverloads constructor(
  context: Context,
  private val values: List<String> = emptyList(),
  emoji: Boolean = false
) : DemoMotionView(context) {
  private val colors = AppUi.colors(context)
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
  private val rect = RectF()
  private val font = if (emoji) EmojiCatalog.load(context).typeface else
    Typeface.create("sans-serif-medium", Typeface.NORMAL)
  override val durationMillis = 4_100L

  init {
    background = AppUi.surface(context, colors.utility, 18, false)
    // The spoken description ends with the actual values, so screen readers announce the real
    // choices.
    contentDescription = "上滑五档示意：从按键向上拖动，距离越远档位越高，回拖降低档位，松手选择。" +
        values.joinToString("、")
  }

  override fun onDraw(c: Canvas) {
    super.onDraw(c)
    // A uniform scale keeps the design's proportions. For example, a 640×90 view gets scale 1, and
    // the translate below leaves a 160-unit margin on each side.
    val scale = min(width / 320f, height / 90f)
    // The saved count lets restoreToCount at the end undo the translate and scale.
    val save = c.save()
    c.translate((width - 320f * scale) / 2f, (height - 90f * scale) / 2f)
    c.scale(scale, scale)
    // Below phase .70 the target is 4 times demoRange(.12, .65); after that it is 4 minus 2 times
    // demoRange(.72, .92). With both ranges at 1, the target peaks at 4 and settles at 2.
    val target = when {
      phase < .70f -> 4 * phase.demoRange(.12f, .65f)
      else -> 4 - 2 * phase.demoRange(.72f, .92f)
    }
    for (i in 0 until 5) {
      val x = 12f + i * 51f
      // The highlight fades linearly within one rank of the target. For example, a target of 2.5
      // gives boxes 2 and 3 half the highlight each and the other boxes none.
      val focus = (1 - abs(target - i)).coerceIn(0f, 1f)
      paint.style = Paint.Style.FILL
      paint.color = demoMix(colors.surface, colors.highlight, focus)
      rect.set(x, 12f, x + 45f, 53f)
      c.drawRoundRect(rect, 9f, 9f, paint)
      paint.color = colors.ink
      paint.typeface = font
      paint.textAlign = Paint.Align.CENTER
      // Positions without a value draw as empty boxes.
      val label = values.getOrNull(i).orEmpty()
      paint.textSize = 18f
      // A label up to 37 units wide at size 18 fits on one line. Longer labels drop to size 14 and
      // split where breakText stops, with the rest going on a second line.
      if (paint.measureText(label) <= 37f) {
        c.drawText(label, x + 22.5f, 38f, paint)
      } else {
        paint.textSize = 14f
        val count = paint.breakText(label, true, 37f, null)
        c.drawText(label.take(count), x + 22.5f, 28f, paint)
        c.drawText(label.drop(count), x + 22.5f, 44f, paint)
      }
      paint.typeface = Typeface.DEFAULT
      paint.textSize = 10f
      paint.color = colors.muted
      c.drawText("${i + 1}", x + 22.5f, 67f, paint)
    }
    // The dot rises with the target, from y 72 at rank 0 to y 20 at rank 4, just under the arrow
    // tip at 16.
    val y = 72f - target * 13f
    paint.color = colors.line
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 1.3f
    c.drawLine(289f, 72f, 289f, 16f, paint)
    c.drawLine(285f, 22f, 289f, 16f, paint)
    c.drawLine(293f, 22f, 289f, 16f, paint)
    paint.style = Paint.Style.FILL
    // Keeps the accent's RGB and replaces its alpha with 0x22, giving a faint halo.
    paint.color = (colors.accent and 0x00FFFFFF) or 0x22000000
    c.drawCircle(289f, y, 12f, paint)
    paint.color = colors.surface
    c.drawCircle(289f, y, 7f, paint)
    paint.color = colors.accent
    c.drawCircle(289f, y, 3.5f, paint)
    paint.typeface = Typeface.DEFAULT
    paint.textSize = 10f
    paint.color = colors.muted
    paint.textAlign = Paint.Align.LEFT
    // With motion disabled a fixed caption is shown; otherwise the caption switches at phase .70
    // along with the target.
    c.drawText(if (!UiStyle.motionEnabled()) "上滑选档 · 回拖调整 · 松手输入" else
      if (phase > .70f) "回拖，回到较低档位" else "向上滑动，距离决定档位", 12f, 83f, paint)
    c.restoreToCount(save)
  }
}
