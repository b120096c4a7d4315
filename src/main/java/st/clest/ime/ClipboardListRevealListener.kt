package st.clest.ime

import android.view.View
import android.widget.ScrollView

class ClipboardListRevealListener internal constructor(private val scroll: ScrollView, private val controller: ClipboardController, private val revealRow: View?, private val y: Int) : View.OnLayoutChangeListener {
    /**
     * Fires once. It scrolls only if this is still the controller's list, to the row's top, or to
     * y when there is no row.
     */
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) { scroll.removeOnLayoutChangeListener(this); if (controller.listScroll === scroll) scroll.scrollTo(0, revealRow?.top ?: y) }
}
