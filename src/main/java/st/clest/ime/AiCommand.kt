/*
 * Holds one identified, named prompt as an immutable value type.
 */
package st.clest.ime

data class AiCommand(
    val id: String,
    val name: String,
    val prompt: String,
)
