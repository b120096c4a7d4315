/*
 * Callback that casts its receiver to SettingsActivity to call refreshPrompts; any other receiver
 * throws ClassCastException.
 */
package st.clest.ime

private class EditPromptRefresh(
    @JvmField val receiver: Any,
) : () -> Unit {
    override fun invoke() = (receiver as SettingsActivity).refreshPrompts()
}
