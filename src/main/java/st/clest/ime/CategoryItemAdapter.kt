/*
 * Supplies list rows for category names. The row at the index returned by current() is drawn in
 * the accent colour, on a highlighted ripple background, with a visible check mark.
 */
package st.clest.ime

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

internal class CategoryItemAdapter(
    private val values: List<String>,
    private val activity: ShortcutsActivity,
    private val current: () -> Int,
    private val palette: UiStyle.Palette
) : BaseAdapter() {
    override fun getCount(): Int = values.size

    override fun getItem(position: Int): String = values[position]

    /**
     * Ids are positions, so an id stays tied to a category only while values keeps its order.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Builds a new CheckedTextView on every call instead of reusing convertView, and reads
     * current() once for each row as it is built.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): CheckedTextView {
        val selected = position == current()
        return CheckedTextView(activity).apply {
            text = getItem(position)
            textSize = 13f
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = activity.dp(48)
            setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8))
            setTextColor(if (selected) palette.accent else palette.ink)
            // Unselected rows pass colour 0, which is transparent as an ARGB int, so only the
            // pressed ripple shows on them.
            background = UiStyle.ripple(context, if (selected) palette.highlight else 0, 8)
            checkMarkDrawable = AppIcon(context, "check", palette.accent, 16).apply {
                // Unselected rows keep the check drawable at zero alpha, so every row reserves the
                // same check-mark space and the text lines up.
                if (!selected) alpha = 0
            }
            isChecked = selected
        }
    }
}
