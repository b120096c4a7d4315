/*
 * Remembers committed emoji and valid symbols with the service, then reports the action to the
 * tutorial, adding a quick event for quick symbol or emoji commits.
 */
package st.clest.ime

internal suspend fun performActionRemember(name: String, service: ClestImeService, data: String?, teaching: String, quick: Boolean) {
    if (name == "emoji_commit") service.rememberEmoji(data.orEmpty())
    if (name in setOf("symbol_commit", "alternate") && SymbolSettings.valid(data.orEmpty())) service.rememberSymbol(data.orEmpty())
    TutorialSession.emit(teaching, name)
    if (quick && name == "symbol_commit") TutorialSession.emit(teaching, "symbol_quick")
    if (quick && name == "emoji_commit") TutorialSession.emit(teaching, "emoji_quick")
}
