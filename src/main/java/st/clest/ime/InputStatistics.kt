/*
 * Counts what a keyboard user enters per local day and keeps the totals in one JSON file. Callers
 * get a Repository from get() and a Ticket from ticket(), then send text, deletions and action
 * counts through submit(). A single background thread turns each call into an Event and passes it
 * to Accumulator. Accumulator updates the immutable State: per-day counters, per-minute typing
 * peaks and coverage spans. Writes are debounced, and any read or write failure sets error, which
 * blocks recording until retry() succeeds.
 */
package st.clest.ime

import android.content.Context
import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.icu.text.BreakIterator
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object InputStatistics {
    /**
     * A span during which recording was on; an end of 0 marks a span that is still open, which
     * readers treat as running until now.
     */
    data class Coverage(val start: Long, val end: Long = 0L)
    /**
     * One local day: named counters plus the most manual characters counted in a one-minute window
     * and the wall time it was recorded at.
     */
    data class Day(
        val counts: Map<String, Long> = emptyMap(),
        val peak: Long = 0,
        val peakAt: Long = 0,
    ) { fun count(key: String) = counts[key] ?: 0L }
    data class State(val days: Map<String, Day> = emptyMap(), val coverage: List<Coverage> = emptyList()) {
        fun total(key: String) = days.values.sumOf { it.count(key) }
        /**
         * Only days with an "activity" count are used days. Sorting ISO date strings puts them in
         * date order.
         */
        fun usedDays() = days.filterValues { it.count("activity") > 0L }.keys.sorted()
        /**
         * Counts consecutive calendar days among used days, so three adjacent days followed by a
         * gap gives 3.
         */
        fun longestStreak(): Int {
            var best = 0; var run = 0; var previous: LocalDate? = null
            for (day in usedDays()) {
                val current = LocalDate.parse(day)
                run = if (previous?.plusDays(1) == current) run + 1 else 1
                best = max(best, run); previous = current
            }
            return best
        }

        /**
         * Compares the day's span, clipped to now, with the coverage spans. It returns a
         * not-yet-come label for a future day, the full label when the spans cover the whole span,
         * a partial label when they cover only some of it or when the day has data but no
         * overlapping span, and the not-counted label otherwise.
         */
        fun coverageLabel(day: String, now: Long = System.currentTimeMillis()): String {
            val start = LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val end = min(LocalDate.parse(day).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), now)
            if (end <= start) return "尚未到来"
            // Open spans are cut at now and every span is clipped to the day; spans that do not
            // overlap it are dropped.
            val segments = coverage.map { span -> max(start, span.start) to min(end, span.end.takeIf { it != 0L } ?: now) }
                .filter { (left, right) -> right > left }.sortedBy { it.first }
            if (segments.isEmpty()) return if (days.containsKey(day)) "部分记录" else "未统计"
            var covered = 0L; var cursor = start
            // The cursor keeps overlaps from counting twice: segments [0,10] and [5,20] add 10,
            // then 20−10, for 20 covered.
            for ((left, right) in segments) if (right > cursor) { covered += right - max(left, cursor); cursor = right }
            return if (covered >= end - start) "已开启统计" else "部分记录"
        }

        /**
         * Writes days in sorted key order; this is the layout that read() accepts.
         */
        fun json(): JSONObject {
            val days = JSONObject()
            for ((day, value) in this.days.toSortedMap()) days.put(day, JSONObject()
                .put("counts", JSONObject(value.counts))
                .put("peak", value.peak).put("peakAt", value.peakAt))
            val coverage = JSONArray().apply {
                this@State.coverage.forEach { put(JSONObject().put("start", it.start).put("end", it.end)) }
            }
            return JSONObject().put("schema", 1).put("days", days).put("coverage", coverage)
        }

        companion object {
            /**
             * Any missing field, wrong schema, unparsable day key or negative count throws.
             * Repository catches this and keeps the file as it is.
             */
            fun read(json: JSONObject?): State {
                if (json == null) return State()
                require(json.getInt("schema") == 1)
                val rawDays = json.getJSONObject("days"); val rawCoverage = json.getJSONArray("coverage")
                val days = linkedMapOf<String, Day>()
                for (key in rawDays.keys().asSequence()) {
                    // Parsing the key only checks that it is a valid date; the value is discarded.
                    LocalDate.parse(key); val day = rawDays.getJSONObject(key); val rawCounts = day.getJSONObject("counts")
                    val counts = linkedMapOf<String, Long>()
                    for (count in rawCounts.keys().asSequence()) rawCounts.getLong(count).also { require(it >= 0); counts[count] = it }
                    val peak = day.getLong("peak"); require(peak >= 0)
                    val peakAt = day.getLong("peakAt")
                    days[key] = Day(counts, peak, peakAt)
                }
                val coverage = buildList {
                    for (index in 0 until rawCoverage.length()) {
                        val span = rawCoverage.getJSONObject(index)
                        add(Coverage(span.getLong("start"), span.getLong("end")))
                    }
                }
                return State(days, coverage)
            }
        }
    }

    /**
     * One submitted change. The id is used to skip duplicates, and elapsed (a monotonic clock)
     * drives the one-minute windows.
     */
    data class Event(
        val id: Long, val wall: Long, val elapsed: Long, val session: String, val mode: String,
        val source: String? = null, val characters: Map<String, Long> = emptyMap(), val removed: Long = 0,
        val actions: Map<String, Long> = emptyMap(),
    )

    /**
     * Not thread-safe. Repository calls it only from its queue thread.
     */
    class Accumulator(var state: State = State()) {
        /**
         * Ids already accepted, in insertion order; past 4096 the oldest id is evicted, so only
         * recent duplicates are rejected.
         */
        private val receipts = linkedSetOf<Long>()
        private var session = ""
        private var since = 0L
        private var last = -1L
        private var firstWindowChecked = false
        /**
         * Pairs of elapsed time and visible manual characters. Only manual input with visible
         * characters is added.
         */
        private val minute = ArrayDeque<Pair<Long, Long>>()
        fun resetWindow() { session = ""; minute.clear(); last = -1L }

        /**
         * Adds an event's counters to its wall-clock day and then updates that day's peaks. With
         * wall up 10 s but elapsed up only 3 s since the last event, the 7000 ms drift exceeds
         * 2000 and the window restarts.
         */
        fun accept(event: Event) {
            if (!receipts.add(event.id)) return
            if (receipts.size > 4096) receipts.remove(receipts.first())
            // A new session, a clock jump or a gap between wall and elapsed time starts a new window
            if (session != event.session || last < 0 || event.elapsed < last ||
                abs(event.wall - lastWall - (event.elapsed - last)) > 2_000L
            ) { session = event.session; since = event.elapsed; firstWindowChecked = false; minute.clear() }
            last = event.elapsed
            lastWall = event.wall
            // The day comes from wall time in the system zone, so the same event can fall on a
            // different day after a zone change.
            val key = date(event.wall)
            val day = state.days[key] ?: Day()
            val counts = day.counts.toMutableMap()
            val visible = visible(event.characters)
            // Rejects unknown sources with an exception. Mode and hour counters are kept only for
            // manual input.
            event.source?.also {
                require(it in InputStatistics.sources)
                counts.add("source.$it", visible); counts.add("writes.$it")
                event.characters.forEach { (category, amount) -> counts.add("$it.$category", amount) }
                if (it == "manual") {
                    counts.add("mode.${event.mode}", visible)
                    counts.add("hour.${Instant.ofEpochMilli(event.wall).atZone(ZoneId.systemDefault()).hour}", visible)
                }
            }
            // Any deletion counts the removed visible characters and also one "action.delete".
            if (event.removed > 0) { counts.add("removed", event.removed); counts.add("action.delete") }
            event.actions.forEach { (action, amount) ->
                require(action in InputStatistics.actions)
                counts.add("action.$action", amount)
                if (action == "keys" || action == "backspace") counts.add("keys.${event.mode}", amount)
            }
            // Counts at most one activity per event; this is what usedDays() checks.
            if (visible > 0 || event.actions.isNotEmpty() || event.removed > 0) counts.add("activity")

            if (event.source == "manual" && visible > 0) minute.addLast(event.elapsed to visible)
            // Manual characters typed within the first full minute of the window
            val first = if (!firstWindowChecked && event.elapsed - since >= 60_000L) {
                firstWindowChecked = true
                minute.filter { it.first <= since + 60_000L }.sumOf { it.second }
            } else 0L
            // Keeps only entries from the last 60 s before this event.
            while (minute.isNotEmpty() && minute.first().first < event.elapsed - 60_000L) minute.removeFirst()
            // Manual characters typed within the last minute
            val span = if (event.elapsed - since >= 60_000L) minute.sumOf { it.second } else 0L
            val days = (state.days + (key to day.copy(counts = counts))).toMutableMap()
            // Records the first-minute total at the wall time of the window's 60 s mark. With the
            // window starting at elapsed 1000 and the event at 75000, that is the event's wall
            // time minus 14000.
            recordPeak(days, first, event.wall - (event.elapsed - since - 60_000L))
            recordPeak(days, span, event.wall)
            state = state.copy(days = days)
        }

        private var lastWall = 0L

        /**
         * Ignores zero and negative amounts, so counters never drop and empty categories never
         * appear.
         */
        private fun MutableMap<String, Long>.add(key: String, amount: Long = 1L) {
            if (amount > 0) this[key] = (this[key] ?: 0L) + amount
        }

        /**
         * Keeps the higher value, per day of the given wall time; a tie does not move peakAt.
         */
        private fun recordPeak(days: MutableMap<String, Day>, span: Long, wall: Long) {
            val key = date(wall)
            val day = days[key] ?: Day()
            if (span > day.peak) days[key] = day.copy(peak = span, peakAt = wall)
        }
    }

    /**
     * All loading, counting and writing run on one HandlerThread in post order. current and error
     * are volatile so other threads can read them.
     */
    class Repository(private val context: Context, name: String = "input-statistics") {
        private val thread = HandlerThread("input-statistics").apply { start() }
        private val queue = Handler(thread.looper)
        private val main = Handler(Looper.getMainLooper())
        private val file = EncryptedJsonFile(context, name)
        /**
         * Incremented by clear(), so any ticket issued before a clear stops matching.
         */
        private val generation = AtomicLong()
        private var accumulator: Accumulator? = null
        @Volatile var current: State? = null; private set(value) { field = value }
        @Volatile var error: String? = null; private set
        private var dirty = false
        private val save = Runnable { persist() }
        private var minuteCheck: Runnable? = null
        private var windowSession = ""

        /**
         * Null when recording is off or an error is pending. submit() then does nothing.
         */
        fun ticket(): Ticket? = if (!FeaturePlugins.recording(context, "statistics") || error != null) null
            else Ticket(FeaturePlugins.generation(context, "statistics"), generation.get())

        /**
         * A ticket is valid only while recording is still on and neither generation has changed
         * since the ticket was issued.
         */
        private fun matches(value: Ticket) = value.generation == generation.get() &&
            value.plugin == FeaturePlugins.generation(context, "statistics") &&
            FeaturePlugins.recording(context, "statistics")

        init {
            queue.post {
                try {
                    accumulator = Accumulator(State.read(file.read()))
                    current = accumulator!!.state
                    error = null
                    configuration()
                } catch (_: Exception) { error = "统计读取失败，原文件已保留。请重试。" }
            }
        }

        /**
         * Runs on the caller's thread and builds the event here, so both timestamps are taken at
         * call time. Removed text is reduced to its visible character count.
         */
        fun submit(
            ticket: Ticket?, session: String, mode: String, source: String? = null, text: String = "",
            removed: String = "", actions: Map<String, Long> = emptyMap(),
        ) {
            if (ticket == null || !matches(ticket) || error != null) return
            val event = Event(
                sequence.incrementAndGet(), System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                session, mode, source, classify(text), visible(classify(removed)), actions,
            )
            queue.post {
                val loaded = accumulator ?: return@post
                if (error != null || !matches(ticket)) return@post
                // A new session restarts a 60 s timer, replacing any pending one.
                if (windowSession != session) {
                    minuteCheck?.let { queue.removeCallbacks(it) }
                    windowSession = session
                    // Closes the first minute of the session even without further input
                    val check = Runnable {
                        if (!matches(ticket) || error != null || windowSession != session) return@Runnable
                        loaded.accept(Event(
                            sequence.incrementAndGet(), System.currentTimeMillis(),
                            SystemClock.elapsedRealtime(), session, mode,
                        ))
                        current = loaded.state; dirty = true; persist()
                    }
                    minuteCheck = check
                    queue.postDelayed(check, 60_000L)
                }
                loaded.accept(event); current = loaded.state; dirty = true
                // Debounced save: the first change schedules a write 1 s later, and later changes
                // join it until persist() runs.
                if (!queue.hasCallbacks(save)) queue.postDelayed(save, 1_000L)
            }
        }

        /**
         * Ends the current window and writes any pending changes right away.
         */
        fun boundary() {
            queue.post {
                minuteCheck?.let { queue.removeCallbacks(it) }; minuteCheck = null
                windowSession = ""; accumulator?.resetWindow(); persist()
            }
        }

        /**
         * Reads the preferences on the caller's thread, then reconciles the coverage spans on the
         * queue. This is also called after each successful load.
         */
        fun configuration() {
            val wall = System.currentTimeMillis()
            val enabled = FeaturePlugins.recording(context, "statistics")
            val preferences = context.getSharedPreferences("feature-plugins", Context.MODE_PRIVATE)
            val started = preferences.getLong("statistics.started", wall)
            val stopped = preferences.getLong("statistics.stopped", 0L)
            queue.post {
                val loaded = accumulator ?: return@post
                if (error != null) return@post
                minuteCheck?.let { queue.removeCallbacks(it) }; minuteCheck = null; windowSession = ""
                loaded.resetWindow()
                val segments = loaded.state.coverage.toMutableList()
                val open = segments.lastOrNull()
                // Closes an open span if recording stopped after it began or is now off. The end
                // is the stop time, or now if none is stored, but never before the span's start.
                if (open != null && open.end == 0L && (stopped >= segments.last().start || !enabled)) {
                    segments[segments.lastIndex] = segments.last().copy(end = maxOf(stopped.takeIf { it > 0L } ?: wall, segments.last().start))
                }
                // Opens a new span from the stored start time when recording is on and no span is
                // open.
                if (enabled && segments.lastOrNull()?.end != 0L) segments.add(Coverage(started))
                if (segments != loaded.state.coverage) { loaded.state = loaded.state.copy(coverage = segments); current = loaded.state; dirty = true }
                persist()
            }
        }

        /**
         * Removing the pending save first prevents a second write for the same changes. A failed
         * write leaves dirty set, so retry() can write again.
         */
        private fun persist() {
            queue.removeCallbacks(save)
            if (!dirty || accumulator == null || error != null) return
            try { file.write(accumulator!!.state.json()); dirty = false }
            catch (_: Exception) { error = "统计保存失败，已有数据已保留。请重试。" }
        }

        fun refresh(done: () -> Unit) { queue.post { main.post(done) } }

        /**
         * Loads again if the first read failed. Otherwise it clears the error and writes, and
         * reconfigures only if that write succeeded; done runs on the main thread.
         */
        fun retry(done: () -> Unit) {
            queue.post {
                if (accumulator == null) load() else {
                    error = null; persist()
                    if (error == null) configuration()
                }
                main.post(done)
            }
        }

        private fun load() {
            try {
                accumulator = Accumulator(State.read(file.read())); current = accumulator!!.state
                error = null; configuration()
            } catch (_: Exception) { error = "统计读取失败，原文件已保留。请重试。" }
        }

        fun clear(done: () -> Unit) {
            // Incremented before queuing, so events already queued with old tickets are skipped by
            // the check in submit().
            generation.incrementAndGet()
            queue.post {
                try {
                    if (error != null || accumulator == null) throw IllegalStateException("统计尚未读取")
                    val state = State(coverage = if (FeaturePlugins.recording(context, "statistics"))
                        listOf(Coverage(System.currentTimeMillis())) else emptyList())
                    // The new state is written before anything in memory changes. If the write
                    // throws, the old accumulator and data remain.
                    file.write(state.json())
                    minuteCheck?.let { queue.removeCallbacks(it) }; minuteCheck = null; windowSession = ""
                    accumulator?.resetWindow()
                    accumulator = Accumulator(state)
                    current = state
                    dirty = false
                } catch (_: Exception) { error = "清空未完成，已有数据已保留。请重试。" }
                main.post(done)
            }
        }

        /**
         * Writes pending changes first; the text is null whenever an error is set, and both values
         * are delivered on the main thread.
         */
        fun export(done: (String?, String?) -> Unit) {
            queue.post {
                persist()
                val text = if (error == null) current?.json()?.let { it.toString(2) } else null
                main.post { done(text, error) }
            }
        }
    }

    /**
     * The recording generation and the repository generation at issue time. Both must still match
     * for an event to count.
     */
    data class Ticket(val plugin: Long, val generation: Long)

    /**
     * Allowed source keys with their display labels. accept() rejects any other source.
     */
    val sources = linkedMapOf(
        "manual" to "手动输入", "prediction" to "联想补全", "common" to "常用文本",
        "paste" to "粘贴与历史", "ai" to "AI 写入",
    )
    val categories = linkedMapOf(
        "han" to "汉字", "latin" to "拉丁字母", "number" to "数字", "punctuation" to "标点",
        "emoji" to "表情", "other" to "其他字符", "space" to "空白与换行",
    )
    val modes = linkedMapOf(
        "full" to "全拼模式", "double" to "双拼专用", "mixed" to "双拼混输",
        "english" to "英文模式", "number" to "数字面板", "symbol" to "符号与表情",
    )
    /**
     * Allowed action keys with labels. accept() throws on anything else.
     */
    val actions = linkedMapOf(
        "keys" to "输入按键", "backspace" to "退格按键", "selection" to "候选选择",
        "first" to "首候选选择", "selection_known" to "已核对排序的选择",
        "composition_edit" to "拼音修改", "composition_focus" to "拼音定位", "composition_delete" to "拼音删除",
        "delete" to "正文删除", "range_delete" to "范围删除",
        "cursor" to "光标手势", "undo" to "撤销", "redo" to "重做",
    )

    /**
     * Local date in the system zone as an ISO string, used as the day key.
     */
    fun date(wall: Long): String = Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    /**
     * Counts user-perceived characters (grapheme clusters), not chars: "a 你" gives latin 1, space
     * 1, han 1.
     */
    fun classify(text: String): Map<String, Long> {
        if (text.isEmpty()) return emptyMap()
        val result = linkedMapOf<String, Long>()
        with(BreakIterator.getCharacterInstance(Locale.ROOT)) {
            setText(text)
            var start = first()
            var end = next()
            while (end != BreakIterator.DONE) {
                val first = text.codePointAt(start)
                // Keycap and variation selectors turn the whole cluster into an emoji
                val cluster = (start until end).any { index -> text[index] == '\u20E3' || text[index] == '\uFE0F' }
                // Because of the selector check, a keycap such as "1️⃣" counts as emoji, not
                // number.
                val emoji = cluster || isEmoji(first)
                val category = when {
                    whitespace(text, start, end) -> "space"
                    emoji -> "emoji"
                    Character.UnicodeScript.of(first) == Character.UnicodeScript.HAN -> "han"
                    Character.UnicodeScript.of(first) == Character.UnicodeScript.LATIN -> "latin"
                    Character.isDigit(first) -> "number"
                    // Character types 20–24 and 29–30 are the dash, bracket, connector, other and
                    // quote punctuation classes. Symbols fall to "other".
                    Character.getType(first) in 20..24 || Character.getType(first) in 29..30 -> "punctuation"
                    else -> "other"
                }
                result[category] = (result[category] ?: 0L) + 1L
                start = end
                end = next()
            }
        }
        return result
    }

    /**
     * A cluster is whitespace only if every code point in it is whitespace or a space character.
     */
    private fun whitespace(text: String, start: Int, end: Int): Boolean {
        var index = start
        while (index < end) {
            val value = text.codePointAt(index)
            if (!Character.isWhitespace(value) && !Character.isSpaceChar(value)) return false
            index += Character.charCount(value)
        }
        return true
    }

    /**
     * Digits, '#' and '*' have the Emoji property but count as emoji only in a keycap cluster or
     * with a selector.
     */
    private fun isEmoji(value: Int) = UCharacter.hasBinaryProperty(value, UProperty.EMOJI_PRESENTATION) ||
        UCharacter.hasBinaryProperty(value, UProperty.EMOJI) &&
        !(Character.isDigit(value) || value == 0x23 || value == 0x2A)

    /**
     * Visible characters exclude only the "space" category.
     */
    fun visible(counts: Map<String, Long>) = counts.filterKeys { it != "space" }.values.sum()
    /**
     * Shared by every repository, so event ids never repeat within the process.
     */
    private val sequence = AtomicLong()
    private val stores = mutableMapOf<String, Repository>()
    @Synchronized
    fun get(context: Context) = stores.getOrPut(context.applicationContext.noBackupFilesDir.absolutePath) {
        Repository(context.applicationContext)
    }
}
