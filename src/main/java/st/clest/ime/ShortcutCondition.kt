/*
 * Holds a shortcut key, generation, choice entries and action string.
 */
package st.clest.ime

internal data class ShortcutCondition(
    val key: String,
    val generation: Long,
    val entries: List<ShortcutAction.Choice>,
    val action: String,
)
