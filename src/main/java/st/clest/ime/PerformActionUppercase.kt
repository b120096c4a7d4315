/*
 * Emits an uppercase tutorial event only when the data is a single uppercase character.
 */
package st.clest.ime

internal suspend fun performActionUppercase(data: String?, teaching: String) {
    if (data?.singleOrNull()?.isUpperCase() == true) {
        TutorialSession.emit(teaching, "uppercase")
    }
}
