/*
 * Closed set of UI events passed through emit. Each variant is an immutable data class, or a data
 * object when it carries no payload, so a when over them can be exhaustive.
 */
package st.clest.ime

internal sealed interface InputUiEvent {
	data class Teaching(val token: String?, val action: String) : InputUiEvent
	data class CommitStarted(val nanos: Long) : InputUiEvent
	data class Recents(val emoji: List<String>?, val symbols: List<String>?) : InputUiEvent
	/**
	 * Every field has a default (null source, empty strings, empty map), so callers pass only the
	 * fields they have.
	 */
	data class Statistics(
		val source: String? = null,
		val text: String = "",
		val removed: String = "",
		val actions: Map<String, Long> = emptyMap(),
	) : InputUiEvent
	data class Notice(val text: String) : InputUiEvent
	data object SessionReady : InputUiEvent
	data class Confirmed(
		val teaching: String?,
		val raw: String,
		val full: Boolean,
		val tone: Boolean,
	) : InputUiEvent
	data object ClearPredictionContext : InputUiEvent
}
