/*
 * Lists three input modes, each with a display label, an action string and a theme attribute id;
 * labels keeps entry order.
 */
package st.clest.ime

import androidx.annotation.AttrRes

enum class InputMode(
  val label: String,
  val action: String,
  @AttrRes val accessibilityId: Int,
) {
  CHINESE("中文", "chinese", android.R.attr.textAppearanceMedium),
  ENGLISH("英文", "english", android.R.attr.textAppearanceSmall),
  NUMBERS("数字", "numbers", android.R.attr.textAppearanceLarge);

  companion object { val labels = entries.map(InputMode::label) }
}
