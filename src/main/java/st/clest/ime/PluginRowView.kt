/*
 * Lays out child LinearLayout rows so that the cell at each index has the same height in every
 * row.
 */
package st.clest.ime

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

class PluginRowView(context: Context) : LinearLayout(context) {
    init {
        isBaselineAligned = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rows = (0 until childCount)
            .mapNotNull { getChildAt(it) as? LinearLayout }

        // Reset every cell to WRAP_CONTENT first, so heights fixed by an earlier pass don't stop
        // cells from shrinking.
        rows.forEach { row ->
            for (i in 0 until row.childCount) {
                row.getChildAt(i).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                row.getChildAt(i).forceLayout()
            }
        }
        rows.forEach { it.forceLayout() }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With fewer than two rows there is nothing to align, so the first measure stands.
        if (rows.size < 2) return

        // The column count comes from the first row. For example, cell heights of 40 and 56 at
        // index 0 set both cells to 56.
        for (i in 0 until rows.first().childCount) {
            val reference = rows.first().getChildAt(i)
            var height = reference.measuredHeight
            rows.drop(1).forEach { row -> height = maxOf(height, row.getChildAt(i).measuredHeight) }
            rows.forEach { row ->
                row.getChildAt(i).layoutParams.height = height
                row.getChildAt(i).forceLayout()
            }
        }
        rows.forEach { it.forceLayout() }
        // The second measure applies the equalized heights.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
