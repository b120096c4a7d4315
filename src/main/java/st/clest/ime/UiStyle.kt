/*
 * Styles the UI built in code and draws its icons, all from one of two fixed palettes picked by
 * the system night mode. The styling helpers (ripple, group, button, field, iconButton) turn dp
 * sizes into pixels and compose rounded GradientDrawables under RippleDrawables, with state lists
 * where disabled or focused looks differ. Click handling has two layers: tapGuard installs a touch
 * listener that swallows the release of any touch that slid past touch slop, and onClick adds a
 * listener that re-checks enabled state before haptics and the action. Icons are stroked on a
 * 24-unit grid through one shared Paint and Path, so icon calls must not overlap.
 */
package st.clest.ime

import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.math.abs

object UiStyle {
    /**
     * Colors are packed ARGB ints; button() uses accent and onAccent for primary buttons, surface
     * and ink otherwise, utility and muted when disabled.
     */
    data class Palette(
        val background: Int,
        val surface: Int,
        val key: Int,
        val utility: Int,
        val ink: Int,
        val muted: Int,
        val accent: Int,
        val onAccent: Int,
        val highlight: Int,
        val line: Int,
        val shadow: Int,
        val danger: Int,
        val boundary: Int
    )

    val light = Palette(
        background = color("#ECEFED"),
        surface = Color.WHITE,
        key = color("#FCFDFC"),
        utility = color("#DCE3DF"),
        ink = color("#202A25"),
        muted = color("#55655C"),
        accent = color("#2F6B53"),
        onAccent = Color.WHITE,
        highlight = color("#DFEAE3"),
        line = color("#D2DBD5"),
        shadow = color("#C5CEC8"),
        danger = color("#AB443C"),
        boundary = color("#B9C3BB")
    )

    val dark = Palette(
        background = color("#141A17"),
        surface = color("#1D2621"),
        key = color("#2E3932"),
        utility = color("#263129"),
        ink = color("#EDF3EE"),
        muted = color("#A9B8AC"),
        accent = color("#B0D8BE"),
        onAccent = color("#193B29"),
        highlight = color("#2B4335"),
        line = color("#35433A"),
        shadow = color("#0B100D"),
        danger = color("#FFB4A9"),
        boundary = color("#3C493F")
    )

    /**
     * Masking uiMode keeps only the night bits, so only UI_MODE_NIGHT_YES selects dark; NO and
     * UNDEFINED both fall back to light.
     */
    fun palette(context: Context): Palette {
        val night = context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
        return if (night == Configuration.UI_MODE_NIGHT_YES) dark else light
    }

    /**
     * Adding 0.5 before truncation rounds to nearest; at density 2.75, 14 dp gives 38.5 + 0.5 = 39
     * px.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Both are cubic Bezier easing curves given by two control points; settle eases the release
     * alpha in pressFeedback.
     */
    val ease = PathInterpolator(0.18f, 0.7f, 0.2f, 1f)
    val settle = PathInterpolator(0.16f, 1f, 0.3f, 1f)
    const val PANEL_DURATION = 220L
    const val RELEASE_DURATION = 190L

    /**
     * False when the system animator duration scale is zero, so callers can skip animations the
     * system would finish instantly anyway.
     */
    fun motionEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

    /**
     * Plays the key-tap haptic only on enabled views whose haptic flag is on; disabled views stay
     * silent.
     */
    fun tapFeedback(view: View) {
        if (view.isEnabled && view.isHapticFeedbackEnabled) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    /**
     * Installs tapGuard first, which replaces any earlier touch listener on the view, so a slid
     * touch never reaches this click listener.
     */
    fun onClick(view: View, allowed: () -> Boolean = { true }, action: () -> Unit) {
        tapGuard(view)
        view.setOnClickListener {
            // Checked at click time rather than at setup, so enabling the view or changing what
            // allowed returns later takes effect without re-registering.
            if (view.isEnabled && allowed()) {
                tapFeedback(view)
                action()
            }
        }
    }

    /**
     * The extension and the three-argument overload would compile to the same JVM signature, so
     * this one gets a distinct JVM name.
     */
    @JvmName("onClickView")
    fun View.onClick(allowed: () -> Boolean = { true }, action: () -> Unit) = onClick(this, allowed, action)

    fun regularFont(context: Context): Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    /**
     * Silently does nothing when the dialog is not an AlertDialog or has no button for which.
     */
    fun dialogTap(dialog: DialogInterface, which: Int) {
        (dialog as? AlertDialog)?.getButton(which)?.let(::tapFeedback)
    }

    /**
     * Only adds the slide guard to each existing button; missing buttons come back null and are
     * skipped, so this needs the dialog already shown.
     */
    fun dialogFeedback(dialog: AlertDialog) {
        intArrayOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL
        ).forEach { which ->
            dialog.getButton(which)?.let(::tapGuard)
        }
    }

