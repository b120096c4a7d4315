/*
 * Hosts an input-method keyboard together with four overlays: a rounded panel that slides up above
 * it, an editor panel that replaces it, a dimmed candidate menu over its content area, and a
 * floating operation preview. onMeasure reserves the space above the keyboard (`reserve`), and the
 * panel moves within it. `reveal`, in pixels from 0 to `extent`, sets how much of the panel shows
 * and where it sits. Vertical drags that start on the revealed handle drive `reveal` directly, and
 * on release `settle` animates it open or closed. Every layout change feeds computeInsets, which
 * tells the input method service which strip is visible and touchable. The `openChanged` callback
 * hears each open or close of any panel.
 */
package st.clest.ime

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Insets
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Region
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * `openChanged` receives whether some panel is now open, and `dismissed` runs every time `settle`
 * closes the sliding panel, even when it was already closed.
 */
internal class ImeSurface(
    context: Context,
    val keyboard: KeyboardView,
    private val openChanged: (Boolean) -> Unit,
    private val dismissed: () -> Unit
) : ViewGroup(context) {
    /**
     * The panel is always measured at the full `extent` height, but its outline clips it to the
     * top `reveal` pixels.
     */
    private val panel = LinearLayout(context)
    /**
     * The handle is the panel's top 44dp row. A click collapses the panel, and a vertical drag on
     * its revealed part moves it.
     */
    val handle = TextView(context)
    /**
     * Filled only by content(). The editor, keyboard-panel and reset paths empty it.
     */
    private val body = FrameLayout(context)
    /**
     * When visible, it takes the keyboard's place and may reach `editorExtra` pixels above the
     * keyboard top.
     */
    private val editorPanel = FrameLayout(context)
    /**
     * A translucent overlay over the keyboard below its contentTop. Tapping the overlay outside
     * the menu dismisses it.
     */
    private val candidateMenu = FrameLayout(context)
    private val backdropPaint = Paint()
    private val boundaryPaint = Paint()
    private val operationPreview = OperationPreview(context, keyboard.emojiCatalog)
    /**
     * renderFeedback shows this hint in preference to `noticeHint`.
     */
    private var keyboardHint: OperationHint? = null
    private var noticeHint: OperationHint? = null
    /**
     * Posted by notice() and removed before any repost or clear, so at most one expiry is pending.
     */
    private val expireNotice = Runnable {
        noticeHint = null
        renderFeedback()
    }
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Visible panel height in pixels, kept within [0, extent] by setReveal and by onMeasure.
     */
    private var reveal = 0f
    private var extent = 0
    /**
     * The height above the keyboard, in pixels, that the view reserves.
     */
    private var reserve = 0
    /**
     * `reveal` at ACTION_DOWN. During a drag the new reveal is this value plus the upward finger
     * travel.
     */
    private var startReveal = 0f
    private var origin = 0
    private var downX = 0f
    private var downY = 0f
    private var horizontal = false
    private var dragging = false
    /**
     * `registeredOpen` at ACTION_DOWN. It picks the release threshold and is the state restored on
     * cancel.
     */
    private var wasOpen = false
    /**
     * The open state last reported through `openChanged` by settle.
     */
    private var registeredOpen = false
    /**
     * Set by keyboardPanelContent so that isPanelOpen stays true while the keyboard itself acts as
     * the panel.
     */
    private var canvasPanelOpen = false
    private var animator: ValueAnimator? = null
    private var tracker: VelocityTracker? = null
    private var bottomInset = 0
    private var leftInset = 0
    private var rightInset = 0
    private var topInset = 0
    /**
     * Pixels requested by editorContent. onMeasure copies it into `editorExtra` after clamping it
     * to the free space.
     */
    private var editorExtraRequested = 0
    private var editorExtra = 0
    /**
     * 0 until the first move that clears the slop vertically. After that it is locked, and no
     * horizontal classification happens.
     */
    private var verticalDirection = 0

    /**
     * The keyboard's content top positions the menu, the preview, the backdrop and the insets, so
     * any change to it needs a new layout.
     */
    init {
        clipChildren = false
        keyboard.setOnContentTopChanged {
            requestLayout()
            invalidate()
        }
        panel.orientation = LinearLayout.VERTICAL
        panel.background = GradientDrawable().also {
            it.setColor(UiStyle.palette(context).surface)
            it.setStroke(1, UiStyle.palette(context).line)
            it.cornerRadius = dp(18).toFloat()
        }
        // The outline covers only rows 0 to `reveal`, so the panel shows its top part and grows
        // downward as `reveal` rises.
        panel.clipToOutline = true
        panel.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, reveal.roundToInt(), dp(18).toFloat())
        }
        panel.elevation = dp(5).toFloat()
        handle.text = ""
        // Draws a 32dp by 4dp rounded pill at the handle's centre.
        handle.background = object : Drawable() {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = UiStyle.palette(context).line
            }

            override fun draw(canvas: Canvas) {
                val x = bounds.exactCenterX()
                val y = bounds.exactCenterY()
                canvas.drawRoundRect(
                    x - dp(16), y - dp(2), x + dp(16), y + dp(2),
                    dp(2).toFloat(), dp(2).toFloat(), paint
                )
            }

            override fun setAlpha(alpha: Int) {
                paint.alpha = alpha
            }

            override fun setColorFilter(filter: ColorFilter?) {
                paint.colorFilter = filter
            }

            override fun getOpacity() = PixelFormat.TRANSLUCENT
        }
        handle.setTextColor(UiStyle.palette(context).muted)
        handle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        handle.contentDescription = "浮窗拖动柄"
        handle.gravity = Gravity.CENTER
        handle.textSize = 13f
        handle.isClickable = true
        handle.isFocusable = true
        UiStyle.onClick(handle) { collapse() }
        panel.addView(handle, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
        panel.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(panel)
        addView(keyboard)
        addView(editorPanel)
        addView(candidateMenu)
        addView(operationPreview)
        candidateMenu.visibility = GONE
        candidateMenu.setBackgroundColor(0x22000000)
        UiStyle.onClick(candidateMenu) { dismissCandidateMenu() }
        keyboard.setOnOperationHintChanged { hint ->
            keyboardHint = hint
            renderFeedback()
        }
        keyboard.setOnInteractionStarted { clearFeedback() }
        editorPanel.visibility = GONE
        // A ViewGroup skips onDraw unless this is cleared, and the backdrop depends on onDraw.
        setWillNotDraw(false)
        // The panel stays hidden until setReveal gets a value above zero.
        panel.visibility = INVISIBLE
        // API 30 and later read system bar and display cutout insets; older levels use the system
        // window insets. Layout is redone only when an edge changed, and the insets are returned
        // unconsumed.
        setOnApplyWindowInsetsListener { _, insets ->
            val inset =
                if (Build.VERSION.SDK_INT >= 30) insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                else Insets.of(
                    insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom
                )
            if (
                bottomInset != inset.bottom || leftInset != inset.left ||
                rightInset != inset.right || topInset != inset.top
            ) {
                bottomInset = inset.bottom
                leftInset = inset.left
                rightInset = inset.right
                topInset = inset.top
                requestLayout()
            }
            insets
        }
    }

    val isCandidateMenuOpen: Boolean
        get() = candidateMenu.visibility == VISIBLE

    /**
     * A drag hides all feedback. Otherwise a keyboard hint wins over a pending notice. For
     * example, a notice that is still showing is replaced as soon as the keyboard reports a hint.
     */
    private fun renderFeedback() {
        val hint = when {
            dragging -> null
            keyboardHint != null -> keyboardHint
            else -> noticeHint
        }
        operationPreview.show(hint)
    }

    /**
     * Drops both hints and the pending expiry at once, so a removed notice cannot reappear.
     */
    private fun clearFeedback() {
        removeCallbacks(expireNotice)
        keyboardHint = null
        noticeHint = null
        operationPreview.show(null)
    }

    /**
     * Ignored during a drag, during keyboard interaction, or while hidden. The display time starts
     * at 800 ms, and the accessibility manager may lengthen it. Without that service the time
     * stays at 800 ms.
     */
    fun notice(text: String) {
        if (dragging || keyboard.isInteracting || !isShown) return
        removeCallbacks(expireNotice)
        noticeHint = OperationHint("notice", text,
            description = text)
        renderFeedback()
        val recommended = context.getSystemService(AccessibilityManager::class.java)
            ?.getRecommendedTimeoutMillis(800, 2) ?: 800
        postDelayed(expireNotice, recommended.toLong())
    }
    /**
     * True while any one of the menu, the slid panel, a settled-open state, the keyboard panel or
     * the editor is up.
     */
    val isPanelOpen: Boolean
        get() = isCandidateMenuOpen || reveal > 0f || registeredOpen || canvasPanelOpen ||
            editorPanel.visibility == VISIBLE

    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    /**
     * Fills the opaque backdrop only from the visible content top down, so the reserved area above
     * stays see-through.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        backdropPaint.color = UiStyle.palette(context).background
        canvas.drawRect(
            0f, visibleContentTop.toFloat(), width.toFloat(), height.toFloat(),
            backdropPaint
        )
    }

    private val visibleContentTop: Int
        get() = if (editorPanel.visibility == VISIBLE) editorPanel.top
        else keyboard.top + keyboard.contentTop

    /**
     * Draws the 1px boundary after the children so it lies on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val y = visibleContentTop.toFloat()
        boundaryPaint.color = UiStyle.palette(context).boundary
        canvas.drawRect(0f, y, width.toFloat(), y + 1f, boundaryPaint)
    }

    /**
     * Worked example at density 2, with a 2000px height spec, an 800px keyboard and a 100px bottom
     * inset. `reserve` is 1100, `extent` is min(640, 1100 − 96) = 640, and the measured height is
     * 800 + 1100 + 100 = 2000.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val available = MeasureSpec.getSize(widthSpec)
        keyboard.measure(
            MeasureSpec.makeMeasureSpec((available - leftInset - rightInset).coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        // A zero height spec falls back to the display height, and any height is then capped at
        // the display height.
        val window = MeasureSpec.getSize(heightSpec).takeIf { it > 0 }
            ?: resources.displayMetrics.heightPixels
        val bounded = minOf(window, resources.displayMetrics.heightPixels)
        extent = minOf(dp(320), (bounded - keyboard.measuredHeight - bottomInset - dp(48)).coerceAtLeast(0))
        reserve = (bounded - keyboard.measuredHeight - bottomInset).coerceAtLeast(0)
        // `extent` can shrink between passes, so `reveal` is clamped again here.
        reveal = reveal.coerceIn(0f, extent.toFloat())
        panel.measure(
            MeasureSpec.makeMeasureSpec(minOf(available - leftInset - rightInset - dp(24), dp(440)).coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(extent, MeasureSpec.EXACTLY)
        )
        // Caps the editor's upward growth so that its top stays at least 8dp below the top inset.
        editorExtra = minOf(
            editorExtraRequested,
            (reserve - topInset - dp(8)).coerceAtLeast(0)
        )
        editorPanel.measure(
            MeasureSpec.makeMeasureSpec(keyboard.measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                keyboard.measuredHeight + editorExtra,
                MeasureSpec.EXACTLY
            )
        )
        // The preview's bottom reference in this view's coordinates: the editor top if the editor
        // is visible, otherwise the keyboard's content top.
        val anchor = reserve + if (editorPanel.visibility == VISIBLE) -editorExtra
        else keyboard.contentTop
        operationPreview.measure(
            MeasureSpec.makeMeasureSpec(
                minOf(
                    (available - leftInset - rightInset - dp(32)).coerceAtLeast(0),
                    dp(280)
                ), MeasureSpec.AT_MOST
            ),
            MeasureSpec.makeMeasureSpec(
                minOf(
                    dp(operationPreview.preferredHeightDp),
                    (anchor - dp(8) - topInset).coerceAtLeast(0)
                ),
                MeasureSpec.AT_MOST
            )
        )
        // Sized to match exactly the keyboard area below contentTop, where onLayout places it.
        candidateMenu.measure(
            MeasureSpec.makeMeasureSpec(keyboard.measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(keyboard.measuredHeight - keyboard.contentTop, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(available, keyboard.measuredHeight + reserve + bottomInset)
    }

    /**
     * The keyboard always starts at `reserve`, and the editor and menu align to its horizontal
     * insets.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        keyboard.layout(leftInset, reserve, width - rightInset, reserve + keyboard.measuredHeight)
        editorPanel.layout(
            leftInset, reserve - editorExtra, width - rightInset,
            reserve + keyboard.measuredHeight
        )
        candidateMenu.layout(
            leftInset, reserve + keyboard.contentTop, width - rightInset,
            reserve + keyboard.measuredHeight
        )
        // The lift grows linearly from 0 to 12dp while `reveal` goes from 0 to 48dp. For example,
        // 24dp of reveal gives a 6dp lift.
        val offset = (
            dp(12) * (reveal / dp(48)).coerceIn(0f, 1f)
            ).roundToInt()
        val x = leftInset + (
            width - leftInset - rightInset -
                panel.measuredWidth
            ) / 2
        // Places the panel so its revealed top part ends `offset` pixels above the keyboard top.
        val y = reserve - offset - reveal.roundToInt()
        panel.layout(x, y, x + panel.measuredWidth, y + panel.measuredHeight)
        // The outline depends on `reveal`, so it is refreshed on every layout.
        panel.invalidateOutline()
        val previewX = leftInset + (
            width - leftInset - rightInset -
                operationPreview.measuredWidth
            ) / 2
        val anchor = if (editorPanel.visibility == VISIBLE) editorPanel.top
        else keyboard.top + keyboard.contentTop
        // Sits 4dp above the anchor and never above the view's top edge.
        val previewY = (anchor - dp(4) - operationPreview.measuredHeight)
            .coerceAtLeast(0)
        operationPreview.layout(
            previewX, previewY,
            previewX + operationPreview.measuredWidth,
            previewY + operationPreview.measuredHeight
        )
    }

    /**
     * The visible and content top is the keyboard's window top, plus contentTop unless the editor
     * is up. Touches count over the keyboard area, the editor's extra strip above it, and the
     * revealed part of the panel.
     */
    fun computeInsets(out: InputMethodService.Insets) {
        val origin = IntArray(2)
        keyboard.getLocationInWindow(origin)
        val visibleTop = origin[1] + if (editorPanel.visibility == VISIBLE) 0 else keyboard.contentTop
        out.contentTopInsets = visibleTop
        out.visibleTopInsets = visibleTop
        out.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION
        out.touchableRegion.set(
            origin[0],
            visibleTop,
            origin[0] + keyboard.width,
            origin[1] + keyboard.height
        )
        if (editorPanel.visibility == VISIBLE && editorExtra > 0) {
            out.touchableRegion.op(
                Rect(
                    origin[0], origin[1] - editorExtra,
                    origin[0] + keyboard.width, origin[1]
                ), Region.Op.UNION
            )
        }
        if (reveal > 0f) {
            val panelOrigin = IntArray(2)
            panel.getLocationInWindow(panelOrigin)
            out.touchableRegion.op(
                Rect(panelOrigin[0], panelOrigin[1],
                    panelOrigin[0] + panel.width,
                    panelOrigin[1] + reveal.roundToInt()),
                Region.Op.UNION
            )
        }
    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds. The right and bottom edges
     * are excluded.
     */
    private fun hit(view: View, event: MotionEvent): Boolean {
        if (!view.isShown) return false
        // The handle only counts where the panel is currently revealed
        if (view == handle && IntArray(2).also { panel.getLocationOnScreen(it) }
                .let { event.rawY < it[1] || event.rawY >= it[1] + reveal }
        ) return false
        val l = IntArray(2)
        view.getLocationOnScreen(l)
        return event.rawX >= l[0] && event.rawX < l[0] + view.width &&
            event.rawY >= l[1] && event.rawY < l[1] + view.height
    }

    /**
     * ACTION_DOWN clears feedback even while the editor or menu is open. Those modes then leave
     * every event to the children.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            clearFeedback()
        }
        if (editorPanel.visibility == VISIBLE || isCandidateMenuOpen) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 2 marks a gesture that started on the drag handle
                origin = when {
                    hit(handle, event) -> 2
                    else -> 0
                }
                downX = event.rawX
                downY = event.rawY
                startReveal = reveal
                wasOpen = registeredOpen
                horizontal = false
                verticalDirection = 0
                dragging = false
                tracker?.recycle()
                // A new tracker for each gesture, recycling any left over from the previous one.
                tracker = VelocityTracker.obtain().also { it.addMovement(event) }
            }

            MotionEvent.ACTION_MOVE -> {
                // Moves that are not on the handle, that are horizontal, or that use several
                // pointers are never claimed.
                if (origin == 0 || horizontal || event.pointerCount != 1) {
                    return dragging
                }
                val dx = abs(event.rawX - downX)
                // dy is positive when the finger moved up, matching the direction that raises
                // `reveal`.
                val dy = downY -
                    event.rawY
                // Classified once, with a 1.2 dominance ratio. For example, with slop 16, dx 30
                // and dy 20 give 30 > 24, so the gesture is horizontal.
                if (verticalDirection == 0) {
                    when {
                        dx > slop && dx > abs(dy) * 1.2f -> horizontal = true
                        abs(dy) > slop && abs(dy) > dx * 1.2f -> verticalDirection =
                            if (dy > 0f) 1
                            else -1
                    }
                }
                when {
                    // A drag starts only when this move is vertically dominant, began on the
                    // handle, and `extent` is at least the 120dp that expand() also requires.
                    // Returning true sends the rest of the gesture to onTouchEvent.
                    !horizontal && abs(dy) > slop && abs(dy) > dx * 1.2f && origin == 2 && extent >= dp(120) -> {
                        animator?.cancel()
                        dragging = true
                        tracker?.addMovement(event)
                        setReveal(startReveal + dy)
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }

                    else -> tracker?.addMovement(event)
                }
            }

            // These actions end tracking. releaseTracker also clears `dragging`, so the return
            // below is false.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> releaseTracker()
        }
        return dragging
    }

    /**
     * Handles events only while a drag claimed in onInterceptTouchEvent is running.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) return false
        tracker?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE ->
                setReveal(startReveal + downY - event.rawY)

            MotionEvent.ACTION_UP -> {
                setReveal(startReveal + downY - event.rawY)
                tracker?.computeCurrentVelocity(1000)
                val velocity = tracker?.yVelocity ?: 0f
                // A fast fling over 650dp/s that also moved more than 24dp goes by direction, and
                // upward (negative) velocity opens. Otherwise position decides. With extent 640, a
                // panel that was closed opens above 204.8px, and one that was open stays open only
                // above 435.2px.
                val open = if (abs(velocity) > dp(650) && abs(event.rawY - downY) > dp(24)) velocity < 0f else reveal > extent * if (wasOpen) .68f else .32f
                settle(open)
                releaseTracker()
            }

            // A second finger or a cancel restores the state from before the gesture.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                settle(wasOpen)
                releaseTracker()
            }
        }
        return true
    }

    /**
     * Clearing `dragging` lets renderFeedback show hints again, and the parent may intercept
     * touches again. It is safe to call without a tracker.
     */
    private fun releaseTracker() {
        tracker?.recycle()
        tracker = null
        dragging = false
        renderFeedback()
        origin = 0
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * The panel becomes visible to accessibility only when fully open. requestLayout is needed
     * because onLayout derives the panel's position from `reveal`.
     */
    private fun setReveal(value: Float) {
        reveal = value.coerceIn(0f, extent.toFloat())
        panel.visibility = if (reveal > 0f) VISIBLE else INVISIBLE
        panel.importantForAccessibility = if (reveal >= extent && extent > 0)
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        panel.invalidateOutline()
        renderFeedback()
        requestLayout()
    }

    internal fun showLocalPreview(hint: OperationHint?) {
        keyboardHint = hint
        renderFeedback()
    }

    /**
     * Closes the sliding panel directly rather than through settle, so `dismissed` is not called.
     * The keyboard itself is then reported as the open panel.
     */
    fun keyboardPanelContent() {
        clearFeedback()
        animator?.cancel()
        releaseTracker()
        setReveal(0f)
        registeredOpen = false
        canvasPanelOpen = true
        openChanged(true)
        enterPanel(keyboard, entering = true)
        requestLayout()
    }

    /**
     * Fades from 0.72 to 1 over 220 ms only when entering with motion enabled. Otherwise alpha
     * snaps to 1.
     */
    private fun enterPanel(view: View, entering: Boolean) {
        view.animate().cancel()
        if (!entering || !UiStyle.motionEnabled()) {
            view.alpha = 1f
            return
        }
        view.alpha = .72f
        view.animate()
            .alpha(1f)
            .setDuration(220)
            .setInterpolator(UiStyle.settle)
            .start()
    }

    /**
     * `extraHeight` is in dp. The fade plays only when the editor was hidden or its current child
     * has a different tag, so replacing a view with one of the same tag does not flash.
     */
    fun editorContent(view: View, extraHeight: Int = 0) {
        dismissCandidateMenu()
        canvasPanelOpen = false
        keyboard.animate().cancel()
        keyboard.alpha = 1f
        editorExtraRequested = dp(extraHeight)
        clearFeedback()
        animator?.cancel()
        releaseTracker()
        setReveal(0f)
        registeredOpen = false
        body.removeAllViews()
        val entering = editorPanel.visibility != VISIBLE ||
            editorPanel.getChildAt(0)?.tag !=
            view.tag
        editorPanel.animate().cancel()
        editorPanel.removeAllViews()
        editorPanel.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        editorPanel.visibility = VISIBLE
        // INVISIBLE rather than GONE keeps the keyboard measured and laid out, and the editor's
        // size and position are taken from it.
        keyboard.visibility = INVISIBLE
        openChanged(true)
        enterPanel(editorPanel, entering = entering)
        requestLayout()
    }

    /**
     * The menu is at most 340dp wide and centred. The scroll view is clickable, so taps inside it
     * do not reach the overlay's dismiss click. The keyboard is hidden from accessibility while
     * the menu is up.
     */
    fun showCandidateMenu(view: View) {
        clearFeedback()
        keyboard.cancelGesture()
        candidateMenu.removeAllViews()
        val scroll = ScrollView(context).apply {
            background = AppUi.surface(context, cornerDp = 18)
            elevation = dp(4).toFloat()
            isClickable = true
            addView(view)
            accessibilityPaneTitle = "词语操作"
        }
        candidateMenu.addView(
            scroll,
            FrameLayout.LayoutParams(
                minOf(keyboard.width - dp(32), dp(340)),
                WRAP_CONTENT,
                Gravity.CENTER
            ).also { it.setMargins(dp(16), dp(8), dp(16), dp(8)) })
        candidateMenu.visibility = VISIBLE
        keyboard.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        openChanged(true)
        requestLayout()
    }

    /**
     * Returns whether a menu was closed. openChanged gets isPanelOpen recomputed after the menu is
     * hidden.
     */
    fun dismissCandidateMenu(): Boolean {
        if (!isCandidateMenuOpen) return false
        candidateMenu.visibility = GONE
        candidateMenu.removeAllViews()
        keyboard.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        openChanged(isPanelOpen)
        return true
    }

    fun content(view: View) {
        body.removeAllViews()
        body.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Below the 120dp minimum extent a notice is shown instead of opening.
     */
    fun expand() {
        if (extent < dp(120)) {
            notice("竖屏可展开文字浮窗")
            return
        }
        settle(true)
    }

    fun collapse() = settle(false)
    /**
     * openChanged fires only on a change of state. The animation starts from the current `reveal`,
     * and without motion or a window the panel jumps straight to its target.
     */
    private fun settle(open: Boolean) {
        animator?.cancel()
        if (registeredOpen != open) {
            registeredOpen = open
            openChanged(open)
        }
        if (!open) dismissed()
        val target = if (open) extent.toFloat() else 0f
        if (!UiStyle.motionEnabled() || !isAttachedToWindow) {
            setReveal(target)
            return
        }
        animator = ValueAnimator.ofFloat(reveal, target).apply {
            duration = if (open) 240L else 190L
            interpolator = UiStyle.settle
            addUpdateListener { setReveal(it.animatedValue as Float) }; start()
        }
    }

    /**
     * Returns to the bare keyboard. The editor, menu, feedback, sliding panel, body content and
     * any keyboard gesture are all cleared.
     */
    fun reset() {
        dismissCandidateMenu()
        canvasPanelOpen = false
        keyboard.animate().cancel()
        keyboard.alpha = 1f
        clearFeedback()
        editorPanel.animate().cancel()
        editorPanel.alpha = 1f
        editorPanel.visibility = GONE
        editorExtra = 0
        editorExtraRequested = 0
        editorPanel.removeAllViews()
        keyboard.visibility = VISIBLE
        openChanged(false)
        animator?.cancel()
        releaseTracker()
        if (registeredOpen) {
            registeredOpen = false
            openChanged(false)
        }
        setReveal(0f)
        body.removeAllViews()
        keyboard.cancelGesture()
    }

    /**
     * Stops animations, drags and pending feedback before detaching, so no callback runs against a
     * detached view.
     */
    override fun onDetachedFromWindow() {
        dismissCandidateMenu()
        keyboard.animate().cancel()
        keyboard.alpha = 1f
        clearFeedback()
        editorPanel.animate().cancel()
        animator?.cancel()
        releaseTracker()
        super.onDetachedFromWindow()
    }
}
