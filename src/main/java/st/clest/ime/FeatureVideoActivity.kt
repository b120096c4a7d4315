/*
 * Shows a single feature-video page in an app web view. It serves the page's HTML from a bundled
 * asset with its theme fixed to the current palette. A GET for the video URL gets no substitute
 * response, and every other request is blocked.
 */
package st.clest.ime

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

class FeatureVideoActivity : AppWebActivity() {
    override val pageTitle: String get() = "功能视频"
    override val pageUrl: String get() = PAGE_URL
    /**
     * Navigation is allowed only to the exact page URL, not to the video or any other address.
     */
    override fun allowsNavigation(url: String) = url == PAGE_URL

    override fun response(request: WebResourceRequest): WebResourceResponse? = when {
        request.method == "GET" && request.url.toString() == PAGE_URL ->
            WebResourceResponse("text/html", "UTF-8", html.toByteArray(Charsets.UTF_8).inputStream())
        request.method == "GET" && request.url.toString() == VIDEO_URL ->
            null
        else -> blockedResponse()
    }

    /**
     * The HTML is read once, on first use, so the dark or light theme is fixed at that moment and
     * does not follow later palette changes.
     */
    private val html by lazy {
        val dark = UiStyle.palette(this) == UiStyle.dark
        assets.open("web/feature-video.html")
            .bufferedReader().use { it.readText() }
            .replace("data-theme=\"auto\"", "data-theme=\"${if (dark) "dark" else "light"}\"")
    }

    companion object {
        const val PAGE_URL = "https://keyboard.example/_app/feature-video/"
        const val VIDEO_URL = "https://keyboard.example/demo-video-features.mp4"
    }
}
