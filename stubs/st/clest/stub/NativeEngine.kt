/*
 * Stand-in for the native engine library libclest_bridge, which can't be had: stubs/clest_bridge.c
 * forwards every JNI function of st.clest.ime.NativeBridge to the static method of the same name
 * here. Handles name engines, personal snapshots and prediction models held in this process.
 * Requests and answers are the JSON envelope of NativeBridge.call.
 */
package st.clest.stub

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object NativeEngine {
    private val next = AtomicLong(1)
    private val engines = ConcurrentHashMap<Long, Engine>()
    private val snapshots = ConcurrentHashMap<Long, String>()
    private val models = ConcurrentHashMap<Long, Map<String, Map<String, Int>>>()

    private fun register(engine: Engine) = next.getAndIncrement().also { engines[it] = engine }

    @JvmStatic fun createPath(path: String): Long =
        runCatching { register(Engine(Pinyin.lexicon(File(path).readBytes()))) }.getOrDefault(0L)

    @JvmStatic fun create(data: ByteArray): Long = runCatching { register(Engine(Pinyin.lexicon(data))) }.getOrDefault(0L)

    @JvmStatic fun destroy(handle: Long) { engines.remove(handle) }

    @JvmStatic fun call(handle: Long, request: String): String = try {
        val r = JSONObject(request)
        val result = if (handle == 0L) static(r) else {
            val engine = checkNotNull(engines[handle]) { "引擎句柄无效" }
            synchronized(engine) { engine.handle(r.getString("op"), r) }
        }
        JSONObject().put("ok", true).put("result", result).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: e.toString()).toString()
    }

    @JvmStatic fun exportPersonalSnapshot(snapshot: Long): String = checkNotNull(snapshots[snapshot])
    @JvmStatic fun releasePersonalSnapshot(snapshot: Long) { snapshots.remove(snapshot) }

    /** The model file: a first line "clest-lm 1", then "context<TAB>next word<TAB>weight" lines. */
    @JvmStatic fun preparePredictionModel(path: String): Long = runCatching {
        val lines = File(path).readLines().filter { it.isNotBlank() }
        require(lines.first() == "clest-lm 1")
        val table = lines.drop(1).map { it.split('\t') }.groupBy({ it[0] }, { it[1] to it[2].toInt() })
            .mapValues { (_, v) -> v.toMap() }
        next.getAndIncrement().also { models[it] = table }
    }.getOrDefault(0L)

    @JvmStatic fun attachPredictionModel(engine: Long, model: Long): Boolean {
        val target = engines[engine] ?: return false
        val table = models[model] ?: return false
        synchronized(target) { target.model = table }
        return true
    }

    @JvmStatic fun releasePredictionModel(model: Long) { models.remove(model) }

    private fun static(r: JSONObject): JSONObject = when (r.getString("op")) {
        "double_pinyin_catalog" -> JSONObject().put("schemes", Pinyin.catalog())
        "double_pinyin_validate" -> Pinyin.validate(r.getJSONObject("scheme")).let {
            JSONObject().put("scheme", it).put("examples", Pinyin.examples(it))
        }
        "double_pinyin_learning" -> JSONObject().put("lessons", Pinyin.learning(Pinyin.validate(r.getJSONObject("scheme"))))
        else -> throw IllegalArgumentException("未知操作：${r.getString("op")}")
    }

    /** One typed letter of the raw input, with its tone and manual syllable ends. */
    class Key(val letter: Char, var tone: Int? = null, var cut: List<Int>? = null) {
        fun copy() = Key(letter, tone, cut)
        fun json() = JSONObject().put("letter", letter.toString()).put("tone", tone ?: JSONObject.NULL)
            .put("segmentation", cut?.let { JSONObject().put("ends", JSONArray(it)) } ?: JSONObject.NULL)
    }

    /** A chosen piece of text: one part per character, each with its reading and input units. */
    class Part(val text: String, val syllable: String, val tone: Int, val units: List<Key>)
    class Item(var at: Int, val parts: MutableList<Part>) {
        val text get() = parts.joinToString("") { it.text }
        fun copy() = Item(at, parts.toMutableList())
    }

    class State(val units: MutableList<Key>, var cursor: Int, val selected: MutableList<Item>) {
        fun copy() = State(units.map { it.copy() }.toMutableList(), cursor, selected.map { it.copy() }.toMutableList())
    }

    class Candidate(val text: String, val end: Int, val parts: List<Part>, val score: Int)
    class Ticket(val revision: Long, val text: String, val partial: Boolean, val candidate: Candidate?, val prediction: Boolean)

    class Engine(private var lexicon: List<Pinyin.Word>) {
        var model: Map<String, Map<String, Int>>? = null
        private var corrections = emptyMap<String, String>()
        private var decision = JSONObject()
        private var language = false
        private var doublePinyin = false
        private var fullPinyin = true
        private var scheme: JSONObject? = null
        private var session = 1L
        private var revision = 1L
        private var inputRevision = 1L
        private var state = State(mutableListOf(), 0, mutableListOf())
        private var selection: IntRange? = null
        private var undo = ArrayList<State>()
        private var redo = ArrayList<State>()
        private var decoding = false
        private var unavailable = false
        private var cached: Pair<Long, List<Candidate>>? = null
        private var tickets = HashMap<Long, Ticket>()
        private var personal = JSONObject(EMPTY)
        private var personalRevision = 1L
        private var versions = false
        private var activity = 0L
        private var inverses = HashMap<Long, String>()
        private var receipts = HashMap<Long, Pair<Long, Pair<String, Int>>>()
        private var forkedAt = -1L
        private var predicted: Triple<Long, String, List<String>>? = null

        fun fork(): Engine = Engine(lexicon).also { f ->
            f.model = model; f.corrections = corrections; f.decision = decision; f.language = language
            f.doublePinyin = doublePinyin; f.fullPinyin = fullPinyin; f.scheme = scheme
            f.session = session; f.revision = revision; f.inputRevision = inputRevision; f.state = state.copy()
            f.selection = selection; f.personal = JSONObject(personal.toString()); f.personalRevision = personalRevision
        }

        private val raw get() = state.units.joinToString("") { it.letter.toString() }

        private var defer = false

        fun handle(op: String, r: JSONObject): JSONObject {
            defer = r.optBoolean("defer")
            return run(op, r)
        }

        private fun signature() = Triple(raw, state.units.map { it.tone }, state.selected.map { it.text })

        private fun stale(r: JSONObject) { if (r.has("revision")) check(r.getLong("revision") == revision) { "输入已变化" } }

        /** Every edit bumps the revision; input changes bump input_revision and end the redo history. */
        private fun mutate(undoable: Boolean = false, keepRedo: Boolean = false, edit: () -> Unit): JSONObject {
            val saved = state.copy(); val before = signature()
            edit()
            if (undoable) undo.add(saved)
            if (signature() != before) { inputRevision++; if (!keepRedo) redo.clear() }
            revision++; decoding = defer; unavailable = false
            return snapshot()
        }

        private fun run(op: String, r: JSONObject): JSONObject = when (op) {
            "snapshot" -> snapshot()
            "edit_state" -> JSONObject().put("session", session).put("revision", revision).put("input_revision", inputRevision)
                .put("has_composition", raw.isNotEmpty() || state.selected.isNotEmpty()).put("selection_active", selection != null)
            "language_model" -> {
                require(File(r.getString("path")).readLines().firstOrNull() == "clest-lm 1") { "语言模型格式无效" }
                language = true; JSONObject()
            }
            "decision_model" -> {
                decision = JSONObject(File(r.getString("path")).readText())
                require(decision.optInt("format") == 1) { "候选模型格式无效" }; cached = null; JSONObject()
            }
            "corrections" -> {
                val entries = r.getJSONArray("entries")
                corrections = (0 until entries.length()).associate { i ->
                    val e = entries.getJSONObject(i)
                    val from = e.getString("from"); val to = e.getString("to")
                    require(from.matches(LETTERS) && to.matches(LETTERS) && from.length == to.length) { "纠错表格式无效" }
                    from to to
                }
                cached = null; JSONObject()
            }
            "input_features" -> mutate {
                doublePinyin = r.getBoolean("double_pinyin"); fullPinyin = r.getBoolean("full_pinyin")
                scheme = if (doublePinyin) Pinyin.validate(r.getJSONObject("scheme")) else null
            }
            "initialize_resources" -> {
                val source = checkNotNull(engines[r.getLong("engine")]) { "引擎句柄无效" }
                synchronized(source) {
                    lexicon = source.lexicon; model = source.model; corrections = source.corrections; decision = source.decision
                    language = source.language; doublePinyin = source.doublePinyin; fullPinyin = source.fullPinyin; scheme = source.scheme
                    personal = JSONObject(source.personal.toString()); personalRevision++
                }
                mutate { }
            }
            "fork" -> {
                if (r.has("personal_version")) check(r.getLong("personal_version") == personalRevision) { "个人词库版本已变化" }
                val fork = fork().also { it.forkedAt = personalRevision }
                JSONObject().put("handle", register(fork))
            }
            "finish_decode" -> { stale(r); candidates(); decoding = false; JSONObject() }
            "adopt_decoder" -> {
                val worker = other(r)
                val adopted = decoding && r.getLong("revision") == revision && synchronized(worker) { worker.revision == revision && !worker.decoding }
                if (adopted) { decoding = false; unavailable = false }
                JSONObject().put("adopted", adopted).put("snapshot", snapshot())
            }
            "fail_decode" -> { if (r.getLong("revision") == revision && decoding) { decoding = false; unavailable = true }; snapshot() }
            "adopt_personal" -> JSONObject().put("adopted", synchronized(other(r)) { other(r).forkedAt } == personalRevision)
            "prepare_personal" -> { words(); JSONObject() }
            "adopt_predictions" -> {
                val fork = other(r)
                val made = synchronized(fork) { fork.predicted }
                val adopted = made != null && made.first == revision && r.getLong("revision") == revision && made.second == r.getString("context")
                JSONObject().put("adopted", adopted).put("items", JSONArray(if (adopted) made!!.third else emptyList<String>()))
            }
            "predictions" -> {
                val context = r.getString("context")
                predicted = Triple(r.getLong("revision"), context, predictions(context)); JSONObject()
            }
            "capture_personal" -> JSONObject().put("snapshot", next.getAndIncrement().also { snapshots[it] = personal.toString() })
            "restore_personal_snapshot" -> { load(JSONObject(checkNotNull(snapshots[r.getLong("snapshot")]) { "快照无效" })); JSONObject() }
            "import" -> { load(r.getJSONObject("data")); revision++; JSONObject() }
            "export" -> JSONObject(personal.toString())
            "enable_personal_versions" -> { versions = true; JSONObject() }
            "learning_activity" -> { activity = r.optLong("activity", 0L); JSONObject() }
            "insert" -> mutate(selection != null) {
                val units = r.getString("text").lowercase().filter { it in 'a'..'z' || it == '\'' }.map { Key(it, r.optInt("tone").takeIf { t -> t in 1..5 }) }
                selection?.let { remove(it.first, it.last + 1); state.cursor = it.first }
                insertUnits(state.cursor, units); selection = null
            }
            "delete" -> mutate(true) {
                val range = selection ?: (maxOf(0, state.cursor - r.optInt("count", 1)) until state.cursor)
                remove(range.first, range.last + 1); selection = null
            }
            "delete_visible" -> { stale(r); mutate(true) { deleteVisible(r.getInt("count")) } }
            "delete_composition" -> { stale(r); mutate(true) { state = State(mutableListOf(), 0, mutableListOf()); selection = null } }
            "clear" -> mutate { clear(); session++ }
            "move_cursor" -> mutate { state.cursor = r.getInt("at").coerceIn(0, raw.length); selection = null }
            "select_input" -> { stale(r); mutate { selection = range(r) } }
            "set_segmentation" -> { stale(r); mutate(true) {
                val range = range(r)
                val ends = r.optJSONArray("ends")?.let { a -> List(a.length()) { a.getInt(it) } }
                ends?.let { e -> require(e.all { it in range.first + 1..range.last + 1 }) { "分段无效" } }
                for (i in range) state.units[i].cut = ends?.let { (listOf(range.first) + it + (range.last + 1)).distinct() }
            } }
            "set_tone" -> { stale(r); mutate(true) { unit(r).tone = r.optInt("tone").takeIf { it in 1..5 } } }
            "clear_tone" -> mutate { unit(r).tone = null }
            "restore" -> mutate {
                val units = r.getJSONArray("units")
                clear()
                state.units += List(units.length()) { i -> units.getJSONObject(i).let { Key(it.getString("letter")[0], it.optInt("tone").takeIf { t -> t in 1..5 }) } }
                state.cursor = state.units.size
            }
            "reopen_selected" -> { stale(r); mutate {
                val index = r.getInt("index")
                val item = state.selected.getOrNull(index) ?: throw IllegalArgumentException("位置无效")
                state.selected.removeAt(index)
                val units = item.parts.flatMap { it.units }.map { it.copy() }
                state.selected.forEachIndexed { i, other -> if (other.at > item.at || (i >= index && other.at == item.at)) other.at += units.size }
                state.units.addAll(item.at, units)
                if (state.cursor >= item.at) state.cursor += units.size
            } }
            "undo", "redo" -> {
                val (from, to) = if (op == "undo") undo to redo else redo to undo
                check(from.isNotEmpty()) { if (op == "undo") "没有可撤销的输入" else "没有可重做的输入" }
                mutate(keepRedo = true) { to.add(state.copy()); state = from.removeAt(from.lastIndex); selection = null }
            }
            "page" -> {
                stale(r)
                val all = candidates()
                val offset = r.getInt("offset"); val limit = r.getInt("limit")
                snapshot(all.drop(offset).take(limit), offset)
            }
            "prepare_composition" -> {
                stale(r)
                val id = r.opt("candidate").takeIf { it is String } as String?
                val candidate = id?.let { candidate(it) }
                val reading = r.optString("reading").takeIf { !r.isNull("reading") && it.isNotEmpty() }
                val chosen = if (candidate != null && reading != null) {
                    val word = Pinyin.word(candidate.text, reading, 0)
                    Candidate(candidate.text, candidate.end, candidate.parts.mapIndexed { i, p -> Part(p.text, word.syllables[i], word.tones[i], p.units) }, candidate.score)
                } else candidate
                val partial = chosen != null && chosen.end < raw.length
                val text = if (chosen == null) selectedText() + raw else selectedText() + chosen.text
                ticket(Ticket(revision, text, partial, chosen, false))
            }
            "prepare_prediction" -> {
                stale(r)
                ticket(Ticket(revision, r.getString("text"), false, null, true))
            }
            "ack", "ack_deferred" -> ack(r)
            "retract_personal" -> {
                // Only the latest personal change can be retracted: its receipt keeps the data before it.
                val (version, data) = checkNotNull(receipts.remove(r.getLong("token"))) { "学习记录已失效" }
                check(version == r.getLong("personal_revision") && version == personalRevision) { "学习记录已失效" }
                val result = if (r.getInt("remaining") < data.second) changePersonal { load(JSONObject(data.first)) } else JSONObject()
                revision++
                merge(snapshot(), result)
            }
            "restore_personal" -> {
                val data = checkNotNull(inverses.remove(r.getLong("token"))) { "无法恢复个人词库" }
                revision++
                merge(snapshot(), changePersonal { load(JSONObject(data)) })
            }
            "candidate_preference" -> {
                stale(r)
                val text = candidate(r.getString("candidate")).text
                val value = r.getInt("value")
                merge(mutate { }, changePersonal { personal.getJSONObject("preferences").apply { if (value == 0) remove(text) else put(text, value) } })
            }
            "remember_candidate" -> {
                stale(r)
                val c = candidate(r.getString("candidate"))
                changePersonal { learn(c.text, c.parts) }
                revision++; snapshot()
            }
            "candidate_readings" -> {
                stale(r)
                val text = candidate(r.getString("candidate")).text
                JSONObject().put("session", session).put("readings", JSONArray(words().filter { it.text == text }.map { it.reading }.distinct()))
            }
            "learned_candidates" -> {
                stale(r)
                val learned = personal.getJSONObject("words")
                JSONObject().put("session", session).put("candidates", JSONArray(candidates().withIndex().filter { learned.has(it.value.text) }.map { (i, c) ->
                    JSONObject().put("id", "$revision:$i").put("text", c.text).put("reading", reading(c.parts)).put("end", c.end)
                }))
            }
            "add_word" -> {
                val text = r.getString("text"); val reading = r.getJSONArray("reading")
                val word = Pinyin.word(text, List(reading.length()) { i -> reading.getJSONObject(i).let { it.getString("syllable") + it.getInt("tone") } }.joinToString(" "), 0)
                require(word.tones.all { it in 1..5 }) { "声调需为 1–5" }
                val custom = personal.optJSONArray("custom") ?: JSONArray()
                val kept = JSONArray((0 until custom.length()).map { custom.getJSONObject(it) }.filter { it.getString("text") != text })
                merge(mutate { }, changePersonal { personal.put("custom", kept.put(JSONObject().put("text", text).put("reading", reading))) })
            }
            "remove_word" -> {
                val custom = personal.optJSONArray("custom") ?: JSONArray()
                val kept = (0 until custom.length()).map { custom.getJSONObject(it) }.filter { it.getString("text") != r.getString("text") }
                require(kept.size < custom.length()) { "没有这个自定义词" }
                merge(mutate { }, changePersonal { personal.put("custom", JSONArray(kept)) })
            }
            "learning_entries" -> {
                val learned = personal.getJSONObject("words")
                JSONObject().put("entries", JSONArray(learned.keys().asSequence().map { learned.getJSONObject(it).put("text", it) }
                    .sortedByDescending { it.getInt("count") }.toList()))
            }
            "learning_manage" -> {
                stale(r)
                val text = r.getString("text")
                changePersonal {
                    when (r.getString("action")) {
                        "forget" -> require(personal.getJSONObject("words").remove(text) != null) { "没有学过这个词" }
                        "prefer" -> personal.getJSONObject("preferences").apply { if (r.getBoolean("value")) put(text, 1) else remove(text) }
                        else -> throw IllegalArgumentException("未知操作")
                    }
                }
                revision++; snapshot()
            }
            else -> throw IllegalArgumentException("未知操作：$op")
        }

        private fun other(r: JSONObject) = checkNotNull(engines[r.getLong("engine")]) { "引擎句柄无效" }
        private fun range(r: JSONObject): IntRange {
            val start = r.getInt("start"); val end = r.getInt("end")
            require(start in 0 until end && end <= raw.length) { "范围无效" }
            return start until end
        }
        private fun unit(r: JSONObject) = state.units.getOrNull(r.getInt("at")) ?: throw IllegalArgumentException("位置无效")

        private fun clear() { state = State(mutableListOf(), 0, mutableListOf()); selection = null; undo.clear(); redo.clear() }

        private fun insertUnits(at: Int, units: List<Key>) {
            state.units.addAll(at, units)
            state.selected.forEach { if (it.at > at) it.at += units.size }
            state.cursor = at + units.size
        }

        private fun remove(start: Int, end: Int) {
            repeat(end - start) { state.units.removeAt(start) }
            state.selected.forEach { if (it.at > start) it.at = maxOf(start, it.at - (end - start)) }
            if (state.cursor > start) state.cursor = maxOf(start, state.cursor - (end - start))
        }

        /** Backwards from the cursor: a piece of chosen text sitting at the cursor, else a letter. */
        private fun deleteVisible(count: Int) {
            repeat(count) {
                val item = state.selected.lastOrNull { it.at == state.cursor && selection == null }
                when {
                    item != null -> { item.parts.removeAt(item.parts.lastIndex); if (item.parts.isEmpty()) state.selected.remove(item) }
                    state.cursor > 0 -> remove(state.cursor - 1, state.cursor)
                    else -> return
                }
            }
            selection = null
        }

        private fun selectedText() = state.selected.sortedBy { it.at }.joinToString("") { it.text }

        private fun ticket(t: Ticket): JSONObject {
            val token = next.getAndIncrement()
            tickets[token] = t
            return JSONObject().put("token", token).put("text", t.text).put("partial", t.partial).put("local_only", t.text.isEmpty())
        }

        private fun ack(r: JSONObject): JSONObject {
            val t = checkNotNull(tickets.remove(r.getLong("token"))) { "提交凭据无效" }
            if (!r.getBoolean("success")) return snapshot()
            check(t.revision == revision) { "提交已过期" }
            val c = t.candidate
            if (t.prediction) { revision++; return snapshot() }
            if (t.partial && c != null) {
                val item = Item(0, c.parts.toMutableList())
                remove(0, c.end)
                state.selected.add(item); selection = null; undo.clear(); redo.clear()
                revision++; inputRevision++
                return snapshot()
            }
            val parts = state.selected.sortedBy { it.at }.map { it.parts } + listOfNotNull(c?.parts)
            val ended = state.copy()
            clear(); undo.add(ended); revision++; inputRevision++
            if (!r.getBoolean("learn") || c == null) return snapshot()
            val receipt = next.getAndIncrement()
            val before = personal.toString()
            val extra = changePersonal {
                parts.forEach { learn(it.joinToString("") { p -> p.text }, it) }
                if (parts.size > 1) learn(parts.joinToString("") { it.joinToString("") { p -> p.text } }, parts.flatten())
                parts.zipWithNext { a, b ->
                    val adjacent = personal.getJSONObject("adjacent")
                    val key = a.joinToString("") { it.text }; val value = b.joinToString("") { it.text }
                    val row = adjacent.optJSONObject(key) ?: JSONObject().also { adjacent.put(key, it) }
                    row.put(value, row.optInt(value) + 1)
                }
            }
            receipts[receipt] = personalRevision to (before to parts.sumOf { it.sumOf { p -> p.text.length } })
            activity++
            return merge(snapshot(), extra).put("learning_receipt", receipt).put("learning_activity", activity)
        }

        private fun learn(text: String, parts: List<Part>) {
            val words = personal.getJSONObject("words")
            val entry = words.optJSONObject(text) ?: JSONObject().put("count", 0)
            words.put(text, entry.put("reading", reading(parts)).put("count", entry.getInt("count") + 1))
        }

        private fun reading(parts: List<Part>) = parts.joinToString(" ") { it.syllable + (it.tone.takeIf { t -> t > 0 } ?: "") }

        /** Applies a personal change; answers its new personal revision and the token that undoes it. */
        private fun changePersonal(change: () -> Any?): JSONObject {
            val before = personal.toString()
            change()
            personalRevision++
            cached = null
            val inverse = next.getAndIncrement().also { inverses[it] = before }
            val result = JSONObject().put("personal_inverse", inverse)
            if (versions) result.put("personal_revision", personalRevision)
            return result
        }

        private fun merge(into: JSONObject, from: JSONObject) = into.apply { from.keys().forEach { put(it, from.get(it)) } }

        private fun load(data: JSONObject) {
            require(data.optInt("version") == 2) { "个人词库格式无效" }
            try {
                val words = data.getJSONObject("words")
                words.keys().forEach { key -> words.getJSONObject(key).let { require(it.getInt("count") >= 0); Pinyin.word(key, it.getString("reading"), 0) } }
                data.getJSONObject("adjacent").let { a -> a.keys().forEach { k -> a.getJSONObject(k).let { row -> row.keys().forEach { row.getInt(it) } } } }
                data.getJSONObject("preferences").let { p -> p.keys().forEach { p.getInt(it) } }
                data.optJSONArray("custom")?.let { c -> (0 until c.length()).forEach { i -> custom(c.getJSONObject(i)) } }
            } catch (e: Exception) {
                throw IllegalArgumentException("个人词库格式无效", e)
            }
            personal = JSONObject(data.toString()); personalRevision++; cached = null
        }

        private fun custom(entry: JSONObject): Pinyin.Word {
            val reading = entry.getJSONArray("reading")
            return Pinyin.word(entry.getString("text"), List(reading.length()) { i -> reading.getJSONObject(i).let { it.getString("syllable") + it.getInt("tone") } }.joinToString(" "), 0)
        }

        /** Lexicon, custom words, single characters and learned words, each scored with its weight, use count and preference. */
        private fun words(): List<Pinyin.Word> {
            val weight = decision.optInt("personal_weight", 100)
            val learned = personal.getJSONObject("words")
            val preferences = personal.getJSONObject("preferences")
            val custom = personal.optJSONArray("custom")?.let { c -> List(c.length()) { custom(c.getJSONObject(it)).copy(weight = decision.optInt("custom_weight", 500)) } }.orEmpty()
            val known = (lexicon + custom + Pinyin.characters).map { w -> w.copy(weight = w.weight + weight * (learned.optJSONObject(w.text)?.optInt("count") ?: 0)) }
            val extra = learned.keys().asSequence().filter { k -> known.none { it.text == k } }
                .map { k -> learned.getJSONObject(k).let { Pinyin.word(k, it.getString("reading"), weight * it.getInt("count")) } }
            return (known + extra).map { it.copy(weight = it.weight + 100_000 * preferences.optInt(it.text)) }
        }

        /** The ways to read the raw input: double pinyin first, then full pinyin when it is accepted. */
        private fun parses(): List<List<Pinyin.Piece>> {
            // Corrections replace letters one for one, so pieces still line up with the units.
            val text = corrections.entries.fold(raw) { s, (from, to) -> s.replace(from, to) }
            val double = scheme?.takeIf { doublePinyin }?.let { Pinyin.segmentDouble(text, it) }
            if (doublePinyin && !fullPinyin) return listOfNotNull(double)
            return listOfNotNull(double, Pinyin.segment(text, state.units.flatMap { it.cut.orEmpty() }.toSet()))
        }

        private fun pieces() = parses().firstOrNull().orEmpty()

        private fun parts(word: Pinyin.Word, pieces: List<Pinyin.Piece>, units: List<Key>): List<Part> {
            return word.syllables.indices.map { i ->
                val cps = word.text.codePoints().toArray()
                val p = pieces.getOrNull(i)
                Part(String(cps, i, 1), word.syllables[i], word.tones[i], p?.let { units.subList(minOf(it.start, units.size), minOf(it.end, units.size)) }.orEmpty().map { it.copy() })
            }
        }

        private fun candidates(): List<Candidate> {
            cached?.takeIf { it.first == revision }?.let { return it.second }
            val words = words()
            val list = ArrayList<Candidate>()
            for (pieces in parses()) for (k in pieces.size downTo 1) {
                val head = pieces.take(k)
                words.filter { w ->
                    w.syllables.size == k && head.indices.all { i ->
                        val tone = state.units.getOrNull(head[i].end - 1)?.tone
                        w.syllables[i] in head[i].options && (tone == null || tone == w.tones[i])
                    }
                }.sortedWith(compareByDescending<Pinyin.Word> { it.weight }.thenBy { it.text }).distinctBy { it.text }.forEach { w ->
                    list += Candidate(w.text, head.last().end, parts(w, pieces, state.units), w.weight)
                }
            }
            // Longer readings first, whichever way of reading found them.
            val ranked = list.withIndex().sortedWith(compareByDescending<IndexedValue<Candidate>> { it.value.end }.thenBy { it.index })
                .map { it.value }.distinctBy { it.text to it.end }
            cached = revision to ranked
            return ranked
        }

        private fun candidate(id: String): Candidate =
            id.split(':').takeIf { it.size == 2 && it[0] == revision.toString() }?.let { candidates().getOrNull(it[1].toIntOrNull() ?: -1) }
                ?: throw IllegalStateException("候选已过期")

        private fun predictions(context: String): List<String> {
            val table = model ?: return emptyList()
            val key = (context.length downTo 1).map { context.takeLast(it) }.firstOrNull { table.containsKey(it) || personal.getJSONObject("adjacent").has(it) } ?: return emptyList()
            val scores = HashMap(table[key].orEmpty())
            personal.getJSONObject("adjacent").optJSONObject(key)?.let { row -> row.keys().forEach { scores[it] = (scores[it] ?: 0) + 1000 * row.getInt(it) } }
            return scores.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).take(5).map { it.key }
        }

        private fun snapshot(page: List<Candidate>? = null, offset: Int = 0): JSONObject {
            val all = if (decoding && page == null) emptyList() else candidates()
            val shown = page ?: all.take(decision.optInt("first_page", 64))
            val pieces = pieces()
            val s = JSONObject().put("session", session).put("revision", revision).put("input_revision", inputRevision)
                .put("raw", raw).put("cursor", state.cursor)
                .put("units", JSONArray(state.units.map { it.json() }))
                .put("all_units", JSONArray((state.selected.sortedBy { it.at }.flatMap { i -> i.parts.flatMap { it.units } } + state.units).map { it.json() }))
                .put("selected", JSONArray(state.selected.map { item ->
                    var end = 0
                    JSONObject().put("at", item.at).put("text", item.text).put("units", JSONArray(item.parts.flatMap { it.units }.map { it.json() }))
                        .put("boundaries", JSONArray(item.parts.map { end += it.text.length; JSONObject().put("text_end", end) }))
                }))
                .put("selected_text", selectedText())
                .put("candidates", JSONArray(shown.mapIndexed { i, c ->
                    JSONObject().put("id", "$revision:${offset + i}").put("text", c.text).put("start", 0).put("end", c.end)
                }))
                .put("total_candidates", all.size).put("decoding", decoding && page == null).put("decode_unavailable", unavailable)
                .put("segments", JSONArray(pieces.map { JSONObject().put("start", it.start).put("end", it.end) }))
            val tones = state.units.any { it.tone != null }
            s.put("has_tones", tones).put("reason", if (tones && all.isEmpty() && !decoding) "没有符合声调的字词" else JSONObject.NULL)
            s.put("selection", selection?.let { sel ->
                val current = pieces.filter { it.end > sel.first && it.end <= sel.last + 1 }.map { it.end }
                val text = raw.substring(sel.first, sel.last + 1)
                s.put("segmentation", JSONObject().put("current_ends", JSONArray(current))
                    .put("manual", (sel).any { state.units[it].cut != null }).put("more", false)
                    .put("options", JSONArray(Pinyin.splits(text).map { ends ->
                        JSONObject().put("ends", JSONArray(ends.map { it + sel.first })).put("label", ends.fold(0 to "") { (a, l), e -> e to (l + " " + text.substring(a, e)) }.second.trim())
                    })))
                JSONObject().put("start", sel.first).put("end", sel.last + 1)
            } ?: JSONObject.NULL)
            undo.lastOrNull()?.let { u ->
                s.put("undo_composition", JSONObject().put("raw", u.units.joinToString("") { it.letter.toString() })
                    .put("units", JSONArray(u.units.map { it.json() }))
                    .put("selected", JSONArray(u.selected.map { JSONObject().put("at", it.at).put("text", it.text) })))
            }
            return s
        }
    }

    private const val EMPTY = """{"version":2,"words":{},"adjacent":{},"preferences":{}}"""
    private val LETTERS = Regex("[a-z]+")
}
