/*
 * Stand-in for the pinyin side of the native engine (libclest_bridge), used by NativeEngine: the
 * syllable table, splitting raw input into syllables, the lexicon file format, single characters for
 * every syllable (from pinyin4j), and the double pinyin scheme catalog, validation and lessons.
 */
package st.clest.stub

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import org.json.JSONArray
import org.json.JSONObject

object Pinyin {
    val syllables: List<String> = """
        a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu
        ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu chua chuai chuan
        chuang chui chun chuo ci cong cou cu cuan cui cun cuo da dai dan dang dao de dei den deng di dia dian diao
        die ding diu dong dou du duan dui dun duo e ei en eng er fa fan fang fei fen feng fo fou fu ga gai gan gang
        gao ge gei gen geng gong gou gu gua guai guan guang gui gun guo ha hai han hang hao he hei hen heng hong hou
        hu hua huai huan huang hui hun huo ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun ka kai kan
        kang kao ke kei ken keng kong kou ku kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia
        lian liang liao lie lin ling liu long lou lu luan lun luo lv lve ma mai man mang mao me mei men meng mi mian
        miao mie min ming miu mo mou mu na nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong
        nou nu nuan nun nuo nv nve o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu qi qia
        qian qiang qiao qie qin qing qiong qiu qu quan que qun ran rang rao re ren reng ri rong rou ru rua ruan rui
        run ruo sa sai san sang sao se sen seng sha shai shan shang shao she shei shen sheng shi shou shu shua shuai
        shuan shuang shui shun shuo si song sou su suan sui sun suo ta tai tan tang tao te tei teng ti tian tiao tie
        ting tong tou tu tuan tui tun tuo wa wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing
        xiong xiu xu xuan xue xun ya yan yang yao ye yi yin ying yo yong you yu yuan yue yun za zai zan zang zao ze
        zei zen zeng zha zhai zhan zhang zhao zhe zhei zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui
        zhun zhuo zi zong zou zu zuan zui zun zuo
    """.trim().split(Regex("\\s+"))
    private val known = syllables.toHashSet()
    private val prefixes = syllables.flatMap { s -> (1..s.length).map { s.take(it) } }.toHashSet()
    val initials = "zh ch sh b p m f d t n l g k h j q x r z c s y w".split(" ")
    val zeroInitials = "a o e ai ei ao ou an en ang eng er".split(" ")

    fun valid(syllable: String) = syllable in known

    /** A piece of raw input: [start, end) and the syllables it may stand for. */
    data class Piece(val start: Int, val end: Int, val options: Set<String>)

    /** Initial and final of a syllable as spelled; zero-initial syllables have no initial. */
    fun split(syllable: String): Pair<String, String>? =
        if (syllable in zeroInitials) null
        else initials.first { syllable.startsWith(it) }.let { it to syllable.removePrefix(it) }

    fun code(scheme: JSONObject, syllable: String): String? {
        scheme.optJSONObject("overrides")?.optString(syllable)?.takeIf { it.isNotEmpty() }?.let { return it }
        val (initial, final) = split(syllable) ?: return scheme.optJSONObject("zero_initials")?.optString(syllable)?.takeIf { it.isNotEmpty() }
        val a = scheme.optJSONObject("initials")?.optString(initial).orEmpty()
        val b = scheme.optJSONObject("finals")?.optString(final).orEmpty()
        return if (a.isEmpty() || b.isEmpty()) null else a + b
    }

    /**
     * Splits raw into pieces with the fewest pieces, a full syllable costing less than a syllable's
     * prefix; cuts are forced boundaries (manual segmentation). A letter that begins no syllable
     * becomes a piece of its own with no options.
     */
    fun segment(raw: String, cuts: Set<Int> = emptySet()): List<Piece> {
        val n = raw.length
        val cost = IntArray(n + 1) { Int.MAX_VALUE }; val back = IntArray(n + 1); cost[0] = 0
        for (i in 0 until n) {
            if (cost[i] == Int.MAX_VALUE) continue
            for (j in i + 1..n) {
                if ((i + 1 until j).any { it in cuts }) break
                val s = raw.substring(i, j)
                val c = when { s in known -> 2; s in prefixes -> 3; j == i + 1 -> 5; else -> continue }
                if (cost[i] + c <= cost[j]) { cost[j] = cost[i] + c; back[j] = i }
            }
        }
        val pieces = ArrayList<Piece>()
        var j = n
        while (j > 0) { val i = back[j]; pieces.add(0, Piece(i, j, options(raw.substring(i, j)))); j = i }
        // An apostrophe only separates syllables.
        return pieces.filter { raw.substring(it.start, it.end) != "'" }
    }

    private fun options(s: String): Set<String> = if (s in known) setOf(s) else syllables.filter { it.startsWith(s) }.toSet()

