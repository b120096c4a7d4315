/*
 * Accepts a paste only if its epoch, visibility, validity and snapshot revision still hold.
 */
package st.clest.ime

internal fun isPasteStillValid(request: EditIntent.Paste, service: ClestImeService): Boolean {
    return request.expected.epoch == service.epoch &&
        service.visible &&
        request.valid() &&
        service.snapshot.optLong("revision") == request.revision
}
