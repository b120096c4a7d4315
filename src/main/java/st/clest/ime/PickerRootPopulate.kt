/*
 * Function object that calls populatePickerRoot on the given group layout with the activity.
 */
package st.clest.ime

import android.widget.LinearLayout

internal class PickerRootPopulate(
    private val group: LinearLayout,
    private val activity: ShortcutsActivity
) : () -> Unit {
    override fun invoke() {
        populatePickerRoot(group, activity)
    }
}
