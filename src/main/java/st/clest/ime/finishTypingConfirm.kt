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
    // Emits only on space. The last flag needs teaching, raw "ni" and a tone 3 second unit;
    // missing units give false.
    if (space) execution.presentation.emit(
        id, InputUiEvent.Confirmed(
            teaching, current.optString("raw"), full, teaching != null && current.optString("raw") == "ni" && current.optJSONArray("units")?.optJSONObject(1)?.optInt("tone") == 3
        )
    )
}
