/*
 * Tints the tab buttons and slides an indicator bar as a page swipe progresses. pageProgress
 * records the step and fraction, then blends each button's text colour from muted to accent: the
 * selected tab fades out as the target tab fades in. dispatchDraw then draws an 18 dp by 2 dp
 * rounded bar under a centre interpolated between the two tabs. Every child is cast to Button.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.Button
import android.widget.LinearLayout

class PanelTabStrip(context: Context, private val selectedIndex: Int) : LinearLayout(context) {
	private var targetStep = 0
	private var fraction = 0f
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

	fun pageProgress(step: Int, value: Float) {
		targetStep = step
		fraction = value.coerceIn(0f, 1f)
		val palette = UiStyle.palette(context)
		// For example, with selectedIndex 2, step -1 and value 0.3, tab 2 is 70% accent, tab 1 is
		// 30% accent, and the rest stay muted.
		val target = selectedIndex + step
		for (index in 0 until childCount) {
			val progress = when (index) {
				selectedIndex -> 1f - fraction
				target -> fraction
				else -> 0f
			}
			(getChildAt(index) as Button).setTextColor(
				Color.rgb(
					(Color.red(palette.muted) + (Color.red(palette.accent) - Color.red(palette.muted)) * progress).toInt(),
					(Color.green(palette.muted) + (Color.green(palette.accent) - Color.green(palette.muted)) * progress).toInt(),
					(Color.blue(palette.muted) + (Color.blue(palette.accent) - Color.blue(palette.muted)) * progress).toInt()
				)
			)
		}
		invalidate()
	}

	override fun dispatchDraw(canvas: Canvas) {
		super.dispatchDraw(canvas)
		val current = getChildAt(selectedIndex) ?: return
		// A target past either end falls back to the current tab, so the bar stays put.
		val target = getChildAt(selectedIndex + targetStep) ?: current
		val centre = (current.left + current.right) / 2f * (1f - fraction) + (target.left + target.right) / 2f * fraction
		val density = resources.displayMetrics.density
		paint.color = UiStyle.palette(context).accent
		canvas.drawRoundRect(centre - 9 * density, height - 7 * density, centre + 9 * density, height - 5 * density, density, density, paint)
	}
}
