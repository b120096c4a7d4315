@file:JvmName("AiEditorTextKt")

package st.clest.ime

/**
 * Unknown scopes get an empty label.
 */
fun aiScopeLabel(scope: String): String = when (scope) {
    "paragraph" -> "本段"
    "selection" -> "选区"
    "full" -> "全文"
    else -> ""
}
