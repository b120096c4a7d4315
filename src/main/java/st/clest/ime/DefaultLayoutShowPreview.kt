/*
 * Packages a call to showDefaultLayoutPreview with its preview, hint items and activity as a
 * no-argument function object.
 */
package st.clest.ime

internal class DefaultLayoutShowPreview(
    private val preview: OperationPreview,
    private val items: List<ShortcutHintItem>,
    private val activity: ShortcutsActivity
) : () -> Unit {
    override fun invoke() {
        showDefaultLayoutPreview(preview, items, activity)
    }
}
