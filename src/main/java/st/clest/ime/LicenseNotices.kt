/*
 * Shows a dialog of license texts read from app assets and split into scrollable pages. show
 * builds the dialog and submits an OPEN action for the current generation. Its handler defers the
 * receipt and runs a ReadEffect on the background executor, with at most one receipt waiting while
 * a read is running. Results come back on the main executor and are displayed only while the
 * receipt is current. Closing or dismissing the dialog bumps the generation and invalidates
 * commands, so late results are dropped.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import st.clest.interaction.InteractionOwner
import st.clest.interaction.InteractionOwner.Outcome
import st.clest.interaction.InteractionOwner.Receipt
import st.clest.interaction.ReadEffect

internal class LicenseNotices(context: Context, background: Executor = reader) {
    private val app = context.applicationContext
    private var dialog: AlertDialog? = null
    private var body: ListView? = null
    private var generation = 0L
    private var reading = false
    private var pending: Receipt? = null
    /**
     * Clears the reading flag first. It shows pages and finishes the receipt only while that
     * receipt is current, then starts the waiting receipt if it is still current, so an OPEN that
     * arrives mid-read still gets a read.
     */
    private val query = ReadEffect<Receipt, List<String>>(background, app.mainExecutor, { readNotices() }, { receipt, result, error ->
        reading = false
        if (receipt.current()) {
            if (error == null) display(result!!)
            receipt.finish(if (error == null) Outcome.FINISHED else Outcome.FAILED)
        }
        val next = pending
        pending = null
        if (next != null && next.current()) startRead(next)
    }, {})
    /**
     * Actions are accepted only for the current generation while a dialog exists. A FAILED outcome
     * for that generation replaces the list with the error text.
     */
    private val commands = InteractionOwner<Action>(app.mainExecutor, 1, { binding -> binding == generation && dialog != null }, { action, receipt ->
        when (action) {
            Action.OPEN -> {
                receipt.defer()
                // Only one receipt waits, and a newer one overwrites it.
                if (reading) pending = receipt
                else startRead(receipt)
            }
        }
    }, { binding, _, outcome ->
        if (binding == generation && outcome == Outcome.FAILED) display(listOf("暂时无法读取许可，请关闭后重试"))
    })

    fun show(activity: Activity) {
        if (dialog != null) return
        val notices = ListView(activity).apply { divider = null }
        val created = AlertDialog.Builder(activity).setTitle("署名与许可").setView(notices).setPositiveButton("关闭", UiStyle::dialogTap).create()
        // body is set before display so the loading text has a list to land in.
        body = notices
        display(listOf("正在读取许可…"))
        dialog = created
        // The identity check keeps a stale dialog's dismissal from tearing down newer state.
        created.setOnDismissListener { if (dialog === created) detach() }
        created.show()
        UiStyle.dialogFeedback(created)
        // A zero return means the action was not accepted, so the error is shown at once.
        if (commands.submit(generation, Action.OPEN) == 0L) {
            display(listOf("暂时无法读取许可，请关闭后重试"))
        }
    }

    fun close() {
        val old = dialog
        detach()
        old?.dismiss()
    }

    private fun detach() {
        // Incrementing the generation makes every earlier binding fail the generation checks.
        generation++
        pending = null
        body = null
        dialog = null
        commands.invalidate()
    }

    private fun startRead(receipt: Receipt) {
        reading = query.submit(receipt)
        // A rejected submit leaves reading false and fails the receipt right away.
        if (!reading) receipt.finish(Outcome.FAILED)
    }

    private fun display(pages: List<String>) {
        body?.adapter = object : BaseAdapter() {
            override fun getCount() = pages.size
            override fun getItem(position: Int) = pages[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
                // A recycled TextView is reused and only its text is replaced.
                val view = recycled as? TextView ?: TextView(parent.context).apply {
                    setPadding(24, 0, 24, 0)
                    setTextIsSelectable(true)
                }
                view.text = getItem(position)
                return view
            }
        }
    }

    /**
     * Each asset adds its label page, then its text pages: lexicon files first, then third-party
     * notices, then an emoji heading and two files.
     */
    private fun readNotices(): List<String> {
        val pages = mutableListOf<String>()
        app.assets.list("lexicon-licenses")?.forEach { name ->
            readAsset(pages, name, "lexicon-licenses/$name")
        }
        readAsset(pages, "第三方代码许可", "THIRD_PARTY_NOTICES.txt")
        pages += "Unicode 18.0 表情数据与 Noto Emoji 彩色字体"
        listOf("UNICODE-LICENSE.txt", "OFL.txt").forEach { name ->
            readAsset(pages, name, "emoji/$name")
        }
        return pages
    }

    private fun readAsset(sink: MutableList<String>, label: String, asset: String) {
        sink += label
        app.assets.open(asset).bufferedReader().use { it.readText() }.let { text ->
            // 每页最多 2048 个字符，优先在换行处分页，且不把一个字符截成半个 surrogate。
            var from = 0
            while (from < text.length) {
                var to = minOf(from + 2048, text.length)
                if (to < text.length) {
                    // With 5000 characters and the last newline in the window at index 1999, to
                    // becomes 2000. With no newline and a high surrogate at 2047, to becomes 2047.
                    val breakAt = (to - 1 downTo from).firstOrNull { text[it] == '\n' } ?: -1
                    if (breakAt >= from) to = breakAt + 1
                    else if (text[to - 1].isHighSurrogate()) to--
                }
                sink += text.substring(from, to)
                from = to
            }
        }
    }

    private enum class Action { OPEN }

    companion object {
        /**
         * One worker, a queue of one and a 30-second idle timeout: while a task runs and another
         * waits, a further task is rejected.
         */
        private val reader = ThreadPoolExecutor(
            0, 1, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue(1),
        ) { task -> Thread(task, "cle.st-licenses") }
    }
}
