package st.clest.ime

/**
 * Reads the editor anchor for [epoch] on behalf of the execution host.
 */
internal suspend fun ClestImeService.readHostAnchor(epoch: Long): EditorAnchor? = readAnchor(epoch)
