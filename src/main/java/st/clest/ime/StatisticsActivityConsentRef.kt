/*
 * Adapts StatisticsActivity's consent action into a no-argument function value.
 */
package st.clest.ime

private class StatisticsActivityConsentRef(
        private val activity: StatisticsActivity,
    ) : () -> Unit {
        override fun invoke() = activity.consent()
    }
