/*
 * One-shot layout listener: after the scroll view lays out, it scrolls to the reveal row's top, or
 * to y when no row is set.
 */
package st.clest.ime

import android.view.View
import android.widget.ScrollView

import kotlin.jvm.internal.Ref

private class ClipboardControllerBuildList22(private val scroll: ScrollView, private val controller: ClipboardController, private val revealRow: Ref.ObjectRef<View?>, private val y: Int) : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                scroll.removeOnLayoutChangeListener(this)
                // Skipped once the controller shows another scroll view.
                if (controller.listScroll === scroll) scroll.scrollTo(0, revealRow.element?.top ?: y)
            }
}
