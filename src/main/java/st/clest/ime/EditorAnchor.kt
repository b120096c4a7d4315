package st.clest.ime

/** 编辑器选区及其前后上下文的快照。 */
data class EditorAnchor(
    val epoch: Long,
    val start: Int,
    val end: Int,
    val before: String,
    val selected: String,
    val after: String,
)
