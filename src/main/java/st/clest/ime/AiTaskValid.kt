/*
 * Boolean callback that returns activity.aiTaskValid for its captured revision, plugin and
 * selection on every call.
 */
package st.clest.ime

private class AiTaskValid(
    @JvmField val activity: SettingsActivity,
    @JvmField val revision: Long,
    @JvmField val plugin: Long,
    @JvmField val selected: String,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.aiTaskValid(revision, plugin, selected)
}
