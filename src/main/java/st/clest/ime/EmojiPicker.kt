/*
 * Builds two emoji views from the catalog that EmojiCatalog loads: a preview card that lists each
 * category with its first entry, and a modal picker dialog. In the picker, the category spinner,
 * the six-column grid adapter and the click handler share one mutable entries list. Choosing a
 * category swaps that list and refreshes the grid. Tapping a cell passes the emoji to the caller
 * and closes the dialog.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.min

object EmojiPicker {
    fun preview(box: LinearLayout) {
        val catalog = EmojiCatalog.load(box.context)
        val preview = AppUi.card(box, 12)
        // Measures each category's first entry at the same 25sp size and typeface used below, then
        // rounds the widest up, so every sample column has one pixel width and the titles line up;
        // with no categories, maxOf throws.
        val widestPx = ceil(box.context.let { context ->
            AppUi.text(context, "", 25f).run {
                typeface = catalog.typeface
                catalog.categories.maxOf { paint.measureText(it.entries.firstOrNull().orEmpty()) }
            }
        }).toInt()
        // Three categories per row, each with an equal weighted share, so seven categories give
        // rows of 3, 3 and 1.
        catalog.categories.chunked(3).forEach { categories ->
            preview.addView(LinearLayout(box.context).apply {
                categories.forEach { category ->
                    addView(LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(AppUi.dp(context,4),AppUi.dp(context,10),AppUi.dp(context,4),AppUi.dp(context,10))
                        // A category with no entries shows an empty sample but keeps the fixed
                        // width.
                        addView(AppUi.text(box.context, category.entries.firstOrNull().orEmpty(), 25f).apply { typeface = catalog.typeface }, LinearLayout.LayoutParams(widestPx, -2).apply { rightMargin = AppUi.dp(box.context,6) })
                        addView(AppUi.text(box.context, category.title, 12f, true), LinearLayout.LayoutParams(0,-2,1f))
                    }, LinearLayout.LayoutParams(0,-2,1f))
                }
            }, LinearLayout.LayoutParams(-1,-2))
        }
    }

    fun show(activity: Activity, chosen: (String) -> Unit) { val catalog = EmojiCatalog.load(activity)
        val box = AppUi.column(activity, 16)
        val category = Spinner(activity).apply { contentDescription = "表情分类"; adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, catalog.categories.map { it.title }) }
        AppUi.choice(box, category)
        // Reassigned by the category listener; the adapter and click handler read it at call time,
        // so they always see the current category. It throws if there are no categories.
        var entries = catalog.categories.first().entries
        val grid = GridView(activity).apply {
            numColumns = 6; stretchMode = GridView.STRETCH_COLUMN_WIDTH; verticalSpacing = AppUi.dp(activity,2)
        }
        val adapter = object : BaseAdapter() {
            override fun getCount() = entries.size
            override fun getItem(index: Int) = entries[index]
            override fun getItemId(index: Int) = index.toLong()
            // Reuses a recycled cell when one is passed in and only resets its text.
            override fun getView(index: Int, old: View?, parent: ViewGroup): View = ((old as? TextView) ?: AppUi.text(activity, "", 28f).apply { typeface = catalog.typeface; gravity = Gravity.CENTER; layoutParams = AbsListView.LayoutParams(-1, AppUi.dp(activity,52)) }).apply { text = entries[index]; contentDescription = "选择表情 ${entries[index]}" }
        }
        grid.adapter = adapter
        // Half the screen height in dp, capped at 300: a 480dp screen gives 240dp, an 800dp screen
        // gives 300dp.
        box.addView(grid, LinearLayout.LayoutParams(-1, AppUi.dp(activity, min(300, activity.resources.configuration.screenHeightDp / 2))))
        val dialog = AlertDialog.Builder(activity).setTitle("选择表情").setView(box).setNegativeButton("取消",null).create()
        // Scrolls back to the top so that a shorter category does not leave the grid past its end.
        category.onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { entries = catalog.categories[position].entries; adapter.notifyDataSetChanged(); grid.setSelection(0) }; override fun onNothingSelected(parent: AdapterView<*>?) {} }
        // Reads entries at tap time, so the emoji comes from the category on screen.
        grid.setOnItemClickListener { _, _, index, _ -> chosen(entries[index]); dialog.dismiss() }
        dialog.show(); UiStyle.dialogFeedback(dialog)
    }
}
