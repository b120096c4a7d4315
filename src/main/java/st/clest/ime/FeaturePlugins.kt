/*
 * Keeps each feature plugin's state in one private SharedPreferences file, under keys of the form
 * "<id>.<field>", and describes the plugins in a fixed catalog. The readers build on each other:
 * active needs installed and enabled, recording adds the consent and recording flags, and ready
 * and status add per-plugin conditions on top. Most writers go through change, which raises a
 * global and a per-plugin generation counter in the same synchronous commit as the edit. This lets
 * a caller hold activation's value and later use matchesActivation to see whether the plugin
 * changed in between. The writers are @Synchronized on the object, and progress and complete
 * commit without bumping any generation.
 */
package st.clest.ime

import android.content.Context
import android.content.SharedPreferences

@Suppress("LongParameterList")
object FeaturePlugins {
    data class Plugin(
        val id: String,
        val name: String,
        val purpose: String,
        val example: String,
    )

    const val DOUBLE_PINYIN = "double_pinyin"
    const val EMOJI = "emoji"
    const val COMMON = "common"
    const val COPIED = "copied"
    const val INPUT = "input"
    const val AI = "ai"
    const val PREFS = "feature-plugins"

    /**
     * Its order is the display order, and find searches it by id, so an id missing here fails the
     * require checks in install, installActivated and uninstall.
     */
    val catalog = listOf(
        Plugin(
            DOUBLE_PINYIN,
            "双拼",
            "每个音节只需两个按键",
            "内置小鹤、自然码、智能 ABC、拼音加加，也可以自定义并分享。",
        ),
        Plugin(
            EMOJI,
            "Emoji 表情",
            "完整分类面板，上滑输入常用表情",
            "点击表情键浏览完整分类，上滑快速输入五个常用表情。",
        ),
        Plugin(
            COMMON,
            "常用文本",
            "保存常用回复，随时插入",
            "保存一段常用回复，下次在内容库中一点插入。",
        ),
        Plugin(COPIED, "复制历史", "找回近期复制过的文字", "复制新的文字后，在内容库的最近复制中查看。"),
        Plugin(INPUT, "输入历史", "找回自己写过和改写前的内容", "查看通过 ime.example 输入的文字。"),
        Plugin(
            AI,
            "AI 编辑",
            "翻译消息，也能润色和整理文字",
            "选择本段、全文或选区，生成后预览，再明确替换。",
        ),
    )

    /**
     * Returns null for a null or unknown id.
     */
    fun find(id: String?) = catalog.find { it.id == id }
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun installed(context: Context, id: String) = prefs(context).getBoolean("$id.installed", false)
    fun active(context: Context, id: String) =
        installed(context, id) && prefs(context).getBoolean("$id.enabled", false)

    fun guided(context: Context, id: String) = prefs(context).getBoolean("$id.guided", false)
    /**
     * A stored value out of range is clamped, so 5 reads as 2 and -1 reads as 0.
     */
    fun step(context: Context, id: String) = prefs(context).getInt("$id.step", 0).coerceIn(0, 2)

    fun generation(context: Context): Long = prefs(context).getLong("generation", 0L)

    fun generation(context: Context, id: String): Long =
        prefs(context).getLong("$id.generation", 0L)

    // Generation of the plugin while it is installed and enabled, read from one snapshot; null otherwise.
    fun activation(context: Context, id: String): Long? {
        // Reading all keys once keeps the installed, enabled and generation values consistent with
        // each other, which three separate reads would not guarantee against a concurrent commit.
        val snapshot = prefs(context).all
        return if (snapshot["$id.installed"] == true && snapshot["$id.enabled"] == true) {
            // A missing generation counts as 0, so an active plugin never yields null here.
            snapshot["$id.generation"] as? Long ?: 0L
        } else {
            null
        }
    }

    /**
     * A null expectation never matches, even when the plugin is also inactive and activation
     * returns null.
     */
    fun matchesActivation(context: Context, id: String, expected: Long?): Boolean =
        expected != null && activation(context, id) == expected

    /**
     * True when at least one of the three library plugins is active.
     */
    fun library(context: Context) = listOf(
        COMMON,
        COPIED,
        INPUT,
    ).any { active(context, it) }

