/*
 * Passes composition updates straight to the service's updateCompositionHost with every argument
 * unchanged.
 */
package st.clest.ime

internal suspend fun updateCompositionEdit(
    service: ClestImeService,
    epoch: Long,
    text: String,
    finishComposition: Boolean,
    expected: EditorAnchor?,
): EditOutcome = service.updateCompositionHost(epoch, text, finishComposition, expected)
