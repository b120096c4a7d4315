/*
 * Commits a pending host range operation for the current epoch. It first drops the operation if
 * the service is stale or hidden, and cancels it if a shortcut no longer matches. It then updates
 * both stored anchors, records or ends input tracking, and returns the outcome.
 */
package st.clest.ime

internal suspend fun ClestImeService.executionHostRange(
    epoch: Long,
    shortcut: ShortcutCondition?,
    operation: HostRangeOperation,
): RangeHostResult? {
    if (epoch != this.epoch || !visible) return null
    // A shortcut edit is cancelled when its key is disallowed, the plugin generation has changed,
    // or the freshly resolved entries for its key differ from the captured ones; a missing key
    // resolves to empty.
    if (shortcut != null && (
            !shortcutAllowed(shortcut.key) ||
            FeaturePlugins.generation(this) != shortcut.generation ||
            PullUpShortcuts.resolve(
                this,
                phraseState,
                aiSettings,
                shortcutTextState,
                keyboard.english
            )[shortcut.key].orEmpty() !=
            shortcut.entries
        )
    ) {
        operation.cancel()
        return null
    }
    // With no target range nothing is committed, and the operation is left uncancelled.
    val expectedRange = operation.target ?: return null
    // Opened before commit and closed in finally, so tracking ends even if commit throws.
    val superviseEdit = transport.trackEdit(epoch)
    try {
        val hostResult = operation.commit()
        val resultingAnchor = if (shortcut == null) {
            readHostAnchor(epoch)
        } else {
            // Shortcut edits prefer the anchor derived from the post-edit document and read the
            // host only when that is absent.
            hostResult.after?.let(EditorGuard::fromDocument) ?: readHostAnchor(epoch)
        }
        anchor = resultingAnchor
        savedAnchor = anchor
        // Only plain edits and delete or cut shortcuts record the removed range.
        val selectionRecordable = shortcut == null ||
            shortcut.action in setOf<String>("delete", "cut")
        if (hostResult.verified && hostResult.after != null && selectionRecordable) {
            // Records the range start with empty replacement text, reflecting the removal.
            recordInputDocument(
                operation.origin,
                expectedRange.start,
                expectedRange.source,
                "",
                InputEditKind.NORMAL,
            )
        } else if (!hostResult.verified && (shortcut == null || hostResult.attempted)) {
            // An unverified plain edit always ends tracking; a shortcut ends it only if the host
            // attempted the edit.
            inputTracker.end()
        }
        refreshMenuActions()
        return RangeHostResult(
            origin = operation.origin,
            range = expectedRange,
            result = hostResult,
            anchor = anchor,
        )
    } finally {
        superviseEdit.close()
    }
}
