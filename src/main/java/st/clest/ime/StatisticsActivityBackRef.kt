/*
 * Adapts StatisticsActivity's back action into a no-argument function value.
 */
package st.clest.ime

private class StatisticsActivityBackRef(
        private val activity: StatisticsActivity,
    ) : () -> Unit {
        override fun invoke() = activity.back()
    }
