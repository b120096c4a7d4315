/*
 * Builds a drag shadow the full size of the card row, placed so that the touch point sits at the
 * centre of the drag handle.
 */
package st.clest.ime

import android.graphics.Point
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

internal class ActionCardDragShadow(
    private val row: LinearLayout,
    private val handle: Button
) : View.DragShadowBuilder(row) {
    override fun onProvideShadowMetrics(size: Point, touch: Point) {
        size.set(row.width, row.height)
        // For example, a handle at left 10 with width 40 and top 8 with height 32 gives a touch
        // point of (30, 24).
        touch.set(handle.left + handle.width / 2, handle.top + handle.height / 2)
    }
}
