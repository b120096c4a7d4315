/*
 * Renders a panel-header title either as a TextView or drawn onto a Canvas, using the same font,
 * ink colour and TITLE_SIZE so both look alike.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

internal object PanelLayout {
    /** Command cards sit two to a row. */
    fun commandColumns(context: Context): Int = 2

    const val BACK_WIDTH = 44
    const val BOTTOM_SPACE = 8
    const val HEADER_HEIGHT = 52
    const val SIDE = 16
    const val TITLE_SIZE = 18f
    private val titleFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    fun heading(context: Context, value: String): TextView = TextView(context).apply {
        text = value
        includeFontPadding = false
        textSize = TITLE_SIZE
        setTextColor(UiStyle.palette(context).ink)
        typeface = titleFont
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        isAccessibilityHeading = true
    }

    fun drawHeading(context: Context, canvas: Canvas, paint: Paint, value: String) {
        paint.color = UiStyle.palette(context).ink
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = titleFont
        // Paint sizes are in pixels, so TITLE_SIZE is converted from sp here to match the
        // TextView, whose textSize setter takes sp.
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            TITLE_SIZE,
            context.resources.displayMetrics
        )
        // Vertically centre the text baseline within the header.
        val y = UiStyle.dp(context, HEADER_HEIGHT) / 2f - (paint.descent() + paint.ascent()) / 2f
        // The title starts after SIDE plus BACK_WIDTH. For y, a 52 px header with ascent -14 and
        // descent 4 gives 26 - (-10/2) = 31.
        canvas.drawText(value, (UiStyle.dp(context, SIDE) + UiStyle.dp(context, BACK_WIDTH)).toFloat(), y, paint)
    }
}
