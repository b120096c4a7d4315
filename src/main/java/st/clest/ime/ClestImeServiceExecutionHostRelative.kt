/*
 * Runs a relative host edit only while the binding is current, the epoch matches, and the service
 * is visible and enabled, then passes the resulting edit to published.
 */
package st.clest.ime

import java.util.concurrent.CancellationException

internal suspend fun ClestImeService.executionHostRelative(
    binding: RelativeBinding?,
    epoch: Long,
    enabled: () -> Boolean,
    published: suspend (HostEdit) -> Unit,
    text: String?,
    writes: RelativeWrites?,
    record: Boolean,
    undoKind: String,
    permit: RelativePermit?,
    commit: (HostEdit) -> Unit,
) {
    // A stale binding aborts by cancellation instead of the silent return below.
    binding?.let { if (!it.current()) throw CancellationException() }
    if (epoch != this.epoch || !visible || !enabled()) return
    val edit = editHost(
        epoch,
        bindingEpoch = null,
        before = text,
        writes = writes,
        record = record,
        undoKind = undoKind,
        permit = permit,
        commit = commit,
    )
    published(edit)
}
