/*
 * Draws named line icons as a stroked Android Drawable. The constructor turns the name into a Path
 * once through buildPath, whose outlines sit on a 24x24 grid and are built from the pl, circle and
 * box helpers. draw then moves and scales that grid into the current bounds and strokes it with
 * the stored color and alpha. The intrinsic size is the size argument passed through AppUi.dp, and
 * width and height are the same value.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The color is set on the paint at every draw, so setColorFilter only acts on top of it. A name
 * that matches no case gets the fallback square with a dash.
 */
internal class AppIcon(
    context: Context,
    name: String,
    private val color: Int,
    size: Int = 24
) : Drawable() {
    private val side = AppUi.dp(context, size)
    /**
     * The outline is built once here, so the icon cannot change shape after construction.
     */
    private val path = buildPath(name)
    /**
     * Holds the value from setAlpha and replaces the color's own alpha at draw time.
     */
    private var opacity = 255
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The width is in grid units because the canvas is scaled before drawing, so on-screen
        // thickness follows the bounds: 48 pixel bounds give a scale of 2 and a stroke of about
        // 3.4 pixels.
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Saving and restoring to this count undoes the translate and scale, so later drawing on
        // the shared canvas is unaffected.
        val count = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Paths are laid out on a 24x24 grid; scale that grid to the bounds.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        // Setting the color also sets the paint's alpha, which is why the alpha is applied after
        // it. A color with alpha 128 drawn at opacity 255 comes out fully opaque.
        paint.color = color
        paint.alpha = opacity
        canvas.drawPath(path, paint)
        canvas.restoreToCount(count)
    }

    override fun setAlpha(alpha: Int) { opacity = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reports TRANSLUCENT in every state, since a stroked outline never covers the whole bounds.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * Width and height both return side, so layouts that use the intrinsic size get a square.
     */
    override fun getIntrinsicWidth(): Int = side
    override fun getIntrinsicHeight(): Int = side
}

