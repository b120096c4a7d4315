package st.clest.ime

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class KeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * copy() is shallow, so a copied Target shares the same mutable RectF, and changing one rect
     * changes both.
     */
    data class Target(
        val name: String,
        val label: String,
        val rect: RectF,
        val data: String? = null,
        val hint: String = "",
        val virtualId: Int = -1,
        val key: Boolean = false,
        val session: Long? = null,
        val revision: Long? = null
    )
    data class DeletePreview(
        val selectedText: String = "",
        val compositionStart: Int = -1,
        val compositionEnd: Int = -1,
        val available: Boolean = true,
        val masked: Boolean = false,
        val selectedRanges: Map<Int, IntRange> = emptyMap()
    )
    // One active pointer on a key, with the state it ends up in when released.
    private data class TypingTouch(
        val pointerId: Int,
        val target: Target,
        val english: Boolean,
        val x: Float,
        val y: Float,
        val rawX: Float,
        val rawY: Float,
        val gesture: KeyGesture,
        var released: Boolean = false,
        var accepted: Boolean = false,
        var tap: Boolean = false
    )
    private var english = false
    private var gesture: KeyGesture? = null
    private var preview: String? = null
    companion object
}
