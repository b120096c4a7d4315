/*
 * Maps an AI scope id to its label; unknown ids give empty.
 */
package st.clest.ime

fun aiScopeLabel(scope: String): String = when (scope) {
    "selection" -> "选区"
    "paragraph" -> "本段"
    "full" -> "全文"
    else -> ""
}
