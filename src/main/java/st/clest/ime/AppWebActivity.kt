/*
 * Hosts one WebView inside an app screen and switches the viewport between the page, a loading
 * spinner, a failure panel with a retry button, and a fullscreen video layer over the whole
 * screen. Subclasses supply the title, start URL, a navigation filter and a request interceptor,
 * and the WebViewClient sends navigations and subresource requests through them. showPage discards
 * any old WebView, builds a fresh one and loads currentUrl. Main-frame errors, a renderer crash or
 * the 20-second timeout for online pages lead to showFailure, and the failed flag keeps that panel
 * single until showPage or back clears it.
 */
package st.clest.ime

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.window.OnBackInvokedDispatcher

import java.io.ByteArrayInputStream

@Suppress("DEPRECATION")
abstract class AppWebActivity : Activity() {
    /**
     * When true, back walks the WebView history before finishing the activity.
     */
    protected open val browsingHistory: Boolean = false
    /**
     * Turns on the spinner and the 20-second timeout, and picks the failure message text.
     */
    protected open val onlinePage: Boolean = false

    private lateinit var root: FrameLayout
    private lateinit var viewport: FrameLayout
    private var web: WebView? = null
    private var failure: View? = null
    private var loading: View? = null
    private var fullscreen: FrameLayout? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Last page URL that passed allowsNavigation; it is saved under "page" and is what a retry
     * reloads.
     */
    private var currentUrl = ""
    /**
     * Set by showFailure so that further errors from the same load add no second panel; showPage
     * and back reset it.
     */
    private var failed = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so each removeCallbacks cancels exactly the pending timeout.
     */
    private val timeout = Runnable { showFailure() }


    protected abstract val pageTitle: String
    protected abstract val pageUrl: String

    /**
     * A false result cancels the navigation and keeps currentUrl unchanged.
     */
    protected abstract fun allowsNavigation(url: String): Boolean

    protected open fun configurePage(view: WebView) = Unit

    /**
     * Called for every request off the main thread; null lets the WebView load normally, and
     * blockedResponse yields an empty 403.
     */
    protected abstract fun response(request: WebResourceRequest): WebResourceResponse?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The casts below expect the screen to be nested as body, then column, then content, and
        // throw ClassCastException otherwise.
        val screen = AppUi.screen(this, pageTitle, ::back)
        // Swap the screen's body container for a viewport that hosts the web view.
        val body = screen.parent as ViewGroup
        val column = body.parent as LinearLayout
        val index = column.indexOfChild(body)
        val params = body.layoutParams
        column.removeView(body)
        viewport = FrameLayout(this)
        // Reusing the old index and layout params keeps the viewport in the body's slot and size.
        column.addView(viewport, index, params)

