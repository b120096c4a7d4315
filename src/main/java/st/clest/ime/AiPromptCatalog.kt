/*
 * Keeps a fixed list of text-rewrite prompt templates and turns them into JSON entries carrying
 * template_id, name and prompt. defaults builds a fresh array of every template in list order.
 * matching maps a saved entry back to its template only when id, name and prompt all agree.
 * upgradeSaved edits a saved array in place: it tags untagged entries and then appends missing
 * templates, using contains, which compares by name and prompt alone.
 */
package st.clest.ime

import org.json.JSONArray
import org.json.JSONObject

object AiPromptCatalog {
    /**
     * List order sets the order of defaults and of the entries upgradeSaved appends. Ids are
     * distinct, while icons repeat.
     */
    val templates = listOf(
        Template(
            "polish",
            "润色",
            "说得更自然",
            "edit_menu",
            "保留原意、事实与语气，去掉生硬和冗余表达，让文字更自然流畅。只返回改写后的文字。"
        ),
        Template(
            "english",
            "译为英文",
            "自然地道的表达",
            "translate",
            "翻译成自然地道的英文，保留人名、数字和原意；按原文的正式程度选择语气。只返回译文。"
        ),
        Template(
            "green_tea",
            "绿茶",
            "软软的，有点小心机",
            "leaf",
            "把这段话改成轻轻撒娇、略带委屈又有一点小心机的聊天口吻，含蓄地表达原来的态度。自然一点，点到为止，不堆砌语气词，不凭空添加情节或关系称呼。只返回改写后的文字。"
        ),
        Template(
            "spokesperson",
            "嘴替",
            "替你把话说痛快",
            "chat",
            "把这段话改得直接、有力、有一点机智的吐槽感，短句表达核心诉求，像会说话的朋友替我开口。保留事实和原意，不添加情节。只返回改写后的文字。"
        ),
        Template(
            "kind_no",
            "温柔拒绝",
            "有温度，也有边界",
            "heart",
            "将这段话改成温和但明确的拒绝或边界表达，尊重对方，同时不模糊原来的决定，不编造理由或承诺。只返回改写后的文字。"
        ),
        Template(
            "work",
            "打工人",
            "专业一点，少点班味",
            "briefcase",
            "把这段话改成适合工作沟通的表达：清楚、得体、简洁，保留具体诉求和时间，不堆砌套话，不擅自承诺。只返回改写后的文字。"
        ),
        Template(
            "cheer",
            "捧场王",
            "夸得具体，不敷衍",
            "ai_edit",
            "把这段话改成真诚热情、很会接话的表达，结合原文已有细节表达认可，略带轻松幽默，不编造具体成就或经历。只返回改写后的文字。"
        ),
        Template(
            "cute",
            "撒个娇",
            "带一点可爱和亲近",
            "emoji",
            "保留原意，把这段话改成自然可爱、略带撒娇的聊天语气，不幼稚，不过量使用叠词和表情，不添加原文没有的关系称呼。只返回改写后的文字。"
        ),
        Template(
            "tactful",
            "高情商",
            "把难开口的话说好",
            "chat",
            "保留立场和核心意思，把这段话改得体贴、得体、容易让人理解；减少指责，把诉求说清楚，不曲解事实或擅自让步。只返回改写后的文字。"
        ),
        Template(
            "one_line",
            "一句话",
            "留下最重要的意思",
            "shorten",
            "把这段话压缩成一句自然、完整的话，保留最重要的信息和关键限制，不引入新信息。只返回这句话。"
        ),
        Template(
            "moments",
            "朋友圈",
            "给日常一点文案感",
            "quote",
            "把这段话改成适合朋友圈的短文案，轻松、有画面感、不过分用力；保留真实信息，不添加虚构经历，默认不加话题标签。只返回文案。"
        ),
        Template(
            "human",
            "去 AI 味",
            "像你平时会说的话",
            "edit_menu",
            "把这段话改得像日常真人表达：具体、自然，有长短句变化，去掉套话、空泛总结和刻意排比。保留事实、原意和正式程度，不故意加错别字。只返回改写后的文字。"
        )
    )

    fun defaults(): JSONArray {
        return JSONArray().also { result ->
            for (template in templates) {
                result.put(template.json())
            }
        }
    }

    /**
     * Missing keys read as empty strings, so an entry without an id, or with an edited name or
     * prompt, yields null.
     */
    fun matching(item: JSONObject): Template? {
        return templates.firstOrNull {
            it.id == item.optString("template_id") &&
                it.name == item.optString("name") &&
                it.prompt == item.optString("prompt")
        }
    }

    /**
     * template_id is ignored here, so tagged and untagged copies both count. Elements that are not
     * objects give null, which never equals a name.
     */
    fun contains(list: JSONArray, template: Template): Boolean {
        for (index in 0 until list.length()) {
            val item = list.optJSONObject(index)
            if (item?.optString("name") == template.name &&
                item?.optString("prompt") == template.prompt) {
                return true
            }
        }
        return false
    }

    /**
     * Moves a list saved before catalog version 1 forward: entries equal to a template by name and
     * prompt get its template_id, and templates the list lacks are appended.
     */
    fun upgradeSaved(saved: JSONArray): JSONArray {
        for (index in 0 until saved.length()) {
            val item = saved.optJSONObject(index) ?: continue
            // Entries that already carry an id keep it untouched.
            if (item.optString("template_id").isNotEmpty()) continue
            templates.firstOrNull { it.name == item.optString("name") && it.prompt == item.optString("prompt") }
                ?.let { item.put("template_id", it.id) }
        }
        // If a user edited a template's prompt, their copy stays and a fresh catalog copy is
        // appended beside it, because the edited copy no longer matches on prompt.
        for (template in templates) {
            if (!contains(saved, template)) saved.put(template.json())
        }
        // This is the same array object that was passed in, now changed, not a copy.
        return saved
    }

    data class Template(
        val id: String,
        val name: String,
        val subtitle: String,
        val icon: String,
        val prompt: String
    ) {
        /**
         * Subtitle and icon are left out, and a new object is built on each call.
         */
        fun json(): JSONObject {
            return JSONObject()
                .put("template_id", id)
                .put("name", name)
                .put("prompt", prompt)
        }
    }
}
