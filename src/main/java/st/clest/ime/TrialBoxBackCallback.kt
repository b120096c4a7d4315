/*
 * Function object that calls the activity's back method each time it is invoked.
 */
package st.clest.ime

internal class TrialBoxBackCallback(
    private val activity: ShortcutsActivity
) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
