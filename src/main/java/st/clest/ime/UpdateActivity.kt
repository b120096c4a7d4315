/*
 * Shows the update screen for the selected channel and rebuilds the whole view through render
 * whenever state changes. The cached release is compared with the installed version code to pick a
 * heading and at most one action: cancel a running download, install a held package, or start a
 * download. A download runs on a background Thread with its own Transfer, and it posts progress
 * and its result back to the UI thread. Those posts are ignored once that Transfer is no longer
 * current. A preference listener, registered only while resumed, re-renders on selected keys and
 * drops state tied to another channel.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class UpdateActivity : Activity() {
    /**
     * True only between onResume and onPause, and it gates re-renders from the listener and from
     * download callbacks.
     */
    private var active = false
    /**
     * Serves as a token: callbacks compare against the task they started, so cancelling or
     * replacing it makes late results from that task be ignored.
     */
    private var transfer: AppUpdates.Transfer? = null
    private var downloadChannel: UpdateChannel? = null
    /**
     * The release and the file from a successful download, and the install button appears only
     * while the first element matches the cached release.
     */
    private var ready: Pair<UpdateRelease, File>? = null
    /**
     * The value -1 means no download, 0 to 99 is a percentage, and 100 or more shows the
     * package-checking text.
     */
    private var progress = -1
    private var message = ""
    private var progressLabel: TextView? = null
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) { "channel" -> discardOtherChannel() }
        if (active && (key == "finished_at" || key == "attempt_at" || key == "channel")) render()
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(0) { finish() }
    }
    override fun onResume() {
        // The listener is not registered while paused, so a channel change made meanwhile is
        // caught here before the first render.
        super.onResume(); active = true; discardOtherChannel(); getSharedPreferences("app_updates", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        render(); AppUpdates.check(this)
    }
    // Drops a running download or a verified package that belongs to a channel other than the selected one.
    private fun discardOtherChannel() {
        val selected = AppUpdates.channel(this)
        if (downloadChannel != null && downloadChannel != selected) { transfer?.cancel(); transfer = null; downloadChannel = null }
        // When ready is null this still assigns null, which is harmless.
        if (ready?.first?.channel != selected) ready = null
    }
    override fun onPause() { active = false; getSharedPreferences("app_updates", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener); super.onPause() }
    override fun onDestroy() { transfer?.cancel(); transfer = null; super.onDestroy() }

    private fun render() {
        // Dialog and thread callbacks can arrive after the activity finishes.
        if (isFinishing || isDestroyed) return
        val box = AppUi.screen(this, "版本更新", { finish() })
        // Views are rebuilt on each render, so the old label must not receive progress updates. It
        // is set again only when a download row is shown.
        progressLabel = null
        AppUi.badge(box, AppUpdates.channel(this).label + " · 测试版"); AppUi.label(box, "持续变好，每天一点", 26f)
        AppUi.label(box, "当前版本 " + AppUpdates.installed(this).versionName, 13f, true)
        val release = AppUpdates.cached(this)
        if (release != null) {
            // With installed code 118, a cached 120 gives "newer" and a download offer, 110 gives
            // the wait-for-next heading, and 118 gives already-latest.
            val newer = release.code > AppUpdates.installed(this).longVersionCode
            val compatible = release.minSdk <= Build.VERSION.SDK_INT
            AppUi.section(box, when {
                newer -> "发现新版本"
                release.code < AppUpdates.installed(this).longVersionCode -> "等待此渠道的下一版"
                else -> "已是此渠道最新版本"
            })
            val card = AppUi.card(box)
            AppUi.label(card, release.version, 18f)
            AppUi.label(card, "${release.date} · ${"%.1f".format(Locale.ROOT, release.bytes / 1_000_000.0)} MB", 12f, true)
            AppUi.label(card, release.notes, 14f)
            if (release.code < AppUpdates.installed(this).longVersionCode) {
                AppUi.label(box, "当前安装的版本更新了。已记住你的渠道选择，等此渠道发布更高版本后再提醒。", 13f, true)
            }
            // Branch order matters: an incompatible minSdk wins over every download state, so such
            // a release is never offered for download.
            if (newer && !compatible) {
                AppUi.label(box, "此版本需要更新的 Android 系统，当前版本可继续使用。", 13f, true)
            } else if (newer && transfer != null) {
                progressLabel = AppUi.label(box, progressText(), 15f)
                AppUi.button(box, "取消下载") { transfer?.cancel(); transfer = null; progress = -1; message = "已取消下载"; render() }
            } else if (newer && ready?.first == release) {
                AppUi.button(box, "安装更新", true) { install(release, ready!!.second) }
            } else if (newer) {
                AppUi.button(box, "下载更新", true) { download(release) }
            }
        } else AppUi.label(box, "检查新版本，查看最近的改进。", 15f)
        if (message.isNotEmpty()) AppUi.label(box, message, 13f, true)
        if (AppUpdates.error(this).isNotEmpty()) AppUi.label(box, AppUpdates.error(this), 13f, true)
        AppUi.button(box, if (AppUpdates.checking) "正在检查…" else "检查更新") {
            message = ""; AppUpdates.check(this, true); render()
        }.isEnabled = !AppUpdates.checking && transfer == null
        val checked = AppUpdates.checkedAt(this)
        if (checked > 0) AppUi.label(box, "上次检查 ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(checked))}", 11f, true)

        AppUi.section(box, "更新偏好")
        AppUi.row(box, "更新渠道", AppUpdates.channel(this).description, "about", AppUpdates.channel(this).label) {
            val channels = UpdateChannel.entries
            val dialog = AlertDialog.Builder(this).setTitle("选择更新渠道")
                .setSingleChoiceItems(channels.map { "${it.label} · ${it.description}" }.toTypedArray(), channels.indexOf(AppUpdates.channel(this))) { picked, which ->
                    val next = channels[which]; picked.dismiss()
                    if (next != AppUpdates.channel(this)) {
                        // Everything is cleared before selectChannel, so the listener's discard
                        // step finds nothing left to cancel.
                        transfer?.cancel(); transfer = null; ready = null; progress = -1; message = ""
                        AppUpdates.selectChannel(this, next)
                        render()
                    }
                }
                .setNegativeButton("取消") { d, w -> UiStyle.dialogTap(d, w) }
                .show()
            UiStyle.dialogFeedback(dialog)
        }
        box.addView(Switch(this).apply {
            text = "每日检查新版本"; isChecked = AppUpdates.enabled(this@UpdateActivity); setTextColor(AppUi.colors(this@UpdateActivity).ink)
            minHeight = AppUi.dp(this@UpdateActivity, 52)
            setOnCheckedChangeListener { _, value -> AppUpdates.setEnabled(this@UpdateActivity, value) }
        })
        AppUi.label(box, "使用键盘或打开应用时，每 24 小时检查一次。只获取公开版本信息，不发送输入内容；下载和安装均由你确认。", 12f, true)
        AppUi.label(box, "切换渠道后立即检查，不会自动降级。测试版可能有尚未发现的问题，无需每天升级。", 12f, true)
        AppUi.row(box, "加入微信体验群", "反馈问题，一起打磨键盘", "about", onClick = { openWebsite("/community") })
        AppUi.row(box, "查看网站与更新记录", icon = "about", onClick = { openWebsite("/#nightly") })
    }

    private fun progressText() = if (progress < 100) "正在下载 $progress%" else "正在核对安装包…"

    private fun openWebsite(path: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-download.example$path"))) }
        catch (ignored: ActivityNotFoundException) { message = "未找到浏览器，请访问 app-download.example"; render() }
    }

    private fun download(release: UpdateRelease) {
        if (transfer != null) return
        // The transfer is set and rendered before the thread starts, so the cancel row appears at
        // once and repeated taps return at the guard above.
        ready = null; message = ""; progress = 0; downloadChannel = release.channel; val task = AppUpdates.Transfer(); transfer = task; render()
        Thread {
            // Progress applies only while this task is still current and the activity is alive,
            // and the label is touched only while resumed.
            val result = runCatching { task.download(applicationContext, release) { value -> runOnUiThread { if (transfer == task && !isDestroyed) { progress = value; if (active) progressLabel?.text = progressText() } } } }
            runOnUiThread {
                if (transfer != task || isDestroyed) return@runOnUiThread
                // The file returned by download is paired with the release so install can check it
                // against the cached release again later.
                transfer = null
                result.onSuccess { ready = release to it; message = "安装包已核对，可以安装。" }.onFailure { message = "下载或安装包核对失败，请重试。" }
                if (active) render()
            }
        }.start()
    }
    private fun install(release: UpdateRelease, file: File) {
        try {
            // The channel or cached release may have changed since the download. error throws, and
            // the catch below turns that into a message.
            if (AppUpdates.channel(this) != release.channel || AppUpdates.cached(this) != release) error("Check failed.")
            AppUpdates.verifyPackage(this, file, release)
            // Without install permission the user is sent to settings. The package is kept, so
            // tapping install again resumes from here.
            if (!packageManager.canRequestPackageInstalls()) {
                message = "请允许 cle.st 安装应用，返回后再点击「安装更新」。"; render()
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                return
            }
            // The content URI uses the package-named authority and the file name, and read access
            // is granted through both the flag and the clipData.
            val uri = Uri.parse("content://$packageName.updates/${file.name}")
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).also { it.clipData = ClipData.newRawUri("cle.st 更新", uri) })
        } catch (_: Exception) { message = "无法打开安装程序，请重新下载或从官网下载。"; ready = null; render() }
    }
}
