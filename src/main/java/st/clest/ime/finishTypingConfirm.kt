package st.clest.ime

import org.json.JSONObject

internal suspend fun finishTypingConfirm(
    execution: InputExecution,
    space: Boolean,
    id: Long,
    teaching: String?,
    current: JSONObject,
    full: Boolean
) {
    // Emits only on space.
    if (space) execution.presentation.emit(
        id, InputUiEvent.Confirmed(
            teaching, current.optString("raw"), full, tonePracticePick(teaching, current)
        )
    )
}

/**
 * Whether [state] is the tone lesson's pick: teaching, raw "ni" and a tone 3 second unit; missing
 * units give false. A space's confirm and a tapped candidate both report it.
 */
internal fun tonePracticePick(teaching: String?, state: JSONObject): Boolean =
    teaching != null && state.optString("raw") == "ni" && state.optJSONArray("units")?.optJSONObject(1)?.optInt("tone") == 3
