package st.clest.ime

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.OverScroller
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

// Builds the accessibility description of the keyboard's virtual child nodes and handles
// the actions that assistive services perform on them.
class KeyboardView(
    context: Context,
    private val action: (String, String?, Int, Float, Float) -> Unit
) : View(context) {
    private var targets: List<Target> = emptyList()
    private var contentOffset = 0f
    private var stripOffset = 0f
    private var stripMax = 0f
    private val compositionLine = CompositionLine()
    private var phraseActions: Map<Int, QuickPhrase> = emptyMap()
    private val scrollViewport = RectF()
    private val scroller = OverScroller(context)
    private var learningHints: DoublePinyinHints? = null

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(id: Int): AccessibilityNodeInfo? {
            // Hiding descendants removes the host node and every virtual node, so services see no
            // keys while this is set.
            if (importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return null
            if (id == AccessibilityNodeProvider.HOST_VIEW_ID) {
                val node = AccessibilityNodeInfo.obtain(this@KeyboardView)
                onInitializeAccessibilityNodeInfo(node)
                // Keep this condition identical to the one in performAction; the scroll actions
                // offered here are only honoured there under the same test.
                if (expanded || segmentationMenu || characterPanel || panel.isEmpty() && hasComposition(snapshot)) {
                    node.contentDescription = when {
                        segmentationMenu -> "分词方案列表"
                        expanded -> "候选列表"
                        panel == "symbols" -> "符号列表"
                        panel == "emoji" -> "表情列表"
                        else -> "候选栏"
                    }
                    node.isScrollable = true
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                }
                // Only targets passing current() become children; the same check on lookup makes
                // ids of targets not current return null.
                targets.filter { current(it) }.forEach { node.addChild(this@KeyboardView, it.virtualId) }
                return node
            }
            val target = targets.firstOrNull { it.virtualId == id } ?: return null
            if (!current(target)) return null
            val node = AccessibilityNodeInfo.obtain()
            node.setSource(this@KeyboardView, id)
            node.setParent(this@KeyboardView)
            node.packageName = context.packageName
            // These three names are text-only nodes: they get no click action here, and
            // performAction refuses every action on them except accessibility focus.
            node.className = if (target.name in listOf("composition", "panel_title", "panel_empty")) {
                "android.widget.TextView"
            } else {
                "android.widget.Button"
            }
            node.contentDescription = when (target.name) {
                "return_keys", "collapse" -> "返回键盘"
                "expand" -> "展开候选"
                "composition" -> target.label.ifEmpty { "拼音编辑区" }
                "emoji_category", "symbol_category" -> "分类 ${target.label}"
                "hide" -> "收起键盘"
                "menu" -> "菜单"
                "emoji" -> "表情"
                "enter" -> if (snapshot.optString("raw").isNotEmpty()) {
                    "回车，拼音原样上屏"
                } else if (hasComposition(snapshot)) {
                    "确认已选文字"
                } else {
                    target.label
                }
                "learn" -> "双拼学习键，按住查看键位提示"
                "dismiss_paste" -> "关闭粘贴建议"
                else -> target.label
            }
            node.isVisibleToUser = true
            node.isEnabled = enabled(target)
            // Later assignments override this for the "learn" key and for input segments, so keep
            // those after it.
            node.isSelected = target.name in setOf("emoji_category", "symbol_category") &&
                target.data == activeCategory
            node.isHeading = target.name == "panel_title"
            node.isClickable = target.name !in listOf("composition", "panel_title", "panel_empty")
            node.isFocusable = true
            if (target.name == "learn") {
                node.isSelected = learningHintVisible
            }
            if (learningHintVisible && target.name == "letter") {
                node.hintText = learningHints?.keys?.get(target.label)?.description
            }
            // Parent bounds are the touch bounds rounded outward; screen bounds scale them by
            // scaleX/scaleY, round out again, then shift by the view's screen position. Example:
            // left 10, right 50, scaleX 2, screen x 300 gives 320..400.
            val local = Rect()
            touchBounds(target).roundOut(local)
            node.setBoundsInParent(local)
            val origin = IntArray(2)
            getLocationOnScreen(origin)
            val screen = RectF(local).also { rect ->
                rect.left *= scaleX; rect.right *= scaleX
                rect.top *= scaleY; rect.bottom *= scaleY
            }
            screen.roundOut(local)
            local.offset(origin[0], origin[1])
            node.setBoundsInScreen(local)
            if (target.name !in listOf("composition", "panel_title", "panel_empty")) node.addAction(
                when {
                    target.name == "candidate" && target.hint == "保留后续拼音" ->
                        AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_CLICK, "确认文字，保留后续拼音"
                        )
                    target.name == "symbols" -> AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK, "打开符号面板"
                    )
                    else -> AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK
                }
            )
            node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
            if (target.name == "input_segment") {
                val selected = snapshot.optJSONObject("selection")
                val segment = JSONObject(target.data ?: "")
                // Missing start or end fields read as 0 on both sides, so they compare equal.
                val chosen = selected != null &&
                    selected.optInt("start") == segment.optInt("start") &&
                    selected.optInt("end") == segment.optInt("end")
                node.isSelected = chosen
                node.hintText = "左右拖动选择连续拼音，点击选择单段；可调整分词、重新输入或上拉修改声调"
                // Extending a selection needs an existing one; performAction returns false for
                // these ids without it.
                if (selected != null) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.state_last, "向前扩选一段"
                    ))
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.state_pressed, "向后扩选一段"
                    ))
                }
                // Tone actions of a segment use ids from 16842912; tone 0 clears the tone.
                for (tone in 0..InputTones.max) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        16842912 + tone,
                        if (tone == 0) "清除此处声调" else "此处 $tone 声"
                    ))
                }
            }
            if (target.name == "letter") {
                // Tone (or upper case) actions of a letter use ids from 16842753.
                for (tone in 1..(if (english) 1 else InputTones.max)) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        16842752 + tone,
                        if (english) "大写" else "$tone 声"
                    ))
                }
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.exported, "符号 ${target.hint}"
                ))
            }
            if (isAi(target.name)) {
                val scope = aiScopeLabel(displayedAiScope)
                node.hintText = if (target.name == "ai_recent") {
                    "使用${target.label}处理$scope，上拉全文，左拉选择区域，生成后预览"
                } else {
                    "点击处理$scope，上拉全文，左拉选择区域"
                }
                // stateDescription exists only from API 30 (R).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    node.stateDescription = aiEntry.reason.ifEmpty { "处理$scope" }
                }
                // Full-text and region actions are listed only when editing is allowed;
                // performAction then rejects every non-click action on AI targets.
                if (aiEntry.canEdit) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.panelColorForeground, "AI 处理全文"
                    ))
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.panelColorBackground, "AI 选择区域"
                    ))
                }
            }
            if (target.name == "paste_suggestion" && FeaturePlugins.active(context, "copied")) {
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.yesNoPreferenceStyle, "打开最近复制"
                ))
            }
            if (target.name == "phrases" && FeaturePlugins.active(context, "common")) {
                node.hintText = "点击打开短语库，下拉选择前五条常用内容，松手粘贴，回拖取消"
                // Phrase action ids come from the phraseActions keys, which performAction reads as
                // the ids from 33554432 up.
                phraseActions.forEach { (id, phrase) -> node.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(id, "粘贴常用，${phrase.label}")
                ) }
            }
            if (target.name == "mode") {
                node.hintText = if (keyLayout == KeyLayout.NUMBERS) {
                    "点击返回字母键盘，上滑依次选择中文、英文、数字"
                } else {
                    "点击切换中英文，上滑依次选择中文、英文、数字"
                }
                InputMode.entries.forEach { mode ->
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        mode.accessibilityId, "切换${mode.label}"
                    ))
                }
            }
            if (target.name == "delete") {
                node.hintText = "点击退格，下拉撤销，上拉依次删除段落、删除全文，左拉选择删除，左边缘按住扩选，右边缘按住缩选，回起点松手取消"
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.starStyle, "删除段落"
                ))
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.tabWidgetStyle, "删除全文"
                ))
                if (undoAvailable) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        android.R.attr.scrollViewStyle, "撤销"
                    ))
                }
            }
            if (target.name == "symbols") {
                node.hintText = "点击打开符号面板，上拉选择固定符号"
                // performAction handles only ids 16842864..16842868, so only indices 0 to 4 are
                // acted on.
                quickSymbols.indices.forEach { index -> node.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        16842864 + index, "符号 ${quickSymbols[index]}"
                    )
                ) }
            }
            if (target.name == "emoji") {
                quickEmoji.indices.forEach { index -> node.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        16842832 + index, "表情 ${quickEmoji[index]}"
                    )
                ) }
            }
            if (target.name == "space") {
                node.hintText = "点击空格，左右滑动移动光标，边缘按住继续移动"
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.colorForeground, "光标左移"
                ))
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.colorBackground, "光标右移"
                ))
            }
            if (target.name == "candidate") {
                node.isLongClickable = true
                node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK)
                node.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    android.R.attr.description, "词语操作"
                ))
                node.hintText = "长按查看读音、复制或调整推荐"
            }
            return node
        }

        override fun performAction(id: Int, actionId: Int, args: Bundle?): Boolean {
            if (importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return false
            // Scrolling applies only in the states where the host node advertised it.
            if (id == AccessibilityNodeProvider.HOST_VIEW_ID &&
                (expanded || segmentationMenu || characterPanel || panel.isEmpty() && hasComposition(snapshot)) &&
                actionId in listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
            ) {
                // Stops any running fling before the offset is set directly.
                scroller.forceFinished(true)
                if (!expanded && panel.isEmpty()) {
                    // The collapsed strip pages horizontally by 80% of the viewport width, clamped
                    // to 0..stripMax. Example: width 1000 moves 800 per action.
                    stripOffset = (stripOffset + scrollViewport.width() * 0.8f *
                        (if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) 1 else -1)).coerceIn(0f, stripMax)
                    invalidate()
                    return true
                }
                // Other scrollable states page vertically by 80% of the viewport height.
                setContentOffset(contentOffset + scrollViewport.height() * 0.8f *
                    (if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) 1 else -1))
                return true
            }
            val target = targets.firstOrNull { it.virtualId == id } ?: return false
            if (!current(target)) return false
            // Focus is handled before the text-only and enabled checks, so every current target,
            // including disabled ones, can take it.
            if (actionId == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                event.setSource(this@KeyboardView, id)
                parent?.requestSendAccessibilityEvent(this@KeyboardView, event)
                return true
            }
            if (target.name in listOf("composition", "panel_title", "panel_empty")) return false
            if (!enabled(target)) return false
            // Ids from 33554432 up are the quick phrase actions.
            if (actionId >= 33554432) {
                if (target.name == "phrases" && panel.isEmpty() && !expanded && !hasComposition(snapshot) &&
                    FeaturePlugins.active(context, "common")
                ) {
                    val phrase = phraseActions[actionId] ?: return false
                    cancelGesture()
                    // The begin event is sent before the commit for the chosen phrase id.
                    action("phrase_begin", null, 0, 0f, 0f)
                    action("phrase_commit", phrase.id, 0, 0f, 0f)
                    return true
                }
                return false
            }
            // An AI target without edit rights accepts only a plain click.
            if (isAi(target.name) && !aiEntry.canEdit && actionId != AccessibilityNodeInfo.ACTION_CLICK) return false
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            when {
                actionId == AccessibilityNodeInfo.ACTION_CLICK -> tap(target)
                // For example, if InputTones.max is 4, ids 16842753..16842756 map to tones 1..4.
                actionId in 16842753..(InputTones.max + 16842752) -> {
                    // In English only the id android.R.attr.label is accepted; it sends the
                    // upper-cased label with tone 0.
                    if (target.name != "letter" || english && actionId != android.R.attr.label) return false
                    action(
                        "letter", if (english) target.label.uppercase() else target.label,
                        if (!english) actionId - 16842752 else 0, 0f, 0f
                    )
                }
                actionId == android.R.attr.exported -> action("alternate", target.hint, 0, 0f, 0f)
                actionId == AccessibilityNodeInfo.ACTION_LONG_CLICK || actionId == android.R.attr.description -> {
                    if (target.name != "candidate") return false
                    cancelGesture()
                    action("card", target.data, 0, 0f, 0f)
                }
                actionId == android.R.attr.state_last || actionId == android.R.attr.state_pressed -> {
                    if (target.name != "input_segment") return false
                    val selected = snapshot.optJSONObject("selection") ?: return false
                    val start = selected.getInt("start")
                    val end = selected.getInt("end")
                    // state_last extends backward to the nearest unselected unit ending at or
                    // before the start; state_pressed extends forward to the first one starting at
                    // or after the end. Example: selection 3..5 and a unit 1..3 give 1..5.
                    val unit = if (actionId == android.R.attr.state_last) {
                        compositionLine.units.lastOrNull { it.selectedIndex < 0 && it.end <= start }
                    } else {
                        compositionLine.units.firstOrNull { it.selectedIndex < 0 && it.start >= end }
                    } ?: return false
                    action("input_segment", inputBinding(min(start, unit.start), max(end, unit.end)).toString(), 0, 0f, 0f)
                }
                // This range starts at 16842912 so that tone 0, the clear action, is included.
                actionId in 16842912..(InputTones.max + 16842912) -> {
                    if (target.name != "input_segment") return false
                    action("input_tone", target.data, actionId - 16842912, 0f, 0f)
                }
                actionId == android.R.attr.yesNoPreferenceStyle -> {
                    if (target.name == "paste_suggestion" && FeaturePlugins.active(context, "copied")) {
                        action("clipboard", null, 0, 0f, 0f)
                        return true
                    }
                    return false
                }
                // Three ids, one per InputMode; each mode's accessibilityId must fall in this
                // range.
                actionId in 16842816 until 16842819 -> {
                    if (target.name != "mode") return false
                    action(InputMode.entries.first { it.accessibilityId == actionId }.action, null, 0, 0f, 0f)
                }
                actionId in 16842864 until 16842869 -> {
                    if (target.name != "symbols") return false
                    action("symbol_commit", quickSymbols[actionId - 16842864], 0, 0f, 0f)
                }
                actionId in 16842832 until 16842837 -> {
                    if (target.name != "emoji") return false
                    action("emoji_commit", quickEmoji[actionId - 16842832], 0, 0f, 0f)
                }
                actionId == android.R.attr.panelColorForeground -> {
                    if (!isAi(target.name)) return false
                    action("ai_full", target.data, 0, 0f, 0f)
                }
                actionId == android.R.attr.panelColorBackground -> {
                    if (!isAi(target.name)) return false
                    action("ai_selection", target.data, 0, 0f, 0f)
                }
                actionId == android.R.attr.colorForeground -> action("cursor_left", null, 0, 0f, 0f)
                actionId == android.R.attr.colorBackground -> action("cursor_right", null, 0, 0f, 0f)
                actionId == android.R.attr.scrollViewStyle -> {
                    if (target.name != "delete" || !undoAvailable) return false
                    action("undo", null, 0, 0f, 0f)
                }
                else -> {
                    if (actionId != android.R.attr.starStyle && actionId != android.R.attr.tabWidgetStyle) return false
                    if (target.name != "delete") return false
                    // The int argument is the action id minus 16842881, which tells paragraph
                    // deletion from full-text deletion.
                    action("delete_action", null, actionId - 16842881, 0f, 0f)
                }
            }
            return true
        }
    }
}