// Icon outlines in 24x24 grid coordinates; unknown names fall back to a rounded square with a dash.
private fun buildPath(name: String): Path = Path().apply {
    // The match is on the exact name string, and several cases also accept alias strings. Within a
    // case, each pl, circle or box call adds a separate contour to the same Path.
    when (name) {
        "back" -> pl(20f, 12f, 4f, 12f).also { pl(9f, 7f, 4f, 12f, 9f, 17f) }
        "up" -> pl(6f, 15f, 12f, 9f, 18f, 15f)
        "down" -> pl(6f, 9f, 12f, 15f, 18f, 9f)
        "chevron" -> pl(9f, 6f, 15f, 12f, 9f, 18f)
        "check" -> pl(5f, 12f, 10f, 17f, 19f, 7f)
        "play" -> pl(8f, 5f, 20f, 12f, 8f, 19f, 8f, 5f)
        "home" -> { pl(3f, 11f, 12f, 3f, 21f, 11f); pl(5f, 10f, 5f, 20f, 19f, 20f, 19f, 10f); pl(10f, 20f, 10f, 14f, 14f, 14f, 14f, 20f) }
        "lock" -> { box(5f, 10f, 19f, 21f); moveTo(8f, 10f); lineTo(8f, 6f); cubicTo(8f, 1f, 16f, 1f, 16f, 6f); lineTo(16f, 10f); pl(12f, 14f, 12f, 17f) }
        "emoji", "\u263a" -> { circle(12f, 12f, 9f); circle(8.5f, 9f, .5f); circle(15.5f, 9f, .5f); moveTo(7.5f, 14f); quadTo(12f, 20f, 16.5f, 14f) }
        "input", "\u21b6" -> { moveTo(5f, 8f); cubicTo(10f, 0f, 22f, 5f, 21f, 14f); cubicTo(20f, 22f, 9f, 24f, 4f, 17f); pl(5f, 3f, 5f, 8f, 10f, 8f); pl(12f, 7f, 12f, 13f, 16f, 15f) }
        "tone", "\u01d0" -> { pl(5f, 8f, 9f, 4f, 13f, 8f); pl(9f, 12f, 9f, 20f); pl(6f, 20f, 12f, 20f); pl(17f, 5f, 17f, 17f); pl(14f, 14f, 17f, 17f, 20f, 14f) }
        "punctuation", "symbols", "\u3002" -> { circle(8f, 15f, 3f); circle(17f, 7f, 2f); pl(16f, 14f, 16f, 19f, 19f, 16f) }
        "uppercase", "A" -> { pl(3f, 20f, 9f, 4f, 15f, 20f); pl(5.5f, 14f, 12.5f, 14f); pl(19f, 18f, 19f, 4f); pl(16f, 7f, 19f, 4f, 22f, 7f) }
        "about", "i" -> { circle(12f, 12f, 9f); pl(12f, 11f, 12f, 17f); circle(12f, 7f, .6f) }
        "settings" -> { pl(3f, 6f, 21f, 6f); pl(3f, 12f, 21f, 12f); pl(3f, 18f, 21f, 18f); circle(8f, 6f, 2.3f); circle(16f, 12f, 2.3f); circle(10f, 18f, 2.3f) }
        "lessons", "cursor", "\u2194" -> { pl(3f, 12f, 21f, 12f); pl(7f, 8f, 3f, 12f, 7f, 16f); pl(17f, 8f, 21f, 12f, 17f, 16f); pl(12f, 3f, 12f, 6f); pl(12f, 18f, 12f, 21f) }
        "undo" -> { pl(3f, 4f, 3f, 10f, 9f, 10f); moveTo(3f, 10f); cubicTo(9f, 0f, 21f, 6f, 21f, 13f); cubicTo(21f, 19f, 14f, 23f, 8f, 19f) }
        "arrow" -> { pl(4f, 12f, 20f, 12f); pl(15f, 7f, 20f, 12f, 15f, 17f) }
        "copied", "\u25a3" -> { box(8f, 7f, 21f, 21f); pl(16f,4f,16f,2f,3f,2f,3f,16f,5f,16f) }
        "learn" -> { pl(12f,6f,12f,21f); pl(12f,6f,7f,3f,2f,5f,2f,19f,7f,17f,12f,21f,17f,17f,22f,19f,22f,5f,17f,3f,12f,6f) }
        "delete", "\u232b" -> { pl(8f,5f,21f,5f,21f,19f,8f,19f,2f,12f,8f,5f); pl(11f,9f,17f,15f); pl(17f,9f,11f,15f) }
        "typing", "Aa", "\u53cc", "double_pinyin" -> { box(3f, 5f, 21f, 19f, 3f); pl(6f,9f,8f,9f); pl(11f,9f,13f,9f); pl(16f,9f,18f,9f); pl(6f,13f,8f,13f); pl(11f,13f,13f,13f); pl(16f,13f,18f,13f); pl(8f,16f,16f,16f) }
        "features", "ai", "\u2726" -> pl(12f,2f,14.5f,9.5f,22f,12f,14.5f,14.5f,12f,22f,9.5f,14.5f,2f,12f,9.5f,9.5f,12f,2f)
        "common", "data", "\u25a4" -> { box(5f, 3f, 19f, 21f); pl(9f, 7f, 15f, 7f); pl(9f, 11f, 15f, 11f); pl(9f, 15f, 12f, 15f) }
        "candidates", "\u2261" -> { box(3f, 3f, 21f, 9f); pl(4f, 14f, 9f, 14f); pl(15f, 14f, 20f, 14f); pl(4f, 20f, 9f, 20f); pl(15f, 20f, 20f, 20f) }
        "numbers", "123" -> { box(3f, 3f, 21f, 21f, 3f); for (y in listOf(7f, 12f, 17f)) for (x in listOf(7f, 12f, 17f)) circle(x, y, .7f) }
        else -> box(4f, 4f, 20f, 20f, 5f).also { pl(8f, 12f, 16f, 12f) }
    }
}

// Polyline through the given x, y pairs.
private fun Path.pl(vararg values: Float) { moveTo(values[0], values[1]); var i = 2; while (i < values.size) { lineTo(values[i], values[i + 1]); i += 2 } }
/**
 * Each circle is a closed contour. Radii such as .5 with the 1.7 stroke draw as solid dots.
 */
private fun Path.circle(cx: Float, cy: Float, r: Float) { addCircle(cx, cy, r, Path.Direction.CW) }
/**
 * The corner radius defaults to 2 grid units. The 3 or 5 passed by some callers gives rounder
 * corners.
 */
private fun Path.box(l: Float, t: Float, r: Float, b: Float, radius: Float = 2f) { addRoundRect(l, t, r, b, radius, radius, Path.Direction.CW) }
