/*
 * Named emoji group with its id, title and entries.
 */
package st.clest.ime

data class EmojiCategory(
    val id: String,
    val title: String,
    val entries: List<String>,
)
