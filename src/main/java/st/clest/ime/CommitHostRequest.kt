/*
 * Holds everything for one commit to the host editor: target epoch and revision, expected anchor,
 * text, prediction flags, guard and an allowed check.
 */
package st.clest.ime

internal data class CommitHostRequest(
    val epoch: Long,
    val revision: Long,
    val expected: EditorAnchor?,
    val text: String,
    val partial: Boolean,
    val localOnly: Boolean,
    val candidate: String?,
    val prediction: Boolean,
    val suffix: String,
    val binding: RelativeBinding?,
    val allowed: () -> Boolean,
    val predictionGuard: PredictionGuard?,
)
