/*
 * Applies one UI event from the input pipeline to the service. The event is dropped when the
 * service is dead or its epoch no longer matches. Otherwise each event variant maps to a notice, a
 * statistics record, a tutorial step, a keyboard field or a prediction-context change.
 */
package st.clest.ime

internal fun applyPresentationEvent(service: ClestImeService, epoch: Long, event: InputUiEvent) {
    // A stale epoch means the event belongs to an earlier input session, so it must not touch
    // current state.
    if (service.dead || epoch != service.epoch) return
    when (event) {
        is InputUiEvent.Notice -> service.notice(event.text)
        is InputUiEvent.Statistics -> service.recordStatistics(event.source, event.text, event.removed, event.actions)
        is InputUiEvent.Teaching -> TutorialSession.emit(event.token, event.action)
        is InputUiEvent.Confirmed -> {
            // Double-pinyin practice runs only for full confirmations while that plugin is active.
            if (event.full && FeaturePlugins.active(service, "double_pinyin")) TutorialSession.doublePractice(event.teaching, event.raw)
            TutorialSession.emit(event.teaching, "candidate")
            if (event.tone) TutorialSession.emit(event.teaching, "tone_candidate")
            // The extra "double" step fires only when the raw keys equal the current scheme's
            // example for 你好.
            if (event.teaching != null && FeaturePlugins.active(service, "double_pinyin") && event.raw == DoublePinyinSchemes.examples(service).getString("你好")) TutorialSession.emit(event.teaching, "double")
        }
        InputUiEvent.ClearPredictionContext -> service.predictionContext.clear()
        is InputUiEvent.CommitStarted -> {
            // The keyboard view may not have been created yet; skip the update in that case.
            val keyboard = try { service.keyboard } catch (_: UninitializedPropertyAccessException) { null }
            keyboard?.candidateStartedNanos = event.nanos
        }
        is InputUiEvent.Recents -> {
            if (event.emoji != null) EmojiSettings.restoreRecent(service, event.emoji)
            if (event.symbols != null) SymbolSettings.restoreRecent(service, event.symbols)
            // Recents are re-read from settings after any restore, so the keyboard gets the stored
            // lists even when neither field was given.
            service.keyboard.recentEmoji = EmojiSettings.recent(service)
            service.keyboard.recentSymbols = SymbolSettings.recent(service)
        }
        // This is the same epoch that passed the check above.
        InputUiEvent.SessionReady -> service.markAiSessionReady(epoch)
    }
}