        val content = column.parent as ViewGroup
        content.removeView(column)
        // The extra root layer lets the fullscreen view be stacked above the title column.
        root = FrameLayout(this).apply {
            setBackgroundColor(AppUi.colors(this@AppWebActivity).background)
            addView(column, FrameLayout.LayoutParams(-1, -1))
        }
        setContentView(root)
        // From API 33 back gestures arrive through this dispatcher; older versions call
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT
        ) { back() }

        // A restored URL is used only if the filter still allows it; otherwise loading starts at
        // pageUrl.
        currentUrl = savedInstanceState?.getString("page")?.takeIf(::allowsNavigation) ?: pageUrl
        showPage()
    }

    private fun showPage() {
        // Cancels the old timeout and destroys the old view so its late callbacks cannot act on
        // the new page.
        handler.removeCallbacks(timeout)
        web?.let { old ->
            viewport.removeView(old)
            old.stopLoading()
            old.destroy()
        }
        web = null
        failure = null
        loading = null
        failed = false
        // Also drops any failure panel or spinner left from the previous attempt.
        viewport.removeAllViews()
        web = try {
            WebView(this)
        } catch (_: RuntimeException) {
            showFailure()
            return
        }
        web?.run {
            setBackgroundColor(AppUi.colors(this@AppWebActivity).background)
            settings.apply {
                javaScriptEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = true
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                // For example, a font scale of 1.3 gives a text zoom of 130.
                textZoom = (this@AppWebActivity.resources.configuration.fontScale * 100).toInt()
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webViewClient = object : WebViewClient() {
                // Returning true cancels the load, so a disallowed link leaves the current page in
                // place.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ) =
                    !allowsNavigation(request.url.toString())

                // Older overload taking a String URL, kept for platforms that call it.
                @Suppress("OVERRIDE_DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                    !allowsNavigation(url)

                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ) = response(request)

                // Each new page load restarts the spinner and gives itself a fresh 20-second
                // window, unless the page has already failed.
                override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
                    if (allowsNavigation(url)) currentUrl = url
                    if (!failed && onlinePage) {
                        loading?.visibility = View.VISIBLE
                        this@AppWebActivity.handler.removeCallbacks(timeout)
                        this@AppWebActivity.handler.postDelayed(timeout, 20_000)
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    this@AppWebActivity.handler.removeCallbacks(timeout)
                    loading?.visibility = View.GONE
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // Failed subresources are ignored; only the main document's failure shows the
                    // panel.
                    if (request.isForMainFrame) showFailure()
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    response: WebResourceResponse
                ) {
                    if (request.isForMainFrame) showFailure()
                }

                // Returning true keeps the app process alive; the crashed view cannot be reused,
                // so it is destroyed here.
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail
                ): Boolean {
                    exitFullscreen()
                    viewport.removeView(view)
                    view.destroy()
                    // A crash in a view that is no longer current only destroys it.
                    if (web === view) {
                        web = null
                        showFailure()
                    }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                    // Only one fullscreen view is allowed at a time; a second request is dismissed
                    // at once.
                    if (fullscreen != null) {
                        callback.onCustomViewHidden()
                        return
                    }
                    fullscreenCallback = callback
                    fullscreen = FrameLayout(this@AppWebActivity).apply {
                        setBackgroundColor(Color.BLACK)
                        addView(view, FrameLayout.LayoutParams(-1, -1))
                    }.also { root.addView(it, FrameLayout.LayoutParams(-1, -1)) }
                }

                override fun onHideCustomView() {
                    exitFullscreen()
                }
            }
            // Runs after the defaults, so subclasses can change settings or add to the view before
            // it loads.
            configurePage(this)
            viewport.addView(this, FrameLayout.LayoutParams(-1, -1))
        }
        if (onlinePage) {
            loading = ProgressBar(this).apply { contentDescription = "正在加载" }
            viewport.addView(
                loading,
                FrameLayout.LayoutParams(
                    AppUi.dp(
                        this,
                        36
                    ), AppUi.dp(this, 36), Gravity.CENTER
                )
            )
            // First timeout; onPageStarted replaces it once loading actually begins.
            handler.postDelayed(timeout, 20_000)
        }
        web?.loadUrl(currentUrl)
    }

    private fun showFailure() {
        // Skips the panel while the activity is ending, and after a failure has already been
        // shown.
        if (isDestroyed || isFinishing || failed) return
        failed = true
        handler.removeCallbacks(timeout)
        exitFullscreen()
        web?.stopLoading()
        // The broken view is only hidden; a retry through showPage replaces it.
        web?.visibility = View.GONE
        loading?.visibility = View.GONE
        failure = AppUi.column(this, 24).apply {
            AppUi.label(this, if (onlinePage) "暂时无法打开页面" else "暂时无法打开视频")
            AppUi.button(this, "重试") { showPage() }
        }.also(viewport::addView)
    }

    private fun exitFullscreen() {
        fullscreen?.let(root::removeView)
        fullscreen = null
        // The field is cleared before the callback runs, so a re-entrant onHideCustomView does not
        // notify a second time.
        val callback = fullscreenCallback
        fullscreenCallback = null
        callback?.onCustomViewHidden()
    }

    /**
     * Leaves fullscreen first, then steps back in history if allowed, and otherwise closes the
     * activity.
     */
    fun back() {
        if (fullscreen != null) exitFullscreen()
        else if (browsingHistory && web?.canGoBack() == true) {
            // Clears the failure state so the previous page can show and restart its own timeout.
            failed = false
            failure?.let(viewport::removeView)
            failure = null
            web?.visibility = View.VISIBLE
            web?.goBack()
        } else finish()
    }

    @Deprecated("Android callback")
    override fun onBackPressed() = back()

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("page", currentUrl)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Pauses media before the WebView pauses, calling the page's own pauseVideo hook if one is
        // defined.
        web?.evaluateJavascript(
            "if(window.pauseVideo)window.pauseVideo();" +
                    "document.querySelectorAll('video,audio').forEach(v=>v.pause())", null
        )
        web?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onDestroy() {
        // Cancels the timeout so it cannot fire against a destroyed activity.
        handler.removeCallbacks(timeout)
        exitFullscreen()
        web?.let { old ->
            viewport.removeView(old)
            old.stopLoading()
            old.destroy()
        }
        web = null
        super.onDestroy()
    }

    /**
     * Empty-body 403 that subclasses return from response to block a request.
     */
    protected fun blockedResponse() = WebResourceResponse(
        "text/plain", "UTF-8", 403, "Blocked", emptyMap(),
        ByteArrayInputStream("".toByteArray())
    )
}
