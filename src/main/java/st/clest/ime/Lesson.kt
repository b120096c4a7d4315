/*
 * Holds one lesson's text; a tip's plugin names the lesson whose reset clears it.
 */
package st.clest.ime

data class Lesson(
    val id: String,
    val title: String,
    val brief: String,
    val task: String,
    val seed: String = "",
    val icon: String = "",
    val plugin: String? = null,
    val parent: String? = null,
    val expected: String = "",
    val code: String = ""
)
