package st.clest.ime

import org.json.JSONObject

/**
 * A null state never matches, and neither does a state that is still decoding or cannot decode.
 */
fun candidateBarrierMatches(revision: Long, state: JSONObject?): Boolean =
    state != null && state.optLong("revision") == revision && !state.optBoolean("decoding", false) &&
        !state.optBoolean("decode_unavailable", false)
