package st.clest.ime

private suspend fun ClestImeService.commitShortcut71() {
    // Committing this shortcut only cancels it; no text is inserted.
    cancelShortcut()
}
