/*
 * Reverts a recorded host edit by replacing the text it inserted with the text it replaced, and
 * returns the outcome along with any emoji and symbol history captured at the start. It stops
 * early when the session epoch has changed or the service is hidden. A local-only edit is just
 * checked against the current anchor. With documentAfter present, the inserted text is verified
 * and then replaced through the transport. Otherwise it falls back to replaceHost, starting from
 * the anchor stored in edit.after.
 */
package st.clest.ime

internal suspend fun restoreEdit(
    service: ClestImeService,
    host: ExecutionHost,
    edit: HostUndo,
    epoch: Long,
): RestoreHostResult {
    // Recent lists are read only when the edit carries that history, and before any text is
    // changed.
    val emojiHistoryBefore = edit.emojiHistoryBefore?.let { EmojiSettings.recent(service) }
    val symbolHistoryBefore = edit.symbolHistoryBefore?.let { SymbolSettings.recent(service) }
    val expected = edit.documentAfter
    val before = edit.after
    if (epoch != service.epoch || !service.visible) {
        return RestoreHostResult(
            EditOutcome(false, null, "输入会话已变化"),
            null,
            emojiHistoryBefore,
            symbolHistoryBefore,
        )
    }
    if (edit.localOnly) {
        val current = host.readAnchor(epoch)
        return RestoreHostResult(
            EditOutcome(current == before, current, "输入位置或原文已变化"),
            null,
            emojiHistoryBefore,
            symbolHistoryBefore,
        )
    }
    if (expected != null) {
        // The inserted text is assumed to end at documentAfter's start. For example, start 10 with
        // 3 inserted characters gives the range 7..10, while an empty insertion gives an empty
        // range at the start.
        val range = if (edit.inserted.isEmpty()) {
            AiTextRange(expected, expected.start, expected.start, "selection")
        } else {
            expected.range(expected.start - edit.inserted.length, expected.start, "selection")
        }
        if (range == null || range.source != edit.inserted) {
            return RestoreHostResult(EditOutcome(false, null, "无法完整核对撤销内容"), null, emojiHistoryBefore, symbolHistoryBefore)
        }
        service.transport.trackEdit(epoch).use {
            val replace = service.transport.replaceDocument(epoch, expected, range, edit.replaced)
            // Only a verified replacement is recorded as a restore; otherwise input tracking is
            // ended.
            if (replace.verified) {
                service.recordInputDocument(expected, range.start, range.source, edit.replaced, InputEditKind.RESTORE)
            } else {
                service.inputTracker.end()
            }
            val after = replace.after
            // The anchor derived from the post-replacement document is preferred, and the host is
            // read only when no document came back.
            val anchor = after?.let(EditorGuard::fromDocument) ?: host.readAnchor(epoch)
            service.setAnchor(anchor)
            service.savedAnchor = service.anchor
            val outcome = EditOutcome(replace.verified, service.anchor, replace.reason, replace.attempted)
            return RestoreHostResult(
                outcome,
                replace.after,
                emojiHistoryBefore,
                symbolHistoryBefore,
            )
        }
    }
    if (before == null) {
        return RestoreHostResult(
            EditOutcome(false, null, "输入状态无法确认"),
            null,
            emojiHistoryBefore,
            symbolHistoryBefore,
        )
    }
    val result = service.replaceHost(epoch, before, edit.replaced, edit.inserted, InputEditKind.RESTORE)
    return RestoreHostResult(result, null, emojiHistoryBefore, symbolHistoryBefore)
}
