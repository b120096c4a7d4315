/*
 * Sends an InputConfiguration to the engine as one input_features call and returns the engine's
 * JSON reply.
 */
package st.clest.ime

import org.json.JSONObject

/**
 * JSONObject(scheme) throws JSONException on text that isn't a JSON object, before engine.call
 * runs.
 */
fun InputConfiguration.apply(engine: Engine): JSONObject =
    engine.call(
        "input_features",
        "double_pinyin" to doublePinyin,
        "full_pinyin" to fullPinyin,
        "scheme" to JSONObject(scheme)
    )

@JvmName("applyConfiguration")
fun apply(configuration: InputConfiguration, engine: Engine): JSONObject = configuration.apply(engine)
