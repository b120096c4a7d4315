/*
 * Passes each id string it receives, unchanged, to the activity's changeLayout method.
 */
package st.clest.ime

internal class RenderChangeLayoutCallback(
    private val activity: ShortcutsActivity
) : (String) -> Unit {
    override fun invoke(id: String) {
        activity.changeLayout(id)
    }
}
