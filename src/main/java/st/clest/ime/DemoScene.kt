/*
 * Holds one immutable snapshot of a demo's state, such as editor text, candidates, panel, cursor
 * and selection, with defaults like panel "keyboard" and cursor -1.
 */
package st.clest.ime

data class DemoScene(
    val editor: String = "",
    val composition: String = "",
    val candidates: List<String> = emptyList(),
    val panel: String = "keyboard",
    val choices: List<String> = emptyList(),
    val title: String = "",
    val cursor: Int = -1,
    val selection: IntRange? = null,
    val uppercase: Boolean = false,
    val preview: String = "",
    val status: String = "",
    val segmentOnly: Boolean = false,
)
