/*
 * Defines the port through which the input session hands work to its presentation side:
 * predictions, preview clearing, learning state, snapshots, resource status, edit history, drafts,
 * notices, UI events and replies to edit intents. Many calls carry an epoch or generation number
 * beside their payload. Snapshot and learning updates come in pairs: a non-suspending post form
 * and a suspending form with matching parameters. Several suspending calls answer a request with a
 * Boolean.
 */
package st.clest.ime

import org.json.JSONArray
import org.json.JSONObject
import st.clest.interaction.EditHistory

internal interface InputPresentationPort {
	suspend fun predictAfterCommit(
		epoch: Long,
		origin: EditorAnchor?,
		after: EditorAnchor,
		text: String?,
	)

	fun predictionModelReady(generation: Long)

	val predictionActivation: Long?

	val predictionSequence: Long

	fun offerPrediction(batch: PredictionBatch, generation: Long)

	suspend fun clearPreview(epoch: Long)

	fun postLearning(
		epoch: Long,
		previous: Long,
		state: JSONObject,
	)

	suspend fun emit(epoch: Long, event: InputUiEvent)

	fun postSnapshot(
		state: JSONObject,
		epoch: Long,
		started: Long,
		continueCandidates: Boolean,
		coalesce: Boolean,
		after: suspend () -> Unit,
	)

	fun resourceState(
		ready: Boolean,
		failed: Boolean,
		generation: Long,
		attempt: Long,
	)

	fun postHistory(view: EditHistory.View<HostUndo>)

	fun rememberDraft(units: JSONArray)

	fun postNotice(epoch: Long, text: String)

	/**
	 * Defaults make started 0, continueCandidates false and after a no-op, and unlike postSnapshot
	 * this form takes no coalesce flag.
	 */
	suspend fun display(
		state: JSONObject,
		epoch: Long,
		started: Long = 0L,
		continueCandidates: Boolean = false,
		after: suspend () -> Unit = {},
	)

	suspend fun learning(
		epoch: Long,
		previous: Long,
		state: JSONObject,
	)

	suspend fun predictionAllowed(request: EditIntent.Prediction): Boolean

	suspend fun candidateQueryCurrent(query: EditIntent.CandidateQuery): Boolean

	suspend fun candidateQueryResult(query: EditIntent.CandidateQuery, result: JSONObject)

	suspend fun draft(request: EditIntent.Draft, state: JSONObject?): Boolean

	suspend fun pasteCurrent(request: EditIntent.Paste): Boolean

	suspend fun pasteDone(request: EditIntent.Paste, success: Boolean)

	suspend fun candidatePage(
		epoch: Long,
		request: CandidatePages.Request,
		page: JSONObject?,
	)

	suspend fun relativeResult(
		epoch: Long,
		edit: HostEdit,
		text: String?,
		record: Boolean,
		kind: InputEditKind,
		source: String?,
	)
}
