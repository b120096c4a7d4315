/*
 * Owns a native prediction model prepared from a path. close releases it and zeroes the handle, so
 * a repeated close does nothing and a later attach fails its check.
 */
package st.clest.ime

class PredictionModelResource(path: String) : AutoCloseable {
    private var handle = NativeBridge.preparePredictionModel(path).also {
        check(it != 0L)
    }

    fun attach(engine: Long): Boolean {
        check(handle != 0L)
        return NativeBridge.attachPredictionModel(engine, handle)
    }

    override fun close() {
        if (handle != 0L) NativeBridge.releasePredictionModel(handle)
        handle = 0L
    }
}