    /** Double pinyin: two keys a syllable; a last single key stands for the syllables whose code starts with it. */
    fun segmentDouble(raw: String, scheme: JSONObject): List<Piece>? {
        val codes = syllables.groupBy { code(scheme, it) }
        return (raw.indices step 2).map { i ->
            val key = raw.substring(i, minOf(i + 2, raw.length))
            val options = if (key.length == 2) codes[key].orEmpty().toSet() else syllables.filter { code(scheme, it)?.startsWith(key) == true }.toSet()
            if (options.isEmpty() || '\'' in key) return null
            Piece(i, i + key.length, options)
        }
    }

    /** All ways to cut text into full syllables, as syllable end offsets (at most limit of them). */
    fun splits(text: String, limit: Int = 6): List<List<Int>> {
        val found = ArrayList<List<Int>>()
        fun walk(at: Int, ends: List<Int>) {
            if (found.size >= limit) return
            if (at == text.length) { found.add(ends); return }
            for (j in text.length downTo at + 1) if (text.substring(at, j) in known) walk(j, ends + j)
        }
        walk(0, emptyList())
        return found
    }

    /** One lexicon entry: text, syllables with tones (0 = unknown), weight. */
    data class Word(val text: String, val syllables: List<String>, val tones: List<Int>, val weight: Int) {
        val reading get() = syllables.indices.joinToString(" ") { syllables[it] + (tones[it].takeIf { t -> t > 0 } ?: "") }
    }

    /** "ni3 hao3" to a word; throws on an unknown syllable or a reading that does not fit the text. */
    fun word(text: String, reading: String, weight: Int): Word {
        val parts = reading.trim().split(Regex("\\s+"))
        require(text.isNotEmpty() && parts.size == text.codePointCount(0, text.length)) { "读音与词语字数不符：$text" }
        val syllables = parts.map { it.trimEnd('1', '2', '3', '4', '5') }
        require(syllables.all(::valid)) { "无效拼音：$reading" }
        return Word(text, syllables, parts.map { it.last().digitToIntOrNull() ?: 0 }, weight)
    }

    /** The lexicon format: a first line "clest-lex 1", then "text<TAB>reading<TAB>weight" lines. */
    fun lexicon(bytes: ByteArray): List<Word> {
        if (bytes.isEmpty()) return emptyList()
        val lines = String(bytes, Charsets.UTF_8).lines().filter { it.isNotBlank() && !it.startsWith("#") }
        require(lines.firstOrNull() == "clest-lex 1") { "词库格式无效" }
        return lines.drop(1).map { line ->
            val f = line.split('\t')
            require(f.size == 3) { "词库格式无效" }
            word(f[0], f[1], f[2].trim().toInt())
        }
    }

    /**
     * Single characters for every syllable, after the lexicon's weighted entries: GB2312's first level
     * (the common characters) in its order, readings from pinyin4j, a character's first reading before
     * its others; each weighs -1, -2, ... within its syllable.
     */
    val characters: List<Word> by lazy {
        val format = HanyuPinyinOutputFormat().apply { toneType = HanyuPinyinToneType.WITH_TONE_NUMBER; vCharType = HanyuPinyinVCharType.WITH_V }
        val gb2312 = charset("GB2312")
        (0xB0..0xD7).flatMap { row -> (0xA1..0xFE).map { String(byteArrayOf(row.toByte(), it.toByte()), gb2312) } }
            .filter { it.length == 1 && it[0] != '\uFFFD' }
            .flatMap { c -> PinyinHelper.toHanyuPinyinStringArray(c[0], format).orEmpty().distinct().mapIndexed { i, r -> Triple(c, r, i) } }
            .groupBy { it.second.trimEnd('1', '2', '3', '4', '5') }.filterKeys(::valid).values
            .flatMap { readings -> readings.sortedBy { it.third }.mapIndexed { i, (c, reading) -> word(c, reading, -1 - i) } }
    }

