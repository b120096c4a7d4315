package st.clest.ime

object NativeBridge {
    /**
     * The native library loads once, when this object is first used.
     */
    init { System.loadLibrary("clest_bridge") }
    @JvmStatic external fun createPath(path: String): Long
    @JvmStatic external fun create(data: ByteArray): Long
    @JvmStatic external fun call(handle: Long, request: String): String
    @JvmStatic external fun destroy(handle: Long)
}
