/*
 * Checks the two web screens. The feature video screen's WebView client is called directly with
 * hand-built requests. The bundled page URL gets HTML with the light theme and the video URL, the
 * video URL gets null, and any other URL gets a 403 response. The community screen only has to
 * have loaded a page under the expected site prefix.
 */
package st.clest.ime

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppWebActivityTest {
    /**
     * A main-frame GET with no headers and no gesture, so only the URL differs between the calls
     * below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun featureVideoServesTheBundledPageAndBlocksOtherRequests() {
        val activity = Robolectric.buildActivity(FeatureVideoActivity::class.java).setup().get()
        assertNotNull(Screens.find(activity, "功能视频"))
        val web = Screens.views(activity.window.decorView).filterIsInstance<WebView>().single()
        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, request(FeatureVideoActivity.PAGE_URL))!!
        val html = page.data.bufferedReader().readText()
        assertTrue(html.contains("data-theme=\"light\"") && html.contains(FeatureVideoActivity.VIDEO_URL))
        // A null response lets the WebView load the video itself, so only the video URL passes
        // while other requests are blocked.
        assertNull(client.shouldInterceptRequest(web, request(FeatureVideoActivity.VIDEO_URL)))
        assertEquals(403, client.shouldInterceptRequest(web, request("https://keyboard.example/other.js"))!!.statusCode)
    }

    @Test
    fun communityPageOpens() {
        val activity = Robolectric.buildActivity(CommunityActivity::class.java).setup().get()
        val web = Screens.views(activity.window.decorView).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://cle.st/"))
    }
}
