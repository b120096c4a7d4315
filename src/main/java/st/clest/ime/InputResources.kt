/*
 * Supplies configuration, stamps and saved personal state for the input engine. prepare and
 * prediction report a Result through a callback tied to a ReplyLane owner and return an
 * AutoCloseable handle.
 */
package st.clest.ime

interface InputResources {
	fun configuration(): InputConfiguration

	fun stamp(): Long

	fun prepare(
		owner: ReplyLane,
		configuration: () -> InputConfiguration,
		done: (Result<PreparedInputEngine>) -> Unit,
	): AutoCloseable

	fun prediction(
		owner: ReplyLane,
		done: (Result<PredictionModelResource>) -> Unit,
	): AutoCloseable

	fun personalStamp(): String

	fun restore(
		engine: Engine,
		known: String?,
	): String?

	fun save(
		engine: Engine,
		expected: String,
		failed: () -> Unit,
	): String
}
