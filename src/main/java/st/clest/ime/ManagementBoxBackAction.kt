/*
 * Adapts a PluginActivity into a no-argument function whose each call forwards to its back().
 */
package st.clest.ime

private class ManagementBoxBackAction(
    private val receiver: PluginActivity,
) : () -> Unit {
    override fun invoke() = receiver.back()
}
