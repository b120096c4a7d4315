/*
 * Function object that fills the given list layout by calling populatePicker with the activity.
 */
package st.clest.ime

import android.widget.LinearLayout

internal class PickerPopulate(
    private val list: LinearLayout,
    private val activity: ShortcutsActivity
) : () -> Unit {
    override fun invoke() {
        populatePicker(list, activity)
    }
}
