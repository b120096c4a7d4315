/*
 * Keeps each lesson's status as a string in the private "learning" preferences, keyed by lesson
 * id, next to a one-time setup flag.
 */
package st.clest.ime

import android.content.Context
import android.content.SharedPreferences

object LearningProgress {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("learning", Context.MODE_PRIVATE)

    /**
     * Ids that were never marked read as "new".
     */
    fun status(context: Context, id: String): String = prefs(context).getString(id, "new") ?: "new"

    fun mark(context: Context, id: String, status: String) {
        // An unknown id, or any status outside these three, throws.
        require(Lessons.find(context, id) != null && status in setOf("started", "completed", "skipped"))
        // A completed lesson stays completed: started or skipped can't overwrite it.
        if (status != "completed" && status(context, id) == "completed") return
        prefs(context).edit().putString(id, status).apply()
    }

    fun reset(context: Context, id: String) {
        val editor = prefs(context).edit().remove(id)
        // Tips whose plugin is this lesson's id are cleared in the same edit.
        Lessons.tips(context).filter { it.plugin == id }.forEach { editor.remove(it.id) }
        if (id == "double_pinyin") {
            prefs(context).all.keys.filter { it.startsWith("double_training.") }.forEach { editor.remove(it) }
        }
        editor.apply()
    }
    fun setupSeen(context: Context) = prefs(context).getBoolean("setup_seen", false)
    fun dismissSetup(context: Context) = prefs(context).edit().putBoolean("setup_seen", true).apply()
}
