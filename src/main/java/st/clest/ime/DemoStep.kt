/*
 * Pairs a labelled before and after DemoScene with a target, offsets, typed text, tier and a
 * default duration of 1550.
 */
package st.clest.ime

data class DemoStep(
    val label: String,
    val before: DemoScene,
    val after: DemoScene,
    val target: String = "",
    val dx: Float = 0f,
    val dy: Float = 0f,
    val typed: String = "",
    val tier: Int = -1,
    val duration: Long = 1550L,
)
