package st.clest.ime

/**
 * The storyboard at one moment: the step playing, its index, how far that step has run (0..1), the
 * whole run's phase, and whether the run has reached its end.
 */
data class DemoFrame(
    val step: DemoStep,
    val index: Int,
    val progress: Float,
    val phase: Float,
    val finished: Boolean,
)
