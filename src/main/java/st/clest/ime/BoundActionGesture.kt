/*
 * Host range operation adding a suspending preview and preview cancellation, each returning a
 * Boolean.
 */
package st.clest.ime

internal interface BoundActionGesture : HostRangeOperation {
    suspend fun preview(): Boolean
    suspend fun cancelPreview(): Boolean
}
