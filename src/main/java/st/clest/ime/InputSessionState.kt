/*
 * Immutable snapshot of one session's epoch, context, flags and composition proof.
 */
package st.clest.ime

internal data class InputSessionState(
	val epoch: Long,
	val context: Long,
	val sensitive: Boolean,
	val visible: Boolean,
	val dead: Boolean,
	val composition: CompositionProof?,
)
