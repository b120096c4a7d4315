/*
 * Adapts a PluginActivity into a no-argument function whose each call forwards to its practice().
 */
package st.clest.ime

private class DoublePinyinPracticeAction(
    private val receiver: PluginActivity,
) : () -> Unit {
    override fun invoke() = receiver.practice()
}
