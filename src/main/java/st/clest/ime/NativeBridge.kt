package st.clest.ime

import org.json.JSONObject

object NativeBridge {
    /**
     * The native library loads once, when this object is first used.
     */
    init { System.loadLibrary("clest_bridge") }
    @JvmStatic external fun createPath(path: String): Long
    @JvmStatic external fun create(data: ByteArray): Long
    @JvmStatic external fun call(handle: Long, request: String): String
    @JvmStatic external fun destroy(handle: Long)
    /** Personal data of a captured snapshot, as the JSON text that "export" gives. */
    @JvmStatic external fun exportPersonalSnapshot(snapshot: Long): String
    @JvmStatic external fun releasePersonalSnapshot(snapshot: Long)
    /** 0 when the model at path can't be prepared. */
    @JvmStatic external fun preparePredictionModel(path: String): Long
    /** The engine keeps its own reference to the model. */
    @JvmStatic external fun attachPredictionModel(engine: Long, model: Long): Boolean
    @JvmStatic external fun releasePredictionModel(model: Long)

    /**
     * An operation that needs no engine: handle 0. A failed answer throws with its message.
     */
    fun staticCall(op: String, vararg params: Pair<String, Any?>): JSONObject {
        val request = JSONObject().put("op", op)
        for ((key, value) in params) request.put(key, if (value == null) JSONObject.NULL else JSONObject.wrap(value))
        val response = JSONObject(call(0, request.toString()))
        require(response.optBoolean("ok")) { response.optString("error", "输入引擎出错") }
        return response.getJSONObject("result")
    }
}
