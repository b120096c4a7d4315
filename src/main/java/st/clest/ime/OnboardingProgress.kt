/*
 * Keeps onboarding state in the private "learning" preferences under keys prefixed "onboarding.":
 * a position in items (the three basics followed by a plugin step), a choice per lesson, started
 * and finished flags, and a schema number. begin() migrates positions saved under older schemas
 * before they are read. move, next and completedAction update the state and use require/check to
 * enforce valid positions and lessons completed in LearningProgress. Every write uses apply().
 */
package st.clest.ime

import android.content.Context
import android.content.SharedPreferences

object OnboardingProgress {
    val basics = listOf("punctuation", "delete", "cursor")
    val items = basics + "plugins"
    private fun prefs(context: Context) = context.getSharedPreferences("learning", Context.MODE_PRIVATE)

    fun started(context: Context) = prefs(context).getBoolean("onboarding.started", false)

    fun finished(context: Context) = prefs(context).getBoolean("onboarding.finished", false)

    /**
     * Clamped to 0..items.size, so a position of 4 is allowed and current() then returns null.
     */
    fun position(context: Context) = prefs(context).getInt("onboarding.position", 0).coerceIn(0, items.size)

    fun current(context: Context) = items.getOrNull(position(context))

    fun choice(context: Context, id: String) = prefs(context).getString("onboarding.choice.$id", "new") ?: "new"

    fun begin(context: Context) {
        val values = prefs(context)
        // Positions saved under older schemas are mapped onto the current list of basics.
        if (values.getInt("onboarding.schema", 1) < 4) {
            // Under schemas 1 to 3, a position past that schema's threshold maps to basics.size.
            // Otherwise the position becomes the first basic not completed in LearningProgress;
            // for example, punctuation done but delete not gives 1, and all done gives
            // basics.size.
            val next = when {
                values.getInt("onboarding.schema", 1) == 3 && values.getInt("onboarding.position", 0) >= 3 -> basics.size
                values.getInt("onboarding.schema", 1) == 2 && values.getInt("onboarding.position", 0) >= 2 -> basics.size
                values.getInt("onboarding.schema", 1) == 1 && values.getInt("onboarding.position", 0) >= 5 -> basics.size
                else -> basics.indexOfFirst { LearningProgress.status(context, it) != "completed" }.let { if (it < 0) basics.size else it }
            }
            values.edit().putInt("onboarding.schema", 4).putInt("onboarding.position", next).apply()
        }
        values.edit().putBoolean("onboarding.started", true).apply()
    }

    fun move(context: Context, position: Int) {
        // Clearing finished means that stepping back reopens onboarding.
        require(position in 0..items.size)
        prefs(context).edit().putInt("onboarding.position", position).putBoolean("onboarding.finished", false).apply()
    }

    fun next(context: Context) {
        // Does nothing past the end. On the plugin step, require throws, and check throws if
        // LearningProgress does not mark the lesson completed.
        val id = current(context) ?: return
        require(id in basics)
        check(LearningProgress.status(context, id) == "completed")
        prefs(context).edit().putString("onboarding.choice.$id", "completed")
            .putInt("onboarding.position", position(context) + 1).apply()
    }

    fun completedAction(context: Context, id: String) {
        // Records completion without moving the position, so the same lesson remains current until
        // next() runs.
        require(id in basics && current(context) == id)
        check(LearningProgress.status(context, id) == "completed")
        prefs(context).edit().putString("onboarding.choice.$id", "completed").apply()
    }

    fun pause(context: Context) = LearningProgress.dismissSetup(context)

    fun finish(context: Context) = prefs(context).edit().putBoolean("onboarding.finished", true)
        .putBoolean("setup_seen", true).apply()

    fun label(context: Context) = when (val id = current(context)) {
        null -> "按需安装插件"
        in basics -> "继续试一招 · ${Lessons.find(context, id)!!.title}"
        else -> "按需安装插件"
    }

    fun reset(context: Context) {
        val values = prefs(context).edit()
        // Removes every onboarding key, including choices and the finished flag, then writes
        // schema 4 so begin() skips migration.
        prefs(context).all.keys.filter { it.startsWith("onboarding.") }.forEach(values::remove)
        values.putInt("onboarding.schema", 4).putInt("onboarding.position", 0).apply()
    }
}
