/*
 * A start-end range paired with its expected text and a maxText limit.
 */
package st.clest.ime

data class DraftVerification(
    val start: Int,
    val end: Int,
    val expectedText: String,
    val maxText: Int = 16384,
)
