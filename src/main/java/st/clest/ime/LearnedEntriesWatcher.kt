/*
 * Watches the search field and, on every text change, redraws the learned entries through
 * SettingsActivity.showLearnedEntries with the list, field, rows and shared limit.
 */
package st.clest.ime

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LearnedEntriesWatcher(
    private val limit: Ref.IntRef, private val list: LinearLayout,
    private val search: EditText, private val rows: List<JSONObject>, private val activity: SettingsActivity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Writing 50 into the shared IntRef before each redraw makes every new query render with
        // that limit.
        limit.element = 50; activity.showLearnedEntries(list, search, rows, limit)
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