    fun recording(context: Context, id: String) =
        active(context, id) &&
            prefs(context).getBoolean("$id.consented", false) &&
            prefs(context).getBoolean("$id.recording", false)

    fun limit(context: Context, id: String) = prefs(context).getInt("$id.limit", 100)
    fun days(context: Context, id: String) = prefs(context).getInt("$id.days", 7)

    fun ready(context: Context, id: String): Boolean {
        if (!active(context, id)) return false
        return when (id) {
            COPIED, INPUT -> recording(context, id)
            AI -> AiSettings(context).configured()
            else -> true
        }
    }

    /**
     * The branches are checked in order, so a plugin shows only its first unmet condition. Double
     * pinyin reads "activated" with a default of true, so only a plugin that install left
     * unactivated shows "待启用"; a plugin that was enabled and then disabled shows "已停用".
     */
    fun status(context: Context, id: String): String = when {
        !installed(context, id) -> "未安装"
        !active(context, id) ->
            if (id == FeaturePlugins.DOUBLE_PINYIN &&
                !prefs(context).getBoolean("$id.activated", true)
            ) {
                "待启用"
            } else {
                "已停用"
            }

        (id == COPIED || id == INPUT) && !recording(context, id) ->
            if (prefs(context).getBoolean("$id.consented", false)) "记录已暂停" else "待开启记录"

        id == AI && !AiSettings(context).configured() -> "待连接服务"
        else -> "已安装"
    }

    // Bumps the global and per-plugin generation counters, applies the edit and commits synchronously.
    @Synchronized
    private fun change(context: Context, id: String, edit: SharedPreferences.Editor.() -> Unit) {
        // The counters are read before the edit runs, so concurrent callers rely on @Synchronized
        // to avoid both writing the same incremented value.
        val prefs = prefs(context)
        val editor = prefs.edit()
            .putLong("generation", prefs.getLong("generation", 0L) + 1)
            .putLong("$id.generation", prefs.getLong("$id.generation", 0L) + 1)
        // Runs the caller's block on this editor, so its puts land in the same commit as the
        // counter bumps. For example, counters at 4 and 1 become 5 and 2 together with the block's
        // values.
        editor.edit()
        // A failed commit throws IllegalStateException, and the caller does not keep running as if
        // the change were saved.
        check(editor.commit()) { "功能设置保存失败，请重试" }
    }

    fun configureDoublePinyin(
        context: Context,
        edit: SharedPreferences.Editor.() -> Unit,
    ) {
        // Double pinyin must already be installed, otherwise this throws IllegalArgumentException
        // before anything is written.
        require(installed(context, DOUBLE_PINYIN))
        change(context, DOUBLE_PINYIN, edit)
    }

    /** Plugins that must be recording, with the user's consent, before they count as set up. */
    val consentRequired = setOf(COPIED, INPUT)

    /**
     * Writes the plugin settings to disk synchronously, so callers on a background thread can check
     * what was saved; throws when the write fails.
     */
    fun flush(context: Context) {
        // Commits an empty edit, which returns only after earlier pending writes to this file have
        // gone to disk.
        check(prefs(context).edit().commit()) { "设置未保存，请重试。" }
    }

    /**
     * Installs a plugin already enabled, in one commit. With recording, a plugin that needs consent
     * also starts recording, with the consent given.
     */
    @Synchronized
    fun installActivated(context: Context, id: String, recording: Boolean) {
        // Unlike install, this does not return early for an installed plugin, so it also resets
        // the guided flag and the step of one that was already set up.
        require(find(id) != null)
        change(context, id) {
            putBoolean("$id.installed", true)
                .putBoolean("$id.enabled", true)
                .putBoolean("$id.guided", false)
                .putInt("$id.step", 0)
            if (id == DOUBLE_PINYIN) putBoolean("$id.activated", true)
            // The full-pinyin option is written only when absent, so a value the user already
            // chose survives a reinstall.
            if (id == DOUBLE_PINYIN && !prefs(context).contains("double_pinyin.allow_full_pinyin")) {
                putBoolean("double_pinyin.allow_full_pinyin", false)
            }
            if (recording && id in consentRequired) {
                putBoolean("$id.recording", true).putBoolean("$id.consented", true)
            }
        }
    }

