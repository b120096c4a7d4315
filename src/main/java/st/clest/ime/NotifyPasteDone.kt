/*
 * Reports the paste outcome to the request's own completion callback.
 */
package st.clest.ime

internal fun notifyPasteDone(request: EditIntent.Paste, success: Boolean) {
    request.done(success)
}
