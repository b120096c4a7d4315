/*
 * Wraps a saved copy of personal data that can be exported as a string and restored into an
 * Engine, either from a JSON string or from a native handle. Only the native variant does anything
 * on close, where it releases its handle.
 */
package st.clest.ime

import org.json.JSONObject

interface PersonalSnapshot : AutoCloseable {
    fun export(): String

    fun restore(engine: Engine)

    override fun close() {}

    class Json(private val json: String) : PersonalSnapshot {
        override fun export(): String = json

        override fun restore(engine: Engine) {
            engine.call("import", "data" to JSONObject(json))
        }
    }

    class Native(private val handle: Long) : PersonalSnapshot {
        override fun export(): String = NativeBridge.exportPersonalSnapshot(handle)

        override fun restore(engine: Engine) {
            engine.restorePersonal(handle)
        }

        override fun close() {
            NativeBridge.releasePersonalSnapshot(handle)
        }
    }
}