    // Double pinyin: the four built-in schemes, written as "name|initials|finals|zero initials".
    private val catalog = linkedMapOf(
        "xiaohe" to "小鹤双拼|zh=v ch=i sh=u|iu=q ei=w e=e uan=r van=r ue=t ve=t un=y vn=y u=u i=i uo=o o=o ie=p a=a ong=s iong=s ai=d en=f eng=g ang=h an=j uai=k ing=k iang=l uang=l ou=z ia=x ua=x ao=c ui=v v=v in=b iao=n ian=m|a=aa o=oo e=ee ai=ai ei=ei ao=ao ou=ou an=an en=en ang=ah eng=eg er=er",
        "ziranma" to "自然码|zh=v ch=i sh=u|iu=q ia=w ua=w e=e uan=r van=r ue=t ve=t ing=y uai=y u=u i=i uo=o o=o un=p vn=p a=a ong=s iong=s iang=d uang=d en=f eng=g ang=h an=j ao=k ai=l ei=z ie=x iao=c ui=v v=v ou=b in=n ian=m|a=aa o=oo e=ee ai=ai ei=ei ao=ao ou=ou an=an en=en ang=ah eng=eg er=er",
        "zhineng_abc" to "智能ABC|zh=a ch=e sh=v|a=a ai=l an=j ang=h ao=k e=e ei=q en=f eng=g i=i ia=d ua=d ian=w iang=t uang=t iao=z ie=x in=c uai=c ing=y iong=s ong=s iu=r o=o uo=o ou=b u=u uan=p van=p ue=m ve=m ui=m un=n vn=n v=v|a=oa o=oo e=oe ai=ol ei=oq ao=ok ou=ob an=oj en=of ang=oh eng=og er=or",
        "pinyinjiajia" to "拼音加加|zh=u ch=i sh=v|a=a ai=s an=f ang=g ao=d e=e ei=w en=r eng=t i=i ia=b ua=b ian=j iang=h uang=h iao=k ie=m in=l ing=q iong=y ong=y iu=n o=o uo=o ou=p u=u uai=x ue=x ve=x uan=c van=c ui=v un=z vn=z v=v|a=aa o=oo e=ee ai=as ei=ew ao=ad ou=op an=af en=er ang=ag eng=et er=eq",
    )

    private fun pairs(text: String) = JSONObject().apply { text.split(" ").forEach { put(it.substringBefore('='), it.substringAfter('=')) } }

    fun catalog(): JSONArray = JSONArray().apply {
        catalog.forEach { (id, text) ->
            val f = text.split('|')
            val initials = pairs(f[1]).apply { initials.filter { !has(it) }.forEach { put(it, it) } }
            put(JSONObject().put("id", id).put("scheme", JSONObject().put("name", f[0]).put("initials", initials)
                .put("finals", pairs(f[2])).put("zero_initials", pairs(f[3])).put("overrides", JSONObject())))
        }
    }

    private val finals = syllables.mapNotNull { split(it)?.second }.toSortedSet() + setOf("ve", "van", "vn")

    /** The scheme normalized, or IllegalArgumentException with a message for the user. */
    fun validate(scheme: JSONObject): JSONObject {
        val name = scheme.optString("name").trim()
        require(name.isNotEmpty()) { "方案名称不能为空" }
        require(name.length <= 40) { "方案名称不能超过 40 个字" }
        val normalized = JSONObject().put("name", name)
        for ((section, names, width) in listOf(Triple("initials", initials.toSet(), 1), Triple("finals", finals, 1),
                Triple("zero_initials", zeroInitials.toSet(), 2), Triple("overrides", known, 2))) {
            val values = scheme.optJSONObject(section) ?: throw IllegalArgumentException("方案缺少 $section")
            val clean = JSONObject()
            for (key in values.keys()) {
                val value = values.optString(key).trim().lowercase()
                require(key in names) { "未知的拼音：$key" }
                require(value.length == width && value.all { it in 'a'..'z' }) { "$key 的编码需为 $width 个字母" }
                clean.put(key, value)
            }
            normalized.put(section, clean)
        }
        val owners = HashMap<String, String>()
        for (syllable in syllables) {
            val code = code(normalized, syllable) ?: throw IllegalArgumentException("音节 $syllable 没有编码")
            owners.put(code, syllable)?.let { throw IllegalArgumentException("编码冲突：$it 与 $syllable 都是 $code") }
        }
        return normalized
    }

    fun examples(scheme: JSONObject) = JSONObject().put("中国", code(scheme, "zhong") + code(scheme, "guo"))
        .put("双拼", code(scheme, "shuang") + code(scheme, "pin")).put("你好", code(scheme, "ni") + code(scheme, "hao"))

    private val lessons = listOf("中国" to "zhong guo", "双拼" to "shuang pin", "你好" to "ni hao", "喜欢" to "xi huan",
        "输入" to "shu ru", "今天" to "jin tian", "我们" to "wo men", "学习" to "xue xi")

    /** Lesson words with their codes; focus names the mappings that differ from the spelling. */
    fun learning(scheme: JSONObject): JSONArray = JSONArray().apply {
        for ((text, reading) in lessons) {
            val syllables = reading.split(" ")
            val focus = LinkedHashSet<String>()
            for (s in syllables) {
                val (initial, final) = split(s) ?: ("" to s)
                if (initial.isNotEmpty() && scheme.getJSONObject("initials").getString(initial) != initial) focus += "$initial → ${scheme.getJSONObject("initials").getString(initial)}"
                val key = scheme.getJSONObject("finals").optString(final)
                if (key.isNotEmpty() && key != final) focus += "$final → $key"
            }
            put(JSONObject().put("text", text).put("reading", reading).put("code", syllables.joinToString("") { code(scheme, it)!! })
                .put("focus", JSONArray(focus.toList())))
        }
    }
}
