/*
 * Declares the steps for writing through a host: acquire a closeable permit for a write series, or
 * get null, then run an edit under that permit, with each HostEdit passed to receive.
 */
package st.clest.ime

internal interface RelativeBinding {
    val direct: Boolean
    suspend fun acquire(series: RelativeWrites): RelativePermit?
    fun current(): Boolean
    suspend fun edit(
        permit: RelativePermit,
        series: RelativeWrites,
        text: String?,
        ready: (() -> Unit)? = null,
        executed: ((HostEdit) -> Unit)? = null,
        expected: EditorAnchor? = null,
        deleteBefore: String = "",
        receive: suspend (HostEdit) -> Unit,
    )
}
