/*
 * Gives one card in a list of shortcut bindings two screen-reader actions, move up and move down,
 * and hands a chosen move to the activity's move method with the card's index and its target
 * neighbour.
 */
package st.clest.ime

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

// Custom accessibility action ids for moving a card up or down.
private const val ACTION_MOVE_UP = 16932865
private const val ACTION_MOVE_DOWN = 16932866

internal class ActionCardAccessibilityDelegate(
    private val index: Int,
    private val items: List<ShortcutAction.Binding>,
    private val activity: ShortcutsActivity
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The first card gets no move-up action and the last card gets no move-down action, so a
        // list of one item offers neither.
        if (index > 0) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(ACTION_MOVE_UP, "上移"))
        }
        if (index < items.lastIndex) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(ACTION_MOVE_DOWN, "下移"))
        }
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        // Any other action id goes to the default delegate handling.
        if (action !in setOf(ACTION_MOVE_UP, ACTION_MOVE_DOWN)) {
            return super.performAccessibilityAction(host, action, args)
        }
        // If the host is not attached to a window, the action is reported as unhandled and nothing
        // moves.
        if (!host.isAttachedToWindow) return false
        // Moving up targets index - 1 and moving down targets index + 1, so card 2 goes to 1 or 3;
        // the result of move is returned as whether the action was handled.
        return activity.move(index, index + if (action == ACTION_MOVE_UP) -1 else 1, items)
    }
}
