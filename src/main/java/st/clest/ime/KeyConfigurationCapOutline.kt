/*
 * Gives a key cap view a rounded-rectangle outline inset by d(2.5f) horizontally and d(3f)
 * vertically, with a corner radius of d(8f). The bounds come from the cap's width and height
 * rather than the view argument, and the insets are truncated to whole pixels.
 */
package st.clest.ime

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class KeyConfigurationCapOutline(
	private val keyboard: KeyConfigurationKeyboard,
	private val cap: KeyConfigurationKeyboard.Cap,
) : ViewOutlineProvider() {
	override fun getOutline(view: View, outline: Outline) {
		val horizontalInset = keyboard.d(2.5f)
		val verticalInset = keyboard.d(3f)
		outline.setRoundRect(
			horizontalInset.toInt(),
			verticalInset.toInt(),
			(cap.width - horizontalInset).toInt(),
			(cap.height - verticalInset).toInt(),
			keyboard.d(8f),
		)
	}
}
