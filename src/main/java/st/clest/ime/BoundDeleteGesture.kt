/*
 * Host range operation whose suspending preview takes an integer action and can be cancelled.
 */
package st.clest.ime

internal interface BoundDeleteGesture : HostRangeOperation {
    suspend fun preview(action: Int): Boolean
    suspend fun cancelPreview(): Boolean
}
