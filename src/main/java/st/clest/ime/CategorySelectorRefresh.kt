/*
 * Wraps refreshCategorySelector as a no-argument function object that binds the button, values,
 * index supplier and title, so the same refresh can run again later.
 */
package st.clest.ime

import android.widget.Button

internal class CategorySelectorRefresh(
    private val category: Button,
    private val values: List<String>,
    private val current: () -> Int,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        refreshCategorySelector(category, values, current, title)
    }
}
