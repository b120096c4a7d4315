/*
 * Shows a community web page inside the app, limited to https on one fixed host with no user info
 * and the default or 443 port. Navigation and resource loading are checked against officialUrl,
 * and any other request gets a blocked response. Long-pressing an image, or starting a download,
 * leads to saveMedia. saveMedia runs one WebMediaSave job at a time through BackgroundWork,
 * tracked by the saving and savingHandle fields. onDestroy clears both fields and cancels the job.
 */
package st.clest.ime

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast

class CommunityActivity : AppWebActivity() {
    override val pageTitle = "公开构建群"
    override val pageUrl = "https://cle.st/community"
    override val browsingHistory = true
    override val onlinePage = true
    private var saving: WebMediaSave? = null
    private var savingHandle: AutoCloseable? = null

    override fun allowsNavigation(url: String): Boolean = officialUrl(url)
    /**
     * Returning null lets the WebView load the request normally. Only GET requests to the official
     * host get through; every other request gets blockedResponse().
     */
    override fun response(request: WebResourceRequest): WebResourceResponse? =
        if (request.method == "GET" && officialUrl(request.url.toString())) null else blockedResponse()

    override fun configurePage(view: WebView) {
        view.setOnLongClickListener(
            View.OnLongClickListener {
                val hit = view.hitTestResult
                val url = hit.extra
                // Types 5 and 8 are WebView.HitTestResult IMAGE_TYPE and SRC_IMAGE_ANCHOR_TYPE.
                // Returning false leaves the long press to default handling for text, links and
                // off-site images.
                if (hit.type !in listOf(5, 8) || url == null || !officialUrl(url)) return@OnLongClickListener false
                UiStyle.dialogFeedback(
                    AlertDialog
                        .Builder(this)
                        .setItems(arrayOf("保存图片")) { dialog, _ ->
                            UiStyle.dialogTap(dialog, 0)
                            saveMedia(url)
                        }
                        .show(),
                )
                // Consumes the long press so the default context handling does not also run.
                true
            },
        )
        // Downloads go through the same host and single-job checks as images.
        view.setDownloadListener { url, _, _, _, _ -> saveMedia(url) }
    }

    private fun saveMedia(url: String) {
        // A non-null saving means a job is still running, so a second request only repeats the
        // progress toast.
        if (saving != null) return toast("正在保存…")
        if (!WebMediaSave.supports(url)) return toast("请从应用的「版本更新」下载安装包")
        val job = WebMediaSave(applicationContext, url)
        saving = job
        toast("正在保存…")
        savingHandle?.close()
        savingHandle =
            BackgroundWork.run(BackgroundWork.Resource.TRANSFER, {
                // Holds only while this job is still the current one and the activity is neither
                // finishing nor destroyed.
                saving === job && !isDestroyed && !isFinishing
            }, action = { job.save() }) { result ->
                saving = null
                // Clearing both fields lets the next saveMedia call start a new job.
                savingHandle = null
                toast(if (result.isSuccess) "已保存到相册" else "保存失败，请重试")
            }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Once saving is cleared, the identity check in saveMedia's guard fails for the cancelled
        // job.
        savingHandle?.close()
        savingHandle = null
        saving?.cancel()
        saving = null
        super.onDestroy()
    }

    companion object {
        fun officialUrl(url: String): Boolean =
            runCatching {
                val parsed = Uri.parse(url)
                // For example, a subdomain, http, or port 8443 all fail. A parse exception also
                // yields false.
                parsed.scheme == "https" &&
                    parsed.host == "cle.st" &&
                    parsed.userInfo == null &&
                    parsed.port in listOf(-1, 443)
            }.getOrDefault(false)
    }
}
