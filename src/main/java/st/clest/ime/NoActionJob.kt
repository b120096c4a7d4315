/*
 * Defines an empty suspending job that completes immediately doing nothing.
 */
package st.clest.ime

internal suspend fun noActionJob() {
}
