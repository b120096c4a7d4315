package st.clest.ime

import android.view.ViewTreeObserver

/**
 * Restores the scroll position only of the screen it was attached to, and
 * detaches itself before restoring. 只恢复自己创建时对应页面的滚动位置，并先解除自身再恢复。
 */
class ScrollRestoreListener(
        private val screen: StatisticsUi.Screen,
        private val activity: StatisticsActivity,
        private val target: Int,
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed first, so it runs at most once, even for a stale screen.
            screen.scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // If the activity has moved to a newer screen, restoringPosition is left for that
            // screen's own listener.
            if (activity.scroll != screen.scroll) return
            screen.scroll.scrollTo(0, target)
            activity.restoringPosition = false
        }
    }
