/*
 * Callback that casts its receiver to SettingsActivity to call back(); any other receiver throws
 * ClassCastException.
 */
package st.clest.ime

private class RenderBoxBack(
    @JvmField val receiver: Any,
) : () -> Unit {
    override fun invoke() = (receiver as SettingsActivity).back()
}
