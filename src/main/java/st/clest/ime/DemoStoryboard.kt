package st.clest.ime

import android.content.Context

/**
 * Builds a fixed storyboard of demo steps for one lesson when it is constructed, chosen by
 * lesson.id, and then maps a playback phase onto those steps. Each step records the scene before
 * and after one gesture, so a player can move between the two.
 */
internal class DemoStoryboard(context: Context, val lesson: Lesson) {
    val emoji = EmojiSettings.load(context)
    val symbols = SymbolSettings.load(context, false)
    /**
     * Read-only snapshot of the steps built in init. It is never empty, because every lesson ends
     * with the replay step added after the when block.
     */
    val steps: List<DemoStep>
    /**
     * Sum of the step durations, in the same unit that DemoStep.duration uses. frame scales this
     * total by the playback phase.
     */
    val duration: Long

    init {
        val result = mutableListOf<DemoStep>()
        // Running scene that threads through the helpers below. Each add uses it as the step's
        // starting scene and then moves it forward. Lessons that need a different starting state
        // reassign it before adding steps.
        var scene = DemoScene(editor = lesson.seed)

        // Records a transition from the current scene to next, then makes next current. The
        // default next is the current scene, which gives a pause step that changes nothing, such
        // as the preview-reading step or the final replay step. A tier of -1 and zero dx and dy
        // are the defaults when no swipe tier or drag is shown.
        fun add(caption: String, target: String = "", next: DemoScene = scene, dx: Float = 0f, dy: Float = 0f,
                typed: String = "", tier: Int = -1, duration: Long = 1_550L) {
            result += DemoStep(caption, scene, next, target, dx, dy, typed, tier, duration)
            scene = next
        }

        // Adds one typing step that lasts 470 per character plus 620, so "nihao" lasts 470×5+620 =
        // 2970. In number mode the code is written straight into the editor and expected is
        // ignored. Otherwise the composition becomes prefix+code, expected is listed first among
        // the candidates, and segmentOnly is reset.
        fun type(code: String, expected: String, prefix: String = "", number: Boolean = false) {
            add(
                caption = if (number) "依次点按 2、0、2、6" else if (lesson.plugin == "double_pinyin") "两个按键组成一个音节" else "依次输入 $code",
                next = if (number) scene.copy(editor = code) else scene.copy(
                    composition = prefix + code,
                    candidates = listOf(expected, "你", "好"),
                    segmentOnly = false),
                typed = code,
                duration = 470L * code.length + 620)
        }

        // The default next is computed from scene at call time. It appends text to the editor and
        // clears the composition and candidates, so calling pick twice in a row commits the two
        // texts in order.
        fun pick(text: String, next: DemoScene = scene.copy(editor = scene.editor + text, composition = "", candidates = emptyList())) {
            add("点选「$text」，确认输入", target = "candidate:$text", next = next)
        }

        // Always restarts from the lesson seed, whatever scene came before. It adds four steps, or
        // five when restore is true. A full translation selects every index of the original, and
        // only that case is shown with an upward drag.
        fun ai(full: Boolean, restore: Boolean) {
            val original = lesson.seed
            val translated = if (full) "See you on Friday.\nBring your notes." else "See you at 3 p.m. on Friday."
            scene = DemoScene(editor = original)
            add(if (full) "上滑 AI，选择全文" else "点击 AI，选择本段",
                "ai", scene.copy(panel = "commands", title = if (full) "全文 · 2 段" else "本段", selection = if (full) original.indices else null),
                dy = if (full) -38f else 0f)
            add("选择「译为英文」", "row:1", scene.copy(panel = "preview", preview = translated))
            // next = scene keeps the preview on screen, unchanged, for a longer hold.
            add("先阅读预览，原文仍保留", next = scene, duration = 1_800L)
            add("确认后点「替换」", "replace", scene.copy(editor = translated, panel = "keyboard", selection = null,
                preview = "", status = if (restore) "恢复原文" else "已替换"))
            if (restore) add("不满意，点击「恢复原文」", "restore", scene.copy(editor = original, status = "已恢复原文"))
        }

        // Any id not listed here makes construction throw through the else branch, so each lesson
        // needs its own case.
        when (lesson.id) {
            "cursor" -> {
                // The cursor starts after the fifth character of the five-character text, and the
                // left drag moves it to index 2.
                scene = DemoScene(editor = "我喜欢输入", cursor = 5)
                add("按住空格向左滑，光标逐字移动", target = "key:space", next = scene.copy(cursor = 2), dx = -78f, duration = 2_300L)
            }
            "delete" -> {
                scene = DemoScene(editor = "今天多余", cursor = 4)
                add("按住删除键左拖，逐字选中「多余」", target = "key:delete", next = scene.copy(editor = "今天", cursor = 2, selection = null),
                    dx = -62f, duration = 1_900L)
            }
            "candidates" -> {
                scene = DemoScene()
                type("nihao", "你好")
                add("向下拖候选，展开完整列表", target = "candidate:你好", next = scene.copy(
                    panel = "candidates", choices = listOf("你好", "你", "号", "拟好", "你好啊")), dy = 45f)
                // Passes an explicit next so that committing also closes the expanded candidate
                // panel and returns to the keyboard.
                pick("你好", scene.copy(editor = "你好", composition = "", candidates = emptyList(), panel = "keyboard"))
            }
            "tip_partial" -> {
                scene = DemoScene()
                type("nihao", "你")
                // Picking only "你" leaves "hao" in the composition with its own candidates, so the
                // later plain pick("好") completes the word.
                pick("你", scene.copy(editor = "你", composition = "hao", candidates = listOf("好", "号", "浩")))
                pick("好")
            }
            "tip_pinyin" -> {
                scene = DemoScene()
                type("nima", "你妈")
                add("点拼音 ma，只编辑这一段", target = "composition:ma", next = scene.copy(segmentOnly = true))
                // The prefix keeps the untouched "ni" segment, so the composition becomes "nihao"
                // again with "你好" offered first.
                type("hao", "你好", prefix = "ni")
                pick("你好")
            }
            "tip_tone_edit" -> {
                scene = DemoScene()
                type("ni", "你")
                add("在拼音 ni 上滑，补上三声", target = "composition:ni", next = scene.copy(
                    composition = "ni³", candidates = listOf("你", "拟", "妮")), dy = -36f, tier = 2)
                pick("你")
            }
            "input" -> {
                scene = DemoScene()
                type("nihao", "你好")
                pick("你好")
                add("开启记录后，在「最近输入」取回", "library", scene.copy(
                    editor = "", panel = "library", title = "最近输入",
                    choices = listOf("你好", "只记录已确认的输入")))
                add("点记录，重新插入「你好」", target = "row:0", next = scene.copy(editor = "你好"))
            }
            "ai", "tip_ai_full", "tip_ai_restore" -> ai(lesson.id == "tip_ai_full", lesson.id == "tip_ai_restore")
            "emoji" -> {
                scene = DemoScene()
                add("点击表情键，展开分类面板", target = "key:emoji", next = scene.copy(
                    panel = "emoji", title = "表情", choices = listOf("😊", "😂", "🥰", "👍", "🎉", "❤️", "🌱", "✨")))
                add("点一个表情，直接输入", target = "row:0", next = scene.copy(editor = "😊", panel = "keyboard"))
            }
            "common" -> {
                scene = DemoScene()
                add("打开短语库，选择「常用」", target = "library", next = scene.copy(
                    panel = "library", title = "常用", choices = listOf("＋ 新增常用文本")))
                add("点击新增，填写常用回复", target = "row:0", next = scene.copy(
                    panel = "form", title = "新增常用文本", choices = listOf("内容", "谢谢，我看一下", "保存")))
                add("点击保存，这句话留在常用列表", target = "row:2", next = scene.copy(
                    panel = "library", title = "常用", status = "已保存", choices = listOf("谢谢，我看一下", "＋ 新增常用文本")))
                add("下次点这条回复，立即插入", target = "row:0", next = scene.copy(editor = "谢谢，我看一下", status = ""))
            }
            "copied" -> {
                scene = DemoScene(editor = "周五下午三点见")
                add("长按文字，选中想复制的内容", target = "editor", next = scene.copy(
                    panel = "copy-menu", selection = scene.editor.indices, title = "选中文字", choices = listOf("复制", "全选")))
                add("点击复制，保留到复制记录", target = "row:0", next = scene.copy(panel = "keyboard", selection = null, status = "已复制"))
                add("开启记录后，在「最近复制」取回", target = "library", next = scene.copy(
                    editor = "", panel = "library", title = "最近复制", selection = null, status = "",
                    choices = listOf("周五下午三点见", "仅展示已记录的复制")))
                add("点记录，插入同一句话", target = "row:0", next = scene.copy(editor = "周五下午三点见"))
            }
            "tone" -> {
                scene = DemoScene()
                type("n", "你")
                add("按住 I 上滑到三声，松手确认", target = "key:i", next = scene.copy(
                    composition = "ni³", candidates = listOf("你", "拟", "妮")), dy = -52f, tier = 2)
                pick("你")
            }
            "tip_numbers" -> {
                scene = DemoScene()
                add("上滑语言键到第三档「数字」，松手切换", target = "key:mode", next = scene.copy(panel = "numbers"), dy = -68f, tier = 2)
                // Number mode puts "2026" directly into the editor, and its step lasts 470×4+620 =
                // 2500.
                type("2026", "", number = true)
            }
            "tip_emoji", "tip_symbols" -> {
                scene = DemoScene()
                add("上滑到第一档，松手输入", target = if (lesson.id == "tip_emoji") "key:emoji" else "key:symbols",
                    next = scene.copy(editor = lesson.expected), dy = -22f, tier = 0, duration = 2_300L)
            }
            "punctuation" -> {
                scene = DemoScene(editor = "你好")
                add("按住 H 向下滑，松手输入句号", target = "key:h", next = scene.copy(editor = "你好。"), dy = 36f)
            }
            "tip_uppercase" -> {
                scene = DemoScene()
                add("点击中／英，切到英文", target = "key:mode", next = scene.copy(uppercase = true))
                add("按住 A 上滑，松手输入大写 A", target = "key:a", next = scene.copy(editor = "A"), dy = -40f)
            }
            "double_pinyin" -> {
                scene = DemoScene()
                // Falls back to the scheme's example code for "中国" when the lesson supplies no
                // code. The expected text falls back in the same way on the next line.
                val code = lesson.code.ifEmpty { DoublePinyinSchemes.examples(context).getString("中国") }
                val expected = lesson.expected.ifEmpty { "中国" }
                type(code, expected)
                pick(expected)
            }
            "tip_delete_block" -> {
                scene = DemoScene(editor = "保留这段。\n删掉这段。")
                add("上滑一档，预览本段，松手删除", target = "key:delete", next = scene.copy(editor = "保留这段。"), dy = -24f, tier = 0)
                add("上滑二档，预览全文，松手删除", target = "key:delete", next = scene.copy(editor = ""), dy = -43f, tier = 1)
            }
            "tip_history" -> {
                scene = DemoScene(editor = "今天多余", cursor = 4)
                add("按住删除键左拖，逐字选中「多余」", target = "key:delete", next = scene.copy(editor = "今天", cursor = 2, selection = null), dx = -62f, duration = 1_900L)
                add("下滑删除键，松手撤销", target = "key:delete", next = scene.copy(editor = "今天多余", cursor = 4), dy = 28f)
                add("点击菜单，找到重做", target = "menu", next = scene.copy(panel = "menu", choices = listOf("复制", "粘贴", "撤销", "重做")))
                add("点击「重做」，再次删除", target = "row:3", next = scene.copy(editor = "今天", cursor = 2, panel = "keyboard"))
            }
            "tip_cancel" -> {
                scene = DemoScene(editor = "今天多余", cursor = 4)
                // Selection 2..3 covers "多余" in the four-character text while the editor text
                // stays the same. The following step drags back by the same 62 and clears the
                // selection, so nothing is deleted.
                add("按住删除键左拖，逐字选中「多余」", target = "key:delete", next = scene.copy(editor = "今天多余", cursor = 2, selection = 2..3), dx = -62f, duration = 1_900L)
                add("回到删除键再松手，保留原文", target = "key:delete", next = scene.copy(editor = "今天多余", cursor = 4, selection = null), dx = 62f, duration = 1_900L)
            }
            else -> error("Missing demonstration: ${lesson.id}")
        }
        // Every lesson gets this closing step with no target, which holds the final scene.
        add("可重播查看操作", duration = 1_250L)
        steps = result.toList()
        duration = steps.sumOf { it.duration }
    }

    // Finds the step playing at the given share of the total duration.
    fun frame(phase: Float): DemoFrame {
        // Clamps the phase so that out-of-range values map to the first or last frame.
        val bounded = phase.coerceIn(0f, 1f)
        // elapsed is a Float share of the total and is reduced by each step's duration in turn.
        var elapsed = duration * bounded
        steps.forEachIndexed { index, step ->
            if (elapsed < step.duration || index == steps.lastIndex)
                // The final flag is true only when the clamped phase is exactly 1.
                return DemoFrame(step, index, (elapsed / step.duration).coerceIn(0f, 1f), bounded, bounded == 1f)
            elapsed -= step.duration
        }
        // Reached only when steps is empty, which init does not produce.
        error("Empty storyboard")
    }
}
