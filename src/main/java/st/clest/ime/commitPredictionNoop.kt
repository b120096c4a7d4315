/*
 * A suspending no-op that returns Unit, for places needing a suspend callback.
 */
package st.clest.ime

internal suspend fun commitPredictionNoop() = Unit
