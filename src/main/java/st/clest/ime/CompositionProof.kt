package st.clest.ime

/**
 * Composition text, with the editor anchors before and after it.
 */
data class CompositionProof(
    val origin: EditorAnchor,
    val after: EditorAnchor,
    val text: String,
)
