package st.clest.ime

/**
 * The pull-up stages of the delete key: 1 deletes the current paragraph, 2 the full text. The
 * labels are indexed by stage − 1.
 */
internal object DeleteActions {
    val labels = listOf("删除段落", "删除全文")

    /**
     * Stage 1 takes the paragraph together with one adjoining line break (the one after it, else the
     * one before it), so the paragraph disappears entirely; stage 2 takes the whole text; any other
     * stage gives null, which means back to the original selection. Null also whenever the
     * document cannot prove the boundaries.
     */
    fun range(origin: AiDocument, stage: Int): AiTextRange? = when (stage) {
        1 -> origin.paragraph()?.let { paragraph ->
            val text = origin.text
            val from = paragraph.start - origin.offset
            val to = paragraph.end - origin.offset
            val after = if (text.startsWith("\r\n", to)) 2 else if (text.startsWith("\n", to)) 1 else 0
            val before = if (after > 0) 0 else if (from >= 2 && text.startsWith("\r\n", from - 2)) 2
                else if (from >= 1 && text[from - 1] == '\n') 1 else 0
            origin.range(paragraph.start - before, paragraph.end + after, "paragraph")
        }
        2 -> origin.whole()
        else -> null
    }
}
