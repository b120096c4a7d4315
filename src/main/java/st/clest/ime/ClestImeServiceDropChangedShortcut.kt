package st.clest.ime

internal suspend fun ClestImeService.dropChangedShortcut() {
    // Committing this shortcut only cancels it; no text is inserted.
    cancelShortcut()
}
