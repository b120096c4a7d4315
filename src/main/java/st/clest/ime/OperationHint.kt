/*
 * Carries one operation hint's display data, joining the non-empty title, counter and detail into
 * text labels.
 */
package st.clest.ime

data class OperationHint(
    val kind: String,
    val title: String,
    val detail: String = "",
    val counter: String = "",
    val choices: List<String> = emptyList(),
    val selected: Int = -1,
    val destructive: Boolean = false,
    val description: String = listOf(title, counter, detail).filter { it.isNotEmpty() }.joinToString(" · "),
) {
    val compactLabel: String
        get() = if (kind == "delete") {
            // Delete hints join with plain spaces, so title "Delete" and counter "3" give "Delete
            // 3"; other kinds use " · ".
            listOf(title, counter, detail).filter { it.isNotEmpty() }.joinToString(" ")
        } else {
            listOf(title, counter, detail).filter { it.isNotEmpty() }.joinToString(" · ")
        }
}
