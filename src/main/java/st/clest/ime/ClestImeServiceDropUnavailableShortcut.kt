package st.clest.ime

internal suspend fun ClestImeService.dropUnavailableShortcut() {
    // Committing this shortcut only cancels it; no text is inserted.
    cancelShortcut()
}
