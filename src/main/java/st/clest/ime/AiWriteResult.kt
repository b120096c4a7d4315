/*
 * Reports whether a write was attempted and verified, with the resulting document and a reason.
 */
package st.clest.ime

data class AiWriteResult(
    val verified: Boolean,
    val attempted: Boolean,
    val after: AiDocument?,
    val reason: String
)
