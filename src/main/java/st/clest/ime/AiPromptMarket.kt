/*
 * Builds a fixed catalogue of official prompt entries from AiPromptCatalog templates, each paired
 * with one before-and-after example looked up by template id. Callers list or look up entries,
 * then add one to the saved prompts held in AiSettings. Adding first scans the saved JSON array
 * for a match, so repeated adds of one entry store it only once. A stored copy is a JSON snapshot
 * with its own random id that keeps the entry id under "source" as a link back.
 */
package st.clest.ime

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AiPromptMarket {
    /**
     * Keyed by template id, and every template in AiPromptCatalog needs a key here: the getValue
     * lookup below throws NoSuchElementException for a missing one, which fails initialisation of
     * this object.
     */
    private val examples = mapOf(
        "english" to Example("周五下午三点见。", "See you Friday at 3 PM."),
        "cheer" to Example("这张海报的配色很好看。", "这配色也太会挑了吧，看着就让人眼前一亮！"),
        "polish" to Example("这个事我觉得要不我们还是明天再一起讨论一下吧。", "这件事我们明天再一起讨论吧。"),
        "green_tea" to Example(
            "你说会提前告诉我，结果我又是最后一个知道的。",
            "你不是说会提前告诉我的吗？结果我又成了最后一个知道的人，合着就我不用被通知呀。"
        ),
        "spokesperson" to Example(
            "你总临时改时间，我的安排也会被打乱，请提前说。",
            "别总临时改时间，我的安排不是橡皮筋。要改，提前说。"
        ),
        "kind_no" to Example("这周末不去聚餐，我想在家休息。", "这周末我就不去聚餐了，想在家好好休息。"),
        "work" to Example("这个需求又变了，周五肯定做不完。", "需求再次调整，周五前无法完成。"),
        "cute" to Example("陪我散个步吧。", "陪我散个步好不好呀～"),
        "sarcasm" to Example("约好三点，你四点才来，还说我太着急。", "约好三点，四点才来，原来是我着急得太准时了。"),
        "deadpan" to Example("今天开了五个会，工作还没开始做。", "今天开了五个会，工作还没开始。挺好，开会成功占领了工作时间。"),
        "drama" to Example("改了八遍方案，最后还是用了第一版。", "改了八遍。八遍啊。最后还是第一版，原来我是在给方案跑圈。"),
        "tactful" to Example("你这个方案问题太多了，根本没法用。", "这个方案有几处我有些担心，我们一起再看看怎么调整会更好？"),
        "one_line" to Example(
            "明天上午的会改到下午两点，地点还是三楼会议室，大家记得带上周的数据。",
            "明天的会改到下午两点，仍在三楼会议室，请带上周的数据。"
        ),
        "moments" to Example("今天下班去江边走了走，晚霞特别好看。", "下班顺路去了江边，撞见一整片晚霞。"),
        "human" to Example("综上所述，本次活动取得了圆满成功，充分体现了团队的协作精神。", "这次活动办得挺顺利，大家配合得很好。")
    )
    /**
     * Built once, when the object is first used; each id gets the "official:" prefix, so template
     * "work" becomes "official:work".
     */
    private val entries = AiPromptCatalog.templates.map { item ->
        Entry(
            id = "official:${item.id}",
            author = Author("vendor", "vendor.example"),
            version = 1,
            origin = "official",
            name = item.name,
            summary = item.subtitle,
            icon = item.icon,
            prompt = item.prompt,
            examples = listOf(examples.getValue(item.id)),
            templateId = item.id
        )
    }

    fun getEntries(): List<Entry> = entries
    /**
     * A null id matches nothing, since every entry id is non-null.
     */
    fun entry(id: String?): Entry? = entries.firstOrNull { it.id == id }

    // A saved prompt matches by source id, by template id, or by identical name and prompt text.
    fun contains(saved: JSONArray, entry: Entry): Boolean =
        (0 until saved.length()).any { index ->
            val item = saved.optJSONObject(index) ?: return@any false
            // With no source object the first test compares null with the entry id and fails, so
            // the later tests decide; && binds tighter than ||, so the template test counts only
            // when the entry has a template id.
            val source = item.optJSONObject("source")
            source?.optString("id") == entry.id ||
                entry.templateId != null && item.optString("template_id") == entry.templateId ||
                item.optString("name") == entry.name && item.optString("prompt") == entry.prompt
        }

    /**
     * Returns false without writing when a match exists; otherwise appends the snapshot and
     * returns true.
     */
    internal fun add(settings: AiSettings, entry: Entry): Boolean {
        val saved = settings.prompts()
        if (contains(saved, entry)) return false
        // JSONArray.put appends to the same array and returns it, so the whole list read from
        // settings is written back.
        settings.setPrompts(saved.put(entry.snapshot()))
        return true
    }

    data class Author(val id: String, val name: String)
    data class Example(val input: String, val output: String)

    data class Entry(
        val id: String,
        val author: Author,
        val version: Int,
        val origin: String,
        val name: String,
        val summary: String,
        val icon: String,
        val prompt: String,
        val examples: List<Example>,
        val templateId: String? = null
    ) {
        /**
         * Each call draws a new UUID, so two snapshots of one entry differ in id but share
         * source.id.
         */
        fun snapshot(): JSONObject = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("name", name)
            .put("prompt", prompt)
            .put(
                "source",
                JSONObject()
                    .put("id", id)
                    .put("author_id", author.id)
                    .put("version", version)
                    .put("kind", origin)
            ).apply { templateId?.let { put("template_id", it) } }
    }
}
