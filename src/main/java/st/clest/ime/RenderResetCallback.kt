/*
 * Function object that calls the activity's resetActions method on every invocation.
 */
package st.clest.ime

internal class RenderResetCallback(
    private val activity: ShortcutsActivity
) : () -> Unit {
    override fun invoke() {
        activity.resetActions()
    }
}
