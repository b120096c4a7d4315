/*
 * Adapts a PluginActivity into a no-argument function whose each call forwards to its render().
 */
package st.clest.ime

private class UpdateDetailsRenderAction(
    private val receiver: PluginActivity,
) : () -> Unit {
    override fun invoke() = receiver.render()
}
