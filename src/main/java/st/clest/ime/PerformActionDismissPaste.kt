/*
 * Dismisses the paste named by the token; a null token does nothing.
 */
package st.clest.ime

internal suspend fun performActionDismissPaste(token: String?, service: ClestImeService) {
    token?.let {
            service.dismissPaste(it)
        }
}
