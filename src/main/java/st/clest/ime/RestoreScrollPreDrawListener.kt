/*
 * Restores a saved vertical scroll offset just before the next draw. It does so only if the
 * activity still shows the same scroll view and its scroll generation has not moved on.
 */
package st.clest.ime

import android.view.ViewTreeObserver
import android.widget.ScrollView

internal class RestoreScrollPreDrawListener(
    private val scroll: ScrollView,
    private val activity: ShortcutsActivity,
    private val generation: Int,
    private val position: Int
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // The listener removes itself first, so it runs only once, even when the restore is
        // skipped.
        scroll.viewTreeObserver.removeOnPreDrawListener(this)
        if (activity.paneScroll === scroll && generation == activity.scrollGeneration) {
            scroll.scrollTo(0, position)
            // restoringScroll is cleared only after a restore that happens; a stale listener
            // leaves the flag as it was.
            activity.restoringScroll = false
        }
        // Returning true lets the frame draw.
        return true
    }
}
