package st.clest.ime

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

/**
 * Screen builder used by the app's activities and helpers, on top of UiStyle's primitives. Builders
 * that take a parent add exactly one view to it and return that view, so callers can read it back
 * as the parent's last child.
 */
object AppUi {
    val light: UiStyle.Palette get() = UiStyle.light
    val dark: UiStyle.Palette get() = UiStyle.dark

    fun colors(context: Context): UiStyle.Palette = UiStyle.palette(context)

    fun dp(context: Context, value: Int): Int = UiStyle.dp(context, value)

    fun field(view: EditText) = UiStyle.field(view)

    /**
     * Radius is in dp. The stroke is a 1 px outline in the palette's line colour. cornerDp is the
     * same radius under the name the keyboard surface passes.
     */
    fun surface(
        context: Context,
        color: Int = colors(context).surface,
        radius: Int = 16,
        stroke: Boolean = false,
        cornerDp: Int = radius,
    ): GradientDrawable =
        UiStyle.rounded(color, dp(context, cornerDp).toFloat(), if (stroke) colors(context).line else null)

    /**
     * Vertical column, not attached. Padding in dp goes on all four sides.
     */
    fun column(context: Context, padding: Int = 0): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val px = dp(context, padding)
            setPadding(px, px, px, px)
        }

    /**
     * A text view that is not attached. Secondary text is muted; 24 sp and above is a page title.
     */
    fun text(context: Context, value: String, size: Float, secondary: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(if (secondary) colors(context).muted else colors(context).ink)
            setLineSpacing(0f, 1.15f)
            typeface = if (size >= 24f) {
                isAccessibilityHeading = true
                Typeface.create("sans-serif-medium", Typeface.BOLD)
            } else {
                Typeface.create("sans-serif", Typeface.NORMAL)
            }
        }

    fun label(parent: LinearLayout, text: String, size: Float = 16f, secondary: Boolean = false): TextView =
        text(parent.context, text, size, secondary).also {
            parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(parent.context, if (size >= 24f) 12 else 6)
            })
        }

    /**
     * Header above a group; a blank trailing text adds nothing on the right.
     */
    fun section(parent: LinearLayout, title: String, trailing: String = ""): View {
        val context = parent.context
        val row = LinearLayout(context).apply {
            gravity = Gravity.BOTTOM
            setPadding(dp(context, 4), dp(context, 22), dp(context, 4), dp(context, 8))
            addView(text(context, title, 13f, true).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                isAccessibilityHeading = true
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (trailing.isNotBlank()) addView(text(context, trailing, 12f, true))
        }
        parent.addView(row, LinearLayout.LayoutParams(-1, -2))
        return row
    }

    fun space(parent: LinearLayout, dp: Int) {
        parent.addView(View(parent.context), LinearLayout.LayoutParams(1, dp(parent.context, dp)))
    }

    fun badge(parent: LinearLayout, text: String): TextView {
        val context = parent.context
        val palette = colors(context)
        return text(context, text, 12f).apply {
            setTextColor(palette.accent)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = surface(context, palette.highlight, 12)
            setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4))
            parent.addView(this, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(context, 8) })
        }
    }

    /**
     * An AppIcon in an ImageView; size is the icon's side in dp.
     */
    fun icon(context: Context, name: String, size: Int, color: Int = colors(context).accent): ImageView =
        ImageView(context).apply {
            setImageDrawable(AppIcon(context, name, color, size))
            scaleType = ImageView.ScaleType.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    fun button(parent: LinearLayout, text: String, primary: Boolean = false, onClick: () -> Unit): Button =
        Button(parent.context).apply {
            this.text = text
            UiStyle.button(this, primary)
            UiStyle.onClick(this) { onClick() }
            parent.addView(this)
        }

    /**
     * Restyles an existing button. quiet is a text-only button for headers and tabs; small is a
     * left-aligned link; icon leaves a square button for UiStyle.iconButton.
     */
    fun styleButton(
        button: Button,
        primary: Boolean = false,
        quiet: Boolean = false,
        secondary: Boolean = false,
        destructive: Boolean = false,
        compact: Boolean = false,
        small: Boolean = false,
        icon: Boolean = false,
    ) {
        val context = button.context
        val palette = colors(context)
        val params = button.layoutParams
        UiStyle.button(button, primary)
        when {
            quiet || small -> {
                button.background = UiStyle.ripple(context, Color.TRANSPARENT, 12)
                button.setTextColor(if (small) palette.accent else palette.ink)
                button.setPadding(dp(context, if (small) 4 else 12), dp(context, 6), dp(context, if (small) 4 else 12), dp(context, 6))
                if (small) button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            secondary -> button.background = UiStyle.ripple(context, palette.utility, 14)
            destructive -> {
                button.background = UiStyle.ripple(context, palette.surface, 14, true)
                button.setTextColor(palette.danger)
            }
            icon -> {
                button.minWidth = dp(context, 46)
                button.minimumWidth = dp(context, 46)
                button.setPadding(0, 0, 0, 0)
            }
        }
        if (compact) {
            button.minHeight = dp(context, 38)
            button.minimumHeight = dp(context, 38)
            button.textSize = 13.5f
            button.setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5))
        }
        // Keeps the caller's own params (for example a weight inside a row); UiStyle.button replaced
        // them with full-width ones.
        if (params != null) button.layoutParams = params
        if (quiet || small || icon) button.layoutParams = LinearLayout.LayoutParams(-2, -2)
    }

    fun secondaryPair(parent: LinearLayout, firstText: String, first: () -> Unit, secondText: String, second: () -> Unit) {
        val context = parent.context
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(firstText to first, secondText to second).forEachIndexed { index, (label, action) ->
            val button = Button(context).apply {
                text = label
                styleButton(this, secondary = true)
                UiStyle.onClick(this) { action() }
            }
            row.addView(button, LinearLayout.LayoutParams(0, -2, 1f).apply {
                if (index == 0) marginEnd = dp(context, 5) else marginStart = dp(context, 5)
            })
        }
        parent.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })
    }

    /**
     * Rounded card, added to the parent. Highlighted cards use the highlight colour for hero and
     * notice content; focusable cards are read as one unit by accessibility services.
     */
    fun card(parent: LinearLayout, padding: Int = 18, highlighted: Boolean = false, focusable: Boolean = false): LinearLayout {
        val context = parent.context
        val palette = colors(context)
        return column(context, padding).apply {
            background = surface(context, if (highlighted) palette.highlight else palette.surface, 20)
            if (focusable) {
                isFocusable = true
                isScreenReaderFocusable = true
            }
            parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8); bottomMargin = dp(context, 4) })
        }
    }

    /**
     * Rounded container for rows; rows added later get a hairline above them (see row).
     */
    fun group(parent: LinearLayout): LinearLayout =
        column(parent.context).apply {
            background = surface(context, colors(context).surface, 17)
            clipToOutline = true
            parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 4) })
        }

    /**
     * Tappable list row: optional icon, title with subtitle, optional trailing status, chevron.
     * page and plugin name the icon too, value the status. Following rows in a group draw a
     * hairline on their top edge instead of adding a divider view.
     */
    fun row(
        parent: LinearLayout,
        title: String,
        subtitle: String = "",
        icon: String? = null,
        status: String = "",
        value: String = "",
        page: String? = null,
        plugin: String? = null,
        onClick: () -> Unit,
    ): View {
        val context = parent.context
        val palette = colors(context)
        val iconName = icon ?: page ?: plugin
        val trailing = status.ifEmpty { value }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 60)
            setPadding(dp(context, 14), dp(context, 10), dp(context, 12), dp(context, 10))
            isFocusable = true
            contentDescription = listOf(title, subtitle, trailing).filter { it.isNotBlank() }.joinToString("，")
            val fill = if (parent.background == null) palette.surface else Color.TRANSPARENT
            val ripple = UiStyle.ripple(context, fill, if (parent.background == null) 17 else 0)
            background = if (parent.background != null && parent.childCount > 0) {
                android.graphics.drawable.LayerDrawable(arrayOf(ripple, GradientDrawable().apply { setColor(palette.line) })).apply {
                    setLayerHeight(1, 1)
                    setLayerGravity(1, Gravity.TOP)
                    setLayerInset(1, dp(context, 14), 0, dp(context, 14), 0)
                }
            } else ripple
            if (iconName != null) {
                addView(icon(context, iconName, 20), LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)).apply { marginEnd = dp(context, 12) })
                getChildAt(0).background = surface(context, palette.highlight, 12)
            }
            addView(column(context).apply {
                addView(text(context, title, 15.5f).apply {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                })
                if (subtitle.isNotBlank()) addView(text(context, subtitle, 13f, true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (trailing.isNotBlank()) addView(text(context, trailing, 12.5f, true).apply {
                setPadding(dp(context, 8), 0, dp(context, 4), 0)
            })
            addView(icon(context, "chevron", 16, palette.muted), LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)))
            UiStyle.onClick(this) { onClick() }
        }
        parent.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            if (parent.background == null) topMargin = dp(context, 8)
        })
        return row
    }

    fun toggle(parent: LinearLayout, title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        val context = parent.context
        val switch = Switch(context).apply {
            isChecked = checked
            contentDescription = title
            setOnCheckedChangeListener { view, value ->
                UiStyle.tapFeedback(view)
                onChange(value)
            }
        }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 60)
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
            background = surface(context, colors(context).surface, 17)
            addView(column(context).apply {
                addView(text(context, title, 15.5f))
                if (subtitle.isNotBlank()) addView(text(context, subtitle, 13f, true))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(switch)
            setOnClickListener { switch.toggle() }
        }
        parent.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })
    }

    /**
     * Options are id to label; tapping the selected option does nothing.
     */
    fun segmented(parent: LinearLayout, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
        val context = parent.context
        val palette = colors(context)
        val bar = LinearLayout(context).apply {
            setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4))
            background = surface(context, palette.utility, 16)
        }
        options.forEach { (id, label) ->
            bar.addView(Button(context).apply {
                text = label
                UiStyle.button(this)
                isSelected = id == selected
                background = UiStyle.ripple(context, if (isSelected) palette.surface else Color.TRANSPARENT, 12)
                setTextColor(if (isSelected) palette.ink else palette.muted)
                minHeight = dp(context, 40)
                minimumHeight = minHeight
                contentDescription = label + if (isSelected) "，已选择" else ""
                UiStyle.onClick(this) { if (!isSelected) onSelect(id) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        parent.addView(bar, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })
    }

    fun choice(parent: LinearLayout, spinner: Spinner) {
        val context = parent.context
        spinner.background = surface(context, colors(context).surface, 14)
        spinner.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6))
        spinner.minimumHeight = dp(context, 48)
        parent.addView(spinner, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })
    }

    /**
     * Step indicator; current is 0-based. The returned function moves the indicator to another
     * step.
     */
    fun steps(parent: LinearLayout, labels: List<String>, current: Int): (Int) -> Unit {
        val context = parent.context
        val palette = colors(context)
        val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val marks = labels.map { label ->
            text(context, label, 12.5f, true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(context, 8), 0, dp(context, 4))
            }.also { bar.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        }
        val update: (Int) -> Unit = { step ->
            marks.forEachIndexed { index, mark ->
                mark.setTextColor(if (index <= step) palette.accent else palette.muted)
                mark.typeface = Typeface.create("sans-serif-medium", if (index == step) Typeface.BOLD else Typeface.NORMAL)
                mark.background = surface(context, if (index == step) palette.highlight else Color.TRANSPARENT, 10)
                mark.contentDescription = "第 ${index + 1} 步，共 ${labels.size} 步：${labels[index]}" + if (index == step) "，当前" else ""
            }
        }
        update(current)
        parent.addView(bar, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 6) })
        return update
    }

    /**
     * Horizontal bar: back button when onBack is set, then the title with weight 1. Callers may add
     * trailing views.
     */
    fun header(context: Context, title: String, onBack: (() -> Unit)? = null): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 56)
            setPadding(dp(context, if (onBack == null) 20 else 6), dp(context, 4), dp(context, 10), dp(context, 4))
            if (onBack != null) {
                addView(Button(context).apply {
                    UiStyle.iconButton(this, "back")
                    contentDescription = "返回"
                    UiStyle.onClick(this) { onBack() }
                }, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
            }
            addView(text(context, title, 19f).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                isAccessibilityHeading = true
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(context, if (onBack == null) 0 else 4), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }

    fun footer(context: Context): LinearLayout =
        column(context).apply {
            setPadding(dp(context, 20), dp(context, 6), dp(context, 20), dp(context, 14))
            setBackgroundColor(colors(context).background)
            elevation = dp(context, 8).toFloat()
        }

    /**
     * Bottom tab bar of the home screen.
     */
    fun navigation(activity: Activity, page: String, onSelect: (String) -> Unit): View {
        val palette = colors(activity)
        return LinearLayout(activity).apply {
            setBackgroundColor(palette.surface)
            elevation = dp(activity, 8).toFloat()
            setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4))
            listOf("home" to "首页", "features" to "功能", "settings" to "设置").forEach { (id, label) ->
                val selected = id == page
                val color = if (selected) palette.accent else palette.muted
                addView(column(activity).apply {
                    gravity = Gravity.CENTER
                    minimumHeight = dp(activity, 56)
                    isFocusable = true
                    isSelected = selected
                    contentDescription = label + if (selected) "，当前页面" else ""
                    background = UiStyle.ripple(activity, Color.TRANSPARENT, 14)
                    addView(icon(activity, id, 22, color), LinearLayout.LayoutParams(dp(activity, 26), dp(activity, 26)))
                    addView(text(activity, label, 12f).apply { setTextColor(color); gravity = Gravity.CENTER })
                    UiStyle.onClick(this) { if (!selected) onSelect(id) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }
    }

    /**
     * Colours the window's bars for the palette and returns the page's root column, padded by the
     * system-window insets so the header and body stay clear of the bars. The insets are passed
     * on, not consumed.
     */
    fun root(activity: Activity): LinearLayout {
        val palette = colors(activity)
        activity.window.statusBarColor = palette.background
        activity.window.navigationBarColor = palette.background
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Dark system-bar icons are requested only when the palette equals light; every other
        // palette clears the flags.
        activity.window.decorView.systemUiVisibility =
            if (palette == light) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        val root = column(activity)
        root.setBackgroundColor(palette.background)
        root.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom,
            )
            insets
        }
        return root
    }

    /**
     * Builds and installs the page: a vertical root column (the content view) with the header, a
     * weighted ScrollView whose only child is the returned body, and the bottom bar. action is a
     * text action at the end of the header; heading replaces the default header.
     */
    fun screen(
        activity: Activity,
        title: String,
        onBack: (() -> Unit)? = null,
        footer: View? = null,
        action: Pair<String, () -> Unit>? = null,
        heading: View? = null,
    ): LinearLayout {
        activity.title = title
        val root = root(activity)
        root.addView(heading ?: header(activity, title, onBack).apply {
            if (action != null) addView(Button(activity).apply {
                text = action.first
                styleButton(this, quiet = true)
                UiStyle.onClick(this) { action.second() }
            })
        }, LinearLayout.LayoutParams(-1, -2))
        val body = column(activity).apply { setPadding(dp(activity, 20), dp(activity, 4), dp(activity, 20), dp(activity, 28)) }
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(body, ViewGroup.LayoutParams(-1, -2))
        }
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        if (footer != null) {
            (footer.parent as? ViewGroup)?.removeView(footer)
            root.addView(footer, LinearLayout.LayoutParams(-1, -2))
        }
        activity.setContentView(root)
        return body
    }

    /**
     * A screen whose back button carries a text label, such as the list the detail came from.
     */
    fun page(activity: Activity, title: String, backLabel: String, onBack: () -> Unit, footer: View?): LinearLayout {
        val heading = header(activity, title).apply {
            addView(Button(activity).apply {
                text = "‹ $backLabel"
                styleButton(this, quiet = true)
                contentDescription = "返回$backLabel"
                UiStyle.onClick(this) { onBack() }
            }, 0)
            setPadding(dp(activity, 6), paddingTop, paddingRight, paddingBottom)
        }
        return screen(activity, title, onBack, footer, heading = heading)
    }
}
