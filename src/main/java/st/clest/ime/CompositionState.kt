/*
 * JSON helpers for composition state. One tells whether a raw or selected composition exists. The
 * other counts how far deletion can reach back from the cursor.
 */
package st.clest.ime

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.hasComposition(): Boolean =
    optString("raw").isNotEmpty() || optString("selected_text").isNotEmpty()

fun compositionDeletionAvailable(state: JSONObject): Int {
    val selected = state.optJSONArray("selected")
    val subtracted = (0 until (selected?.length() ?: 0)).sumOf { selectedAt ->
        val item = selected!!.getJSONObject(selectedAt)
        // Example: cursor 3, one item at 2 with 2 boundaries gives 5. An item at the cursor counts
        // only when no selection object exists. Missing keys read as 0.
        if ((item.optInt("at") < state.optInt("cursor") ||
                (item.optInt("at") == state.optInt("cursor") && state.optJSONObject("selection") == null)
            ) &&
            item.optJSONArray("boundaries") != null
        ) {
            item.optJSONArray("boundaries")!!.length()
        } else {
            0
        }
    }
    return state.optInt("cursor") + subtracted
}
