/*
 * Passes each key string it receives, unchanged, to the activity's selectKey method.
 */
package st.clest.ime

internal class RenderSelectKeyCallback(
    private val activity: ShortcutsActivity
) : (String) -> Unit {
    override fun invoke(key: String) {
        activity.selectKey(key)
    }
}
