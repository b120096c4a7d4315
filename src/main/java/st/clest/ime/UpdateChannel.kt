/*
 * Lists the selectable update channels, each with an id, a display label and a description.
 */
package st.clest.ime

enum class UpdateChannel(val id: String, val label: String, val description: String) {
    NIGHTLY(
        id = "nightly",
        label = "Nightly",
        description = "每日选取通过检查的版本，适合持续体验"
    ),
    DEVELOPMENT(
        id = "development",
        label = "开发版",
        description = "更早体验正在开发的改进，更新可能更频繁"
    );

    companion object {
        /**
         * Unmatched ids throw IllegalStateException instead of returning null.
         */
        fun from(id: String) = entries.firstOrNull { it.id == id }
            ?: error("Unknown channel")
    }
}
