package st.clest.ime

internal suspend fun ClestImeService.commitShortcut32() {
    // Committing this shortcut only cancels it; no text is inserted.
    cancelShortcut()
}
