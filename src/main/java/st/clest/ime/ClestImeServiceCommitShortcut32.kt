package st.clest.ime

private suspend fun ClestImeService.commitShortcut32() {
    // Committing this shortcut only cancels it; no text is inserted.
    cancelShortcut()
}
