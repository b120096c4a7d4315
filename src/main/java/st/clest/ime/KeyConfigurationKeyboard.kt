package st.clest.ime

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.Choreographer
import android.view.View
import android.widget.LinearLayout

/**
 * Key picker of the shortcuts screen: the keyboard's keys in the chosen layout ("chinese",
 * "english" or "numbers"). Keys are named as on the keyboard ("a", "1", "space", ...); a tap
 * selects a key and reports it to onSelect. The selected cap springs up (KeyConfigurationCapFrame).
 */
internal class KeyConfigurationKeyboard(
	context: Context,
	layout: String,
	selected: String,
	private val onSelect: (String) -> Unit,
) : LinearLayout(context) {
	private val palette = UiStyle.palette(context)
	val caps = ArrayList<Cap>()

	init {
		orientation = VERTICAL
		setPadding(d(3f).toInt(), d(4f).toInt(), d(3f).toInt(), d(4f).toInt())
		background = UiStyle.rounded(palette.utility, d(16f))
		val rows = if (layout == "numbers") {
			listOf(
				listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"),
				listOf(".", "0", "delete"), listOf("mode", "symbols", "emoji", "space", "enter"),
			)
		} else {
			listOf(
				"qwertyuiop".map(Char::toString), "asdfghjkl".map(Char::toString),
				listOf("shift") + "zxcvbnm".map(Char::toString) + "delete",
				listOf("mode", "symbols", "emoji", "space", "enter"),
			)
		}
		rows.forEach { keys ->
			val row = LinearLayout(context)
			val weights = keys.map { key -> when (key) { "space" -> 4.5f; "shift", "delete", "enter", "mode" -> 1.5f; else -> 1f } }
			// Letter rows share ten key widths, so the shorter middle row sits centred as on the keyboard.
			val side = if (layout == "numbers") 0f else (10f - weights.sum()) / 2f
			if (side > 0f) row.addView(View(context), LayoutParams(0, 1, side))
			keys.forEachIndexed { index, key ->
				val cap = Cap(key)
				caps.add(cap)
				row.addView(cap, LayoutParams(0, d(46f).toInt(), weights[index]))
			}
			if (side > 0f) row.addView(View(context), LayoutParams(0, 1, side))
			addView(row, LayoutParams(-1, -2))
		}
		caps.forEach {
			it.isSelected = it.key == selected
			it.amount = if (it.isSelected) 1f else 0f
			if (it.isSelected) it.contentDescription = it.label + "，已选择"
			it.transform()
		}
	}

	fun d(value: Float): Float = value * resources.displayMetrics.density

	/** Moves the selection to key; caps whose state changes spring toward it. */
	fun select(key: String) {
		caps.forEach { cap ->
			val selected = cap.key == key
			if (cap.isSelected == selected) return@forEach
			cap.isSelected = selected
			cap.contentDescription = cap.label + if (selected) "，已选择" else ""
			// A cap already moving keeps its frame callback, which now heads for the new state.
			if (!cap.moving) {
				cap.moving = true
				cap.frameTime = System.nanoTime()
				Choreographer.getInstance().postFrameCallback(KeyConfigurationCapFrame(cap))
			}
		}
	}

	inner class Cap(val key: String) : View(context) {
		val label = ShortcutAction.keyLabel(key)
		var moving = false
		/** Time of the last animation frame, in ns. */
		var frameTime = 0L
		/** Selection amount, 0 (plain) to 1 (selected). */
		var amount = 0f
		var velocity = 0f
		private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
		private val box = RectF()

		init {
			outlineProvider = KeyConfigurationCapOutline(this@KeyConfigurationKeyboard, this)
			clipToOutline = true
			isFocusable = true
			contentDescription = label
			UiStyle.onClick(this) {
				select(key)
				onSelect(key)
			}
		}

		/** Applies amount: the cap lifts, grows a little and takes the accent colour. */
		fun transform() {
			elevation = d(1f) + d(3f) * amount
			scaleX = 1f + 0.06f * amount
			scaleY = scaleX
			invalidate()
		}

		override fun onDraw(canvas: Canvas) {
			box.set(d(2.5f), d(3f), width - d(2.5f), height - d(3f))
			paint.color = ArgbEvaluator().evaluate(amount, palette.key, palette.accent) as Int
			canvas.drawRoundRect(box, d(8f), d(8f), paint)
			paint.color = ArgbEvaluator().evaluate(amount, palette.ink, palette.onAccent) as Int
			paint.textSize = d(if (label.length > 1) 13f else 18f)
			paint.typeface = UiStyle.regularFont(context)
			canvas.drawText(label, width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
		}
	}
}