    /**
     * Turns input statistics recording on or off. Consent is sticky like configureHistory's; the
     * time of turning on or off is stored for the statistics' coverage.
     */
    @Synchronized
    fun configureStatistics(context: Context, recording: Boolean) {
        // The id "statistics" is not in the catalog and is never checked for installation, so this
        // works whether or not any plugin is installed.
        val id = "statistics"
        change(context, id) {
            putBoolean("$id.recording", recording)
                .putBoolean("$id.consented", prefs(context).getBoolean("$id.consented", false) || recording)
                .putLong(if (recording) "$id.started" else "$id.stopped", System.currentTimeMillis())
        }
    }

    /**
     * Installing twice is a no-op: the early return skips the commit and leaves the generations
     * unchanged.
     */
    @Synchronized
    fun install(context: Context, id: String) {
        require(find(id) != null)
        if (installed(context, id)) return
        change(context, id) {
            // Double pinyin alone starts disabled and unactivated, so status shows it as waiting
            // to be enabled until enable is called.
            putBoolean("$id.installed", true)
                .putBoolean("$id.enabled", id != DOUBLE_PINYIN)
                .putBoolean("$id.guided", false)
                .putInt("$id.step", 0)
            if (id == DOUBLE_PINYIN) putBoolean("$id.activated", false)
            if (id == DOUBLE_PINYIN && !prefs(context).contains("double_pinyin.allow_full_pinyin")) {
                putBoolean("double_pinyin.allow_full_pinyin", false)
            }
        }
    }

    @Synchronized
    fun enable(context: Context, id: String, enabled: Boolean) {
        require(installed(context, id))
        change(context, id) {
            putBoolean("$id.enabled", enabled)
            // Only enabling sets the activated flag; disabling leaves it true, so status
            // afterwards reports the plugin as stopped.
            if (enabled && id == DOUBLE_PINYIN) putBoolean("$id.activated", true)
        }
    }

    @Synchronized
    fun progress(context: Context, id: String, step: Int) {
        // Records guide progress without bumping any generation, so an activation snapshot taken
        // earlier still matches.
        require(installed(context, id) && step in 0..2)
        check(prefs(context).edit().putInt("$id.step", step).commit())
    }

    @Synchronized
    fun complete(context: Context, id: String) {
        require(installed(context, id))
        // Marking the guide done also moves the step to its last value, 2.
        check(prefs(context).edit().putBoolean("$id.guided", true).putInt("$id.step", 2).commit())
    }

    @Synchronized
    fun configureHistory(
        context: Context,
        id: String,
        recording: Boolean,
        limit: Int,
        days: Int,
    ) {
        require(id == COPIED || id == INPUT)
        require(installed(context, id))
        // Only these preset values are accepted; anything else, such as a limit of 200, throws
        // before anything is written.
        require(limit in listOf(50, 100, 300, 500))
        require(days in listOf(1, 7, 30, 90))
        change(context, id) {
            // Consent is sticky: turning recording off keeps an earlier consent, and only
            // uninstall clears it.
            putBoolean("$id.recording", recording)
                .putBoolean(
                    "$id.consented",
                    prefs(context).getBoolean("$id.consented", false) || recording,
                )
                .putInt("$id.limit", limit)
                .putInt("$id.days", days)
        }
    }

    @Synchronized
    fun uninstall(context: Context, id: String) {
        require(find(id) != null)
        // This reset runs and finishes before the commit below, so it happens even if that commit
        // then fails.
        LearningProgress.reset(context, id)
        change(context, id) {
            if (id == DOUBLE_PINYIN &&
                !prefs(context).contains("double_pinyin.allow_full_pinyin")
            ) {
                // If the user never chose the full-pinyin option, it is left allowed once double
                // pinyin is gone; an existing choice is kept.
                putBoolean("double_pinyin.allow_full_pinyin", true)
            }
            putBoolean("$id.installed", false)
                .putBoolean("$id.enabled", false)
                .putBoolean("$id.guided", false)
                .putBoolean("$id.recording", false)
                .putBoolean("$id.consented", false)
                .putInt("$id.step", 0)
        }
    }
}
