/*
 * Lays out a home header: a title block stacked above cover artwork that fills the remaining
 * height. onMeasure forces the view's height to 60% of the viewport height, but never less than
 * the heading plus 120dp. The viewport starts from the screen configuration and can be replaced
 * through setViewportHeight.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.roundToInt

class HomeCoverView(context: Context) : LinearLayout(context) {
    private val heading = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(AppUi.dp(context, 20), 0, AppUi.dp(context, 20), 0)
        addView(AppUi.text(context, "keyboard.example", 34f).apply { letterSpacing = -0.035f },
            LinearLayout.LayoutParams(-1, -2))
        addView(AppUi.text(context, "更聪明 · 更干净 · 更清晰", 14f, true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(context, 6) })
    }
    private val artwork = ImageView(context).apply {
        setImageResource(R.drawable.home_cover)
        scaleType = ImageView.ScaleType.FIT_END
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isFocusable = false
        // In the dark palette the artwork is multiplied by light gray to dim it.
        if (AppUi.colors(context) == AppUi.dark) {
            colorFilter = PorterDuffColorFilter(Color.rgb(199, 199, 199), PorterDuff.Mode.MULTIPLY)
        }
    }
    /**
     * The starting viewport height is the configured screen height converted from dp to pixels.
     */
    private var viewportHeight = (resources.configuration.screenHeightDp *
        resources.displayMetrics.density).roundToInt()

    init {
        orientation = VERTICAL
        addView(heading, LinearLayout.LayoutParams(-1, -2))
        addView(artwork, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * Zero, negative or unchanged heights are ignored to avoid needless relayouts.
     */
    fun setViewportHeight(height: Int) {
        if (height > 0 && viewportHeight != height) {
            viewportHeight = height
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The heading is measured with unbounded height first, so its natural height can feed the
        // minimum below.
        measureChild(heading, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // When the width exceeds the viewport height, the artwork is centered; otherwise it sits
        // at the bottom.
        val fitWidth = MeasureSpec.getSize(widthMeasureSpec) > viewportHeight
        artwork.scaleType =
            if (fitWidth) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_END
        val artworkShare = 0.6f
        // For example, at density 3 with a 200px heading the floor is 560px: a 2000px viewport
        // gives 1200px, while an 800px viewport gives 480px, which is raised to 560px.
        val height = (viewportHeight * artworkShare).roundToInt().coerceAtLeast(heading.measuredHeight + AppUi.dp(context, 120))
        // The parent's height spec is replaced by this exact height, and the weighted artwork
        // takes whatever the heading leaves.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