    /**
     * Replaces any state animator the view had. Entries are matched first to last, so disabled
     * wins over pressed, and the empty set catches all other states.
     */
    fun pressFeedback(view: View, disabledAlpha: Float = 0.42f) {
        view.stateListAnimator = StateListAnimator().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                ObjectAnimator.ofFloat(view, "alpha", disabledAlpha).setDuration(100)
            )
            addState(
                intArrayOf(android.R.attr.state_pressed),
                ObjectAnimator.ofFloat(view, "alpha", 0.78f).setDuration(65)
            )
            // An empty state set matches every state, so it must stay last or it would shadow the
            // disabled and pressed entries.
            addState(
                intArrayOf(),
                ObjectAnimator.ofFloat(view, "alpha", 1f).apply {
                    duration = RELEASE_DURATION
                    interpolator = settle
                }
            )
        }
    }

    /**
     * The release of a touch that moved more than touch slop from its down point is not delivered
     * as a click, and the pressed look and any pending long press are cleared.
     */
    fun tapGuard(view: View) {
        // Held in the listener's closure, so each guarded view tracks its own gesture; DOWN resets
        // all three.
        var downX = 0f
        var downY = 0f
        var cancelled = false
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop

        // Raw screen coordinates are compared so that the view moving or scrolling under the
        // finger does not count as movement.
        view.setOnTouchListener { target, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    cancelled = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once cancelled, the flag sticks until the next DOWN, so sliding back to the
                    // start point does not bring the tap back.
                    if (outsideTolerance(event, downX, downY, slop)) {
                        cancelled = true
                        target.cancelLongPress()
                        target.isPressed = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Returning true consumes UP before the view's own touch handling sees it, so
                    // no click fires; pressed is cleared here because that handling never runs.
                    if (cancelled || outsideTolerance(event, downX, downY, slop)) {
                        target.isPressed = false
                        return@setOnTouchListener true
                    }
                }
                // A second finger going down cancels the tap the same way a system cancel does.
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    cancelled = true
                    target.cancelLongPress()
                    target.isPressed = false
                }
            }
            // For every other case the event goes on to the view's normal touch handling, so
            // ordinary taps and presses behave as usual.
            false
        }
    }

    /**
     * The current point is tested first; then every batched history sample is tested, catching a
     * quick excursion past slop that came back within one event. With slop 24, down at x 100, a
     * history sample at 130 gives 30 > 24 even if the current x is 110.
     */
    private fun outsideTolerance(event: MotionEvent, downX: Float, downY: Float, slop: Int): Boolean {
        val distance = slop.toFloat()
        if (abs(event.rawX - downX) > distance || abs(event.rawY - downY) > distance) return true

        // History samples are view-local; the current event's raw-minus-local offset converts them
        // to screen space, assuming the view did not move within the batch.
        val offsetX = event.rawX - event.x
        val offsetY = event.rawY - event.y
        for (index in 0 until event.historySize) {
            val x = event.getHistoricalX(index) + offsetX
            val y = event.getHistoricalY(index) + offsetY
            if (abs(x - downX) > distance || abs(y - downY) > distance) return true
        }
        return false
    }

    /**
     * The ripple is the palette accent at alpha 26 of 255, and the white mask only bounds the
     * ripple to the same rounded shape, radius given in dp. The outline, when asked for, is a 1 px
     * stroke in the palette line color.
     */
    fun ripple(context: Context, color: Int, radius: Int = 16, outlined: Boolean = false): RippleDrawable =
        RippleDrawable(
            ColorStateList.valueOf(feedbackColor(palette(context).accent, 26)),
            rounded(
                color,
                dp(context, radius).toFloat(),
                if (outlined) palette(context).line else null
            ),
            rounded(Color.WHITE, dp(context, radius).toFloat())
        )

    /**
     * Children are stacked full width with a divider before every child but the first, so n views
     * give n - 1 dividers; an empty list gives an empty rounded box.
     */
    fun group(context: Context, views: List<View>, radius: Int = 17): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(palette(context).surface, dp(context, radius).toFloat())
            // Clips children to the rounded background outline so their own backgrounds cannot
            // cover the corners.
            clipToOutline = true
            views.forEachIndexed { index, child ->
                if (index > 0) {
                    // Divider height is 1 raw pixel, not dp, and it is inset 14 dp from both
                    // sides.
                    addView(View(context).apply {
                        setBackgroundColor(palette(context).line)
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1
                    ).apply {
                        leftMargin = dp(context, 14)
                        rightMargin = dp(context, 14)
                    })
                }
                addView(child, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }
        }

    /**
     * Draws the named icon centered in whatever bounds layout gives it, at size dp; an unknown
     * name leaves the view blank, since icon() returns false without drawing.
     */
    fun iconView(context: Context, name: String, color: Int, size: Int = 20): View =
        object : View(context) {
            override fun onDraw(canvas: Canvas) {
                icon(canvas, name, width / 2f, height / 2f, dp(context, size).toFloat(), color)
            }
        }.apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /**
     * Clears the text and compound drawables and shows only the icon, in the muted color fixed
     * when this is called, centered over a transparent rounded ripple base.
     */
    fun iconButton(button: Button, name: String) {
        val palette = palette(button.context)
        // Sizes the icon from its bounds width, so the layer size set below, not the drawable's
        // own bounds, controls how large it is drawn.
        val drawable = object : Drawable() {
            override fun draw(canvas: Canvas) {
                UiStyle.icon(
                    canvas,
                    name,
                    bounds.exactCenterX(),
                    bounds.exactCenterY(),
                    bounds.width().toFloat(),
                    palette.muted
                )
            }

            // Alpha and color filters are ignored, so the icon keeps the muted color whatever the
            // button state.
            override fun setAlpha(alpha: Int) = Unit

            override fun setColorFilter(colorFilter: ColorFilter?) = Unit

            @Suppress("DEPRECATION")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }.apply {
            setBounds(0, 0, dp(button.context, 20), dp(button.context, 20))
        }

        button.text = ""
        button.setPadding(
            dp(button.context, 12),
            0,
            dp(button.context, 12),
            0
        )
        button.gravity = Gravity.CENTER
        button.setCompoundDrawables(null, null, null, null)
        button.background = RippleDrawable(
            ColorStateList.valueOf(feedbackColor(palette.accent, 26)),
            LayerDrawable(arrayOf(
                rounded(Color.TRANSPARENT, dp(button.context, 12).toFloat()),
                drawable
            )).apply {
                // Layer 1 is the icon drawable; centering it at a fixed 20 dp keeps it from
                // stretching to the button's size.
                setLayerGravity(1, Gravity.CENTER)
                setLayerSize(1, dp(button.context, 20), dp(button.context, 20))
            },
            rounded(Color.WHITE, dp(button.context, 10).toFloat())
        )
    }

    /**
     * The stroke is always 1 px wide, whatever the screen density.
     */
    fun rounded(color: Int, radius: Float, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            stroke?.let { setStroke(1, it) }
        }

    fun button(view: Button, primary: Boolean = false) {
        val palette = palette(view.context)
        val radius = dp(view.context, 14).toFloat()
        view.isAllCaps = false
        view.textSize = 14.5f
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // The disabled entry comes first because ColorStateList uses the first match; the empty
        // set matches everything else.
        view.setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(
                palette.muted,
                if (primary) palette.onAccent else palette.ink
            )
        ))
        // Clearing the tint keeps a theme tint from recoloring the state-list background set
        // below.
        view.backgroundTintList = null
        val rippleColor = feedbackColor(
            if (primary) palette.onAccent else palette.accent,
            28
        )
        // Same first-match order as the text colors: disabled shows utility, and any other state
        // shows accent for primary buttons or surface otherwise.
        val content = StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                rounded(palette.utility, radius)
            )
            addState(
                intArrayOf(),
                rounded(if (primary) palette.accent else palette.surface, radius)
            )
        }
        val mask = rounded(Color.WHITE, radius)
        view.background = RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask)
        view.elevation = 0f
        // Drops the theme's elevation animator before pressFeedback installs its own alpha
        // animator.
        view.stateListAnimator = null
        // A disabled alpha of 1 means disabled buttons do not fade; they show their state only
        // through the colors above.
        pressFeedback(view, 1f)
        tapGuard(view)
        view.includeFontPadding = false
        // Both the TextView minimum and the View minimum are set, so the larger of the two cannot
        // undo the 46 dp floor.
        view.minHeight = dp(view.context, 46)
        view.minimumHeight = dp(view.context, 46)
        view.setPadding(
            dp(view.context, 14),
            dp(view.context, 9),
            dp(view.context, 14),
            dp(view.context, 9)
        )
        // Replaces any layout params the button had, giving full width with an 8 dp gap above.
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(view.context, 8)
        }
    }

    fun field(view: EditText) {
        val palette = palette(view.context)
        view.textSize = 15.5f
        view.setTextColor(palette.ink)
        view.setHintTextColor(palette.muted)
        // A focused field gets a 1 px accent outline; the focused entry must come before the
        // catch-all empty state.
        view.background = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                rounded(palette.surface, dp(view.context, 14).toFloat(), palette.accent)
            )
            addState(
                intArrayOf(),
                rounded(palette.surface, dp(view.context, 14).toFloat())
            )
        }
        view.setPadding(
            dp(view.context, 14),
            dp(view.context, 11),
            dp(view.context, 14),
            dp(view.context, 11)
        )
        view.minimumHeight = dp(view.context, 48)
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(view.context, 8)
        }
    }

    // Все контуры значков нарисованы в системе координат 24×24 с одной толщиной линии.
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Stroke width is in grid units, so it scales with the icon: at 48 px the scale is 2 and
        // lines draw 3.5 px wide.
        strokeWidth = 1.75f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Reused for every icon and reset at the start of each call, which avoids allocating a Path
     * per draw but means calls must not overlap.
     */
    private val iconPath = Path()

    /**
     * Returns false and leaves the canvas untouched for names outside icons. Otherwise it maps the
     * 24-unit grid onto a size-by-size square centered on (cx, cy), draws, and restores the
     * canvas.
     */
    fun icon(canvas: Canvas, name: String, cx: Float, cy: Float, size: Float, color: Int): Boolean {
        if (name !in icons) return false
        canvas.save()
        // Translate before scale, so the offset is in pixels while the later drawing is in grid
        // units.
        canvas.translate(cx - size / 2, cy - size / 2)
        val scale = size / 24f
        canvas.scale(scale, scale)
        iconPaint.color = color
        // Set on every call because the paint is shared; every shape, including circles and arcs,
        // is drawn as an outline.
        iconPaint.style = Paint.Style.STROKE
        iconPath.reset()
        // Circles, arcs and rectangles are drawn immediately, while line segments and curves are
        // gathered in iconPath and stroked once after this when.
        when (name) {
            "leaf" -> {
                iconPath.moveTo(5f, 18f)
                iconPath.cubicTo(0f, 8f, 10f, 3f, 21f, 3f)
                iconPath.cubicTo(21f, 14f, 15f, 23f, 5f, 18f)
                line(iconPath, 3f, 21f, 16f, 8f)
            }
            "menu" -> {
                rect(canvas, iconPaint, 3f, 3f, 9f, 9f, 1.5f)
                rect(canvas, iconPaint, 15f, 3f, 21f, 9f, 1.5f)
                rect(canvas, iconPaint, 3f, 15f, 9f, 21f, 1.5f)
                rect(canvas, iconPaint, 15f, 15f, 21f, 21f, 1.5f)
            }
            "backspace" -> {
                line(iconPath, 8f, 5f, 21f, 5f, 21f, 19f, 8f, 19f, 2f, 12f, 8f, 5f)
                line(iconPath, 11f, 9f, 17f, 15f)
                line(iconPath, 17f, 9f, 11f, 15f)
            }
            "more" -> {
                // Each 0.1-unit segment shows up as a dot, since round caps extend it by half the
                // stroke width at both ends.
                line(iconPath, 5f, 12f, 5.1f, 12f)
                line(iconPath, 12f, 12f, 12.1f, 12f)
                line(iconPath, 19f, 12f, 19.1f, 12f)
            }
            "back" -> line(iconPath, 15f, 5f, 8f, 12f, 15f, 19f)
            "undo" -> {
                line(iconPath, 9f, 4f, 4f, 9f, 9f, 14f)
                iconPath.moveTo(4f, 9f)
                iconPath.cubicTo(20f, 4f, 26f, 19f, 10f, 20f)
            }
            "redo" -> {
                line(iconPath, 15f, 4f, 20f, 9f, 15f, 14f)
                iconPath.moveTo(20f, 9f)
                iconPath.cubicTo(4f, 4f, -2f, 19f, 14f, 20f)
            }
            "check" -> line(iconPath, 5f, 12.5f, 10f, 17.5f, 19f, 7.5f)
            "emoji" -> {
                canvas.drawCircle(12f, 12f, 9f, iconPaint)
                line(iconPath, 8f, 9f, 8.1f, 9f)
                line(iconPath, 16f, 9f, 16.1f, 9f)
                canvas.drawArc(7f, 9f, 17f, 17f, 20f, 140f, false, iconPaint)
            }
            "enter" -> {
                line(iconPath, 20f, 5f, 20f, 14f, 4f, 14f)
                line(iconPath, 9f, 9f, 4f, 14f, 9f, 19f)
            }
            "chat" -> {
                rect(canvas, iconPaint, 3f, 3f, 21f, 17f, 4f)
                line(iconPath, 7f, 17f, 7f, 22f, 13f, 17f)
                line(iconPath, 7f, 8f, 17f, 8f)
                line(iconPath, 7f, 12f, 13f, 12f)
            }
            "heart" -> {
                iconPath.moveTo(12f, 21f)
                iconPath.cubicTo(-6f, 10f, 4f, -2f, 12f, 7f)
                iconPath.cubicTo(20f, -2f, 30f, 10f, 12f, 21f)
            }
            "quote" -> {
                rect(canvas, iconPaint, 3f, 4f, 21f, 20f, 3f)
                line(iconPath, 7f, 8f, 7f, 12f, 10f, 12f, 10f, 8f)
                line(iconPath, 14f, 8f, 14f, 12f, 17f, 12f, 17f, 8f)
                line(iconPath, 9f, 16f, 15f, 16f)
            }
            "shift" -> line(iconPath, 4f, 11f, 12f, 3f, 20f, 11f, 16f, 11f, 16f, 21f, 8f, 21f, 8f, 11f, 4f, 11f)
            "hide" -> {
                rect(canvas, iconPaint, 2f, 3f, 22f, 15f)
                // Four dots across the top row of the key outline, built with the same
                // short-segment trick.
                for (x in listOf(6f, 10f, 14f, 18f)) line(iconPath, x, 7f, x + 0.1f, 7f)
                line(iconPath, 8f, 11f, 16f, 11f)
                line(iconPath, 8f, 19f, 12f, 22f, 16f, 19f)
            }
            "keyboard" -> {
                rect(canvas, iconPaint, 2f, 3f, 22f, 21f, 3f)
                for (y in listOf(8f, 12f)) {
                    for (x in listOf(6f, 10f, 14f, 18f)) line(iconPath, x, y, x + 0.1f, y)
                }
                line(iconPath, 7f, 17f, 17f, 17f)
            }
            "delete" -> {
                line(iconPath, 8f, 5f, 21f, 5f, 21f, 19f, 8f, 19f, 2f, 12f, 8f, 5f)
                line(iconPath, 11f, 9f, 17f, 15f)
                line(iconPath, 17f, 9f, 11f, 15f)
            }
            "translate" -> {
                line(iconPath, 2f, 5f, 15f, 5f)
                line(iconPath, 8f, 2f, 8f, 5f)
                iconPath.moveTo(12f, 5f)
                iconPath.quadTo(11f, 13f, 3f, 17f)
                iconPath.moveTo(5f, 8f)
                iconPath.quadTo(7f, 12f, 12f, 15f)
                line(iconPath, 13f, 22f, 18f, 10f, 23f, 22f)
                line(iconPath, 15f, 18f, 21f, 18f)
            }
            "briefcase" -> {
                rect(canvas, iconPaint, 3f, 7f, 21f, 21f)
                line(iconPath, 8f, 7f, 8f, 3f, 16f, 3f, 16f, 7f)
                line(iconPath, 3f, 12f, 21f, 12f)
                line(iconPath, 10f, 12f, 10f, 15f, 14f, 15f, 14f, 12f)
            }
            "shorten" -> {
                line(iconPath, 4f, 6f, 20f, 6f)
                line(iconPath, 4f, 12f, 15f, 12f)
                line(iconPath, 4f, 18f, 10f, 18f)
            }
            "move_up" -> {
                line(iconPath, 12f, 20f, 12f, 4f)
                line(iconPath, 5f, 11f, 12f, 4f, 19f, 11f)
            }
            "move_down" -> {
                line(iconPath, 12f, 5f, 12f, 19f)
                line(iconPath, 6f, 13f, 12f, 19f, 18f, 13f)
            }
            "trash" -> {
                line(iconPath, 3f, 6f, 21f, 6f)
                line(iconPath, 8f, 6f, 8f, 3f, 16f, 3f, 16f, 6f)
                line(iconPath, 5f, 6f, 6f, 21f, 18f, 21f, 19f, 6f)
                line(iconPath, 10f, 10f, 10f, 17f)
                line(iconPath, 14f, 10f, 14f, 17f)
            }
            "search" -> {
                canvas.drawCircle(10f, 10f, 6.5f, iconPaint)
                line(iconPath, 15f, 15f, 21f, 21f)
            }
            "add" -> {
                line(iconPath, 5f, 12f, 19f, 12f)
                line(iconPath, 12f, 5f, 12f, 19f)
            }
            "switch" -> {
                line(iconPath, 3f, 7f, 21f, 7f, 17f, 3f)
                line(iconPath, 21f, 17f, 3f, 17f, 7f, 21f)
            }
            "settings" -> {
                line(iconPath, 4f, 6f, 20f, 6f)
                line(iconPath, 4f, 12f, 20f, 12f)
                line(iconPath, 4f, 18f, 20f, 18f)
                for ((x, y) in listOf(9f to 6f, 16f to 12f, 8f to 18f)) {
                    canvas.drawCircle(x, y, 2.5f, iconPaint)
                }
            }
            "updates" -> {
                canvas.drawCircle(12f, 12f, 9f, iconPaint)
                line(iconPath, 12f, 17f, 12f, 7f)
                line(iconPath, 8f, 11f, 12f, 7f, 16f, 11f)
            }
            "phrases" -> {
                rect(canvas, iconPaint, 6f, 3f, 21f, 19f, 2f)
                line(iconPath, 10f, 8f, 17f, 8f)
                line(iconPath, 10f, 12f, 15f, 12f)
                line(iconPath, 3f, 7f, 3f, 22f, 17f, 22f)
            }
            "pullup_settings" -> {
                rect(canvas, iconPaint, 4f, 3f, 20f, 21f, 4f)
                line(iconPath, 12f, 17f, 12f, 7f)
                line(iconPath, 8f, 11f, 12f, 7f, 16f, 11f)
            }
            "cut_selection" -> {
                canvas.drawCircle(6f, 6f, 3f, iconPaint)
                canvas.drawCircle(6f, 18f, 3f, iconPaint)
                line(iconPath, 8f, 8f, 21f, 21f)
                line(iconPath, 8f, 16f, 21f, 3f)
            }
            "select_all" -> {
                rect(canvas, iconPaint, 3f, 3f, 21f, 21f)
                line(iconPath, 7f, 8f, 17f, 8f)
                line(iconPath, 7f, 12f, 17f, 12f)
                line(iconPath, 7f, 16f, 14f, 16f)
            }
            "copy_selection" -> {
                rect(canvas, iconPaint, 8f, 8f, 21f, 21f)
                line(iconPath, 16f, 4f, 4f, 4f, 4f, 16f)
            }
            "ai_edit" -> {
                line(
                    iconPath,
                    12f, 2f,
                    14.5f, 9.5f,
                    22f, 12f,
                    14.5f, 14.5f,
                    12f, 22f,
                    9.5f, 14.5f,
                    2f, 12f,
                    9.5f, 9.5f,
                    12f, 2f
                )
                line(iconPath, 20f, 2f, 20f, 6f)
                line(iconPath, 18f, 4f, 22f, 4f)
            }
            "edit_menu" -> {
                line(iconPath, 5f, 16f, 17f, 4f, 21f, 8f, 9f, 20f, 4f, 21f, 5f, 16f)
                line(iconPath, 14f, 7f, 18f, 11f)
            }
            "paste", "clipboard" -> {
                rect(canvas, iconPaint, 5f, 5f, 19f, 22f)
                rect(canvas, iconPaint, 8f, 2f, 16f, 7f, 1f)
                line(iconPath, 9f, 12f, 15f, 12f)
                line(iconPath, 9f, 16f, 15f, 16f)
            }
            "cursor_left" -> {
                line(iconPath, 19f, 12f, 6f, 12f)
                line(iconPath, 11f, 7f, 6f, 12f, 11f, 17f)
                line(iconPath, 3f, 4f, 3f, 20f)
            }
            "cursor_right" -> {
                line(iconPath, 5f, 12f, 18f, 12f)
                line(iconPath, 13f, 7f, 18f, 12f, 13f, 17f)
                line(iconPath, 21f, 4f, 21f, 20f)
            }
            "return_keys", "collapse" -> {
                rect(canvas, iconPaint, 2f, 5f, 22f, 19f)
                line(iconPath, 8f, 15f, 16f, 15f)
                for (x in listOf(6f, 10f, 14f, 18f)) {
                    line(iconPath, x, 9f, x + 0.1f, 9f)
                }
            }
            "expand" -> {
                line(iconPath, 3f, 5f, 15f, 5f)
                line(iconPath, 3f, 11f, 10f, 11f)
                line(iconPath, 3f, 17f, 10f, 17f)
                line(iconPath, 14f, 12f, 18f, 16f, 22f, 12f)
            }
            "space" -> {
                iconPath.moveTo(4f, 11.5f)
                iconPath.lineTo(4f, 14f)
                iconPath.quadTo(4f, 15f, 5f, 15f)
                iconPath.lineTo(19f, 15f)
                iconPath.quadTo(20f, 15f, 20f, 14f)
                iconPath.lineTo(20f, 11.5f)
            }
            "dismiss_paste" -> {
                line(iconPath, 7f, 7f, 17f, 17f)
                line(iconPath, 17f, 7f, 7f, 17f)
            }
        }
        // Names with only immediate shapes leave the path empty, and stroking an empty path draws
        // nothing.
        canvas.drawPath(iconPath, iconPaint)
        canvas.restore()
        return true
    }

    /**
     * Gates icon(): a name listed here with no when branch would return true and draw nothing, and
     * a branch whose name is missing here can never run.
     */
    private val icons = setOf(
        "add", "move_down", "search", "more", "check", "leaf", "chat", "heart",
        "briefcase", "translate", "shorten", "quote", "move_up", "trash", "menu",
        "hide", "keyboard", "back", "expand", "return_keys", "collapse", "shift",
        "delete", "backspace", "emoji", "enter", "space", "dismiss_paste", "paste",
        "clipboard", "phrases", "ai_edit", "undo", "redo", "edit_menu",
        "switch", "settings", "updates", "pullup_settings", "select_all",
        "copy_selection", "cut_selection", "cursor_left", "cursor_right"
    )

    /**
     * Takes x, y pairs: the first pair starts a new subpath and each later pair adds a straight
     * segment, so values needs an even count of at least two. For example, line(path, 15, 5, 8,
     * 12, 15, 19) draws a two-segment chevron.
     */
    private fun line(path: Path, vararg values: Float) {
        path.moveTo(values[0], values[1])
        var index = 2
        while (index < values.size) {
            path.lineTo(values[index], values[index + 1])
            index += 2
        }
    }

    /**
     * Corner radius defaults to 2 grid units; it uses the paint passed in, which here is always
     * the shared stroke paint.
     */
    private fun rect(
        canvas: Canvas,
        paint: Paint,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float = 2f
    ) {
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint)
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte, so alpha 26 gives about 10% opacity; alpha
     * should stay in 0 to 255 or it spills past the top byte.
     */
    private fun feedbackColor(color: Int, alpha: Int): Int =
        (color and 0x00FFFFFF) or (alpha shl 24)

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, so a bad palette
     * literal fails when UiStyle is first loaded.
     */
    private fun color(value: String) = Color.parseColor(value)
}
