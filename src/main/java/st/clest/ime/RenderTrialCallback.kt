/*
 * Function object that calls the activity's openTrial method each time it is invoked.
 */
package st.clest.ime

internal class RenderTrialCallback(
    private val activity: ShortcutsActivity
) : () -> Unit {
    override fun invoke() {
        activity.openTrial()
    }
}
