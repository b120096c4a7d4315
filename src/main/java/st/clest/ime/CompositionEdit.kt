/*
 * Applies a composition-editing action through the engine using a JSON binding that must carry the
 * engine's current session and revision; out-of-range tones, stale bindings and unknown actions
 * return null.
 */
package st.clest.ime

import org.json.JSONObject

internal object CompositionEdit {
    fun apply(
        engine: Engine,
        action: String,
        binding: String?,
        tone: Int,
    ): JSONObject? {
        // Tones outside 0 to InputTones.max are refused before the engine state is read.
        if (action == "input_tone" && (tone < 0 || tone > InputTones.max)) return null
        val editBinding = binding?.let(::JSONObject) ?: return null
        val state = engine.readEditState()
        if (
            editBinding.optLong("session", -1) != state.session ||
            editBinding.optLong("revision", -1) != state.revision
        ) return null
        // Reopening needs only the binding's index, so it returns before end is read.
        if (action == "input_reopen") {
            return engine.call("reopen_selected", "revision" to state.revision, "index" to editBinding.getInt("index"))
        }
        val end = editBinding.getInt("end")
        // Tone events target the last character before end, and tone 0 is sent as null.
        return when (action) {
            "input_segmentation" -> engine.event("set_segmentation",
                "start" to editBinding.getInt("start"),
                "end" to end,
                "ends" to editBinding.optJSONArray("ends"),
                "revision" to state.revision)
            "input_segment" -> engine.event("select_input",
                "start" to editBinding.getInt("start"),
                "end" to end,
                "revision" to state.revision)
            "input_tone" -> engine.event("set_tone",
                "at" to end - 1,
                "tone" to tone.takeIf { it > 0 },
                "revision" to state.revision)
            "input_end" -> engine.event("move_cursor", "at" to end)
            else -> null
        }
    }
}
