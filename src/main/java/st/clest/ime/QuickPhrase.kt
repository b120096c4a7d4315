package st.clest.ime

/** A pinned clipboard entry offered as a quick reply. */
data class QuickPhrase(val id: String, val title: String, val text: String) {
    /**
     * Line and paragraph separators are shown as ↵ in the label.
     */
    val label = HintText.visible(if (title.isBlank()) text else "$title · $text")
        .replace('\u2028', '↵').replace('\u2029', '↵')

    /** True when the entry is still pinned and identical to this phrase. */
    fun matches(entry: ClipboardStore.Entry) =
        entry.id == id && entry.pinned && entry.title == title && entry.text == text

    companion object {
        /**
         * At most the first five entries of state.list(true) are kept.
         */
        fun from(state: ClipboardStore.State) =
            state.list(true).take(5).map { QuickPhrase(it.id, it.title, it.text) }
    }
}
