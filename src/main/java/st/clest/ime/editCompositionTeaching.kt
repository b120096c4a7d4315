/*
 * Sends teaching events for input segment and tone edits; any other name does nothing.
 */
package st.clest.ime

internal suspend fun editCompositionTeaching(
    execution: InputExecution,
    name: String,
    id: Long,
    teaching: String?,
) {
    if (name == "input_segment") execution.teaching(id, teaching, "composition_selected")
    if (name == "input_tone") execution.teaching(id, teaching, "composition_tone")
}
