/*
 * Loads the bundled JSON emoji catalog once per process. It exposes the catalog's categories, a
 * flat set of all entries and an emoji font that is loaded on first use. `load` builds the single
 * shared instance, and `current` returns it without loading.
 */
package st.clest.ime

import android.content.Context
import android.graphics.Typeface
import org.json.JSONObject

class EmojiCatalog private constructor(context: Context) {
    data class Category(val id: String, val title: String, val entries: List<String>)

    private val assets = context.applicationContext.assets
    /**
     * Parsing runs in the constructor, so a missing asset or bad JSON throws out of `load` and
     * leaves the cache empty.
     */
    private val data = assets.open(CATALOG).bufferedReader().use { JSONObject(it.readText()) }
    val version = data.getString("version")
    val categories = data.getJSONArray("categories").let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            Category(
                item.getString("id"),
                item.getString("title"),
                item.getJSONArray("entries").let { entries ->
                    List(entries.length(), entries::getString)
                }
            )
        }
    }
    /**
     * The linked set keeps first-seen order and drops entries listed in more than one category.
     */
    val entries: Set<String> = categories.flatMapTo(linkedSetOf()) { it.entries }
    val typeface: Typeface by lazy { Typeface.createFromAsset(assets, FONT) }

    companion object {
        private const val CATALOG = "emoji/catalog.json"
        private const val FONT = "emoji/NotoColorEmoji.ttf"

        @Volatile private var cached: EmojiCatalog? = null

        /** The catalog loaded so far, or null before the first load. */
        fun current() = cached

        /**
         * Double-checked locking on the volatile field means concurrent first calls build only one
         * catalog.
         */
        fun load(context: Context) = cached ?: synchronized(this) {
            cached ?: EmojiCatalog(context).also { cached = it }
        }
    }
}
