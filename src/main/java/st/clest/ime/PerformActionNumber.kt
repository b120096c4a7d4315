/*
 * Emits a number tutorial event for the teaching step, only when number is true.
 */
package st.clest.ime

internal suspend fun performActionNumber(number: Boolean, teaching: String) {
    if (number) TutorialSession.emit(teaching, "number")
}
