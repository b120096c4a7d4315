/*
 * Thin wrappers over NativeBridge static calls for double-pinyin schemes: the catalog, validation
 * and lessons. getJSONArray throws JSONException when the named array is missing.
 */
package st.clest.ime

import org.json.JSONArray
import org.json.JSONObject

object DoublePinyinEngine {
    fun catalog(): JSONArray = NativeBridge.staticCall("double_pinyin_catalog").getJSONArray("schemes")

    fun validate(scheme: JSONObject): JSONObject = NativeBridge.staticCall("double_pinyin_validate", "scheme" to scheme)

    fun lessons(scheme: JSONObject): JSONArray =
        NativeBridge.staticCall("double_pinyin_learning", "scheme" to scheme).getJSONArray("lessons")
}
