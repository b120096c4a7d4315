/*
 * Invokes the given learning callback with its arguments passed through unchanged.
 */
package st.clest.ime

import org.json.JSONObject

suspend fun runLearningState(epoch: Long, previous: Long, state: JSONObject, learning: suspend (Long, Long, JSONObject) -> Unit) {
    learning(epoch, previous, state)
}
