/*
 * After a backspace edit, warns about unverified edits that removed text or stopped the series,
 * then shows any pending learning projection.
 */
package st.clest.ime

import kotlin.jvm.internal.Ref

internal suspend fun backspaceFollowUp(
    execution: InputExecution,
    edit: HostEdit,
    series: RelativeWrites?,
    id: Long,
    learning: Ref.ObjectRef<InputExecution.LearningProjection?>
) {
    if (!edit.result.verified && (edit.removed.isNotEmpty() || series?.stopped == true)) execution.notice(id, edit.result.reason)
    learning.element?.let { execution.displayLearningProjection(it) }
}
