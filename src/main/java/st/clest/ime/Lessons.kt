/*
 * Holds the catalogue of typing lessons: a fixed basic set, topics that group those basics by id,
 * tips built from the current symbol and emoji settings, and per-plugin lessons. find looks these
 * up by id. Tips and plugin lessons are rebuilt on every call.
 */
package st.clest.ime

import android.content.Context

object Lessons {
    /**
     * Each entry in courses is the id of a lesson in basics.
     */
    data class Topic(val title: String, val courses: List<String>)

    val basics = listOf(
        Lesson("punctuation", "补一个标点", "字母下滑，直接输入标点", "从 H 键向下滑，补上句号", "你好", "。"),
        Lesson("cursor", "移动光标", "在空格上左右滑动", "滑动空格，把光标移到「我喜｜欢输入」", "我喜欢输入", "↔"),
        Lesson("delete", "删掉多余文字", "左滑删除，松手确认", "向左拖删除键，选中并删除「多余」", "今天多余", "⌫"),
        Lesson("tone", "指定一个读音", "上滑字母选择声调", "输入 n，上滑 i 选三声，再选「你」", "", "ǐ"),
        Lesson("candidates", "展开更多候选", "向下拖动候选", "输入 nihao，下拖候选，再选择「你好」", "", "≡")
    )

    /**
     * Across these topics, each of the five basic ids appears exactly once.
     */
    val topics = listOf(
        Topic("输入更快", listOf("punctuation")),
        Topic("选词更准", listOf("tone", "candidates")),
        Topic("修改更顺手", listOf("cursor", "delete"))
    )

    /**
     * Loads the symbol and emoji settings twice per call. If either list is empty, first() throws
     * NoSuchElementException.
     */
    fun tips(context: Context) = listOf(
        Lesson("tip_numbers", "快速输入数字", "上滑语言键，选择数字", "上滑语言键到第三档「数字」，再输入 2026", "", "123", null, "punctuation"),
        Lesson("tip_symbols", "一滑输入常用符号", "上滑符号，选到哪档输哪项", "上滑符号键，选第一档「${SymbolSettings.load(context, false).first()}」", "", "symbols", null, "punctuation", SymbolSettings.load(context, false).first()),
        Lesson("tip_uppercase", "只大写这一个字母", "英文模式，上滑字母变大写", "切到英文，上滑 A 键输入大写 A", "", "A", null, "punctuation"),
        Lesson("tip_tone_edit", "输入后再改声调", "直接上滑拼音，补上声调", "输入 ni，上滑拼音 ni 选三声，再选「你」", "", "ǐ", null, "tone"),
        Lesson("tip_partial", "先选前面，再选后面", "选词后，剩下的拼音还在", "输入 nihao，先选「你」，再选「好」；找不到时展开候选", "", "candidates", null, "candidates"),
        Lesson("tip_pinyin", "只改错的那一段", "点一段拼音，其余保留", "输入 nima，点拼音 ma，改为 hao，再选「你好」", "", "cursor", null, "candidates"),
        Lesson("tip_cancel", "拖过头了，往回拖", "回到原位，松手取消", "左拖删除键选中文字，再拖回原位松手，保留全文", "今天多余", "delete", null, "delete"),
        Lesson("tip_history", "删掉了，也能找回来", "下滑撤销，菜单里重做", "先左拖删除「多余」，再试撤销和重做", "今天多余", "undo", null, "delete"),
        Lesson("tip_delete_block", "一滑删除本段或全文", "删除键上滑，按档位选范围", "上滑删除键一档删掉末段，再上滑二档删除全文", "保留这段。\n删掉这段。", "delete", null, "delete"),
        Lesson("tip_emoji", "常用表情，一滑就到", "上滑表情键，选择五档", "上滑表情键，选第一档「${EmojiSettings.load(context).first()}」", "", "emoji", "emoji", "emoji", EmojiSettings.load(context).first()),
        Lesson("tip_ai_full", "翻译整段消息", "上滑 AI，一次翻译全文", "上滑 AI 选全文，点「译为英文」，检查译文后替换", "周五见。\n请带上笔记。", "ai", "ai", "ai"),
        Lesson("tip_ai_restore", "翻译后恢复原文", "替换后仍可恢复中文", "点「译为英文」并替换，再点键盘上的「恢复原文」", "周五下午三点见。", "undo", "ai", "ai")
    )

    /**
     * Builds the full tip list, then keeps the tips whose parent equals id, in tips order. Returns
     * an empty list when none match.
     */
    fun followups(context: Context, id: String) = tips(context).filter { it.parent == id }

    /**
     * Any id not listed here, including unknown ones, gets the translation lesson. The given id is
     * kept as the lesson's id.
     */
    fun plugin(context: Context, id: String) = when (id) {
        "double_pinyin" -> Lesson(id, "试试双拼", "两个按键，一个音节", "输入 ${DoublePinyinSchemes.examples(context).getString("中国")}，点选「中国」；需要时按住学习键查看键位", "", "双", id, null, "中国", DoublePinyinSchemes.examples(context).getString("中国"))
        "input" -> Lesson(id, "找回刚才的输入", "确认输入后，从历史取回", "输入并选出「你好」，再从「最近输入」点它插入", "", "↶", id)
        "emoji" -> Lesson(id, "表达一下心情", "点表情键，选择一个表情", "打开表情面板，选一个喜欢的表情", "", "☺", id)
        "copied" -> Lesson(id, "找回复制的文字", "复制 → 短语库 → 最近复制", "先复制示例，再从「最近复制」点它插入", "", "▣", id)
        "common" -> Lesson(id, "保存一句常用回复", "保存一次，随时取用", "打开短语库，保存一句自己的常用回复，再点它插入", "", "▤", id)
        else -> Lesson(id, "翻译一条消息", "中文消息，一键译为英文", "点击键盘 AI，点「译为英文」，检查译文后替换", "周五下午三点见。", "✦", id)
    }

    /**
     * Search order is basics, then tips, then plugins. The elvis chain stops at the first hit, so
     * tips are only built when no basic matches. A plugin lesson uses the id that
     * FeaturePlugins.find returns. The result is null when nothing matches.
     */
    fun find(context: Context, id: String): Lesson? = basics.firstOrNull { it.id == id } ?: tips(context).firstOrNull { it.id == id } ?: FeaturePlugins.find(id)?.let { plugin(context, it.id) }
}
