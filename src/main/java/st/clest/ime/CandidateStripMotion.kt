/*
 * Animates the highlight frame behind the active candidate while the candidate text comes from a
 * cached bitmap. Each draw rebuilds the bitmap only when words, palette or overflow change,
 * alternating between two bitmaps, then moves the highlight toward the bounds of the first word
 * flagged first, with a smoothstep ease over 160 ms. A pending draw keeps the old bitmap and
 * freezes the motion, and the next normal draw resumes with the time that was left. finish snaps
 * to the target, and clear drops all state.
 */
package st.clest.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.ceil

/**
 * Moves the active-candidate frame inside the visible strip. Candidate glyphs never
 * participate in the animation; they are rendered into a double-buffered bitmap so
 * changing only the marker does not repaint the whole strip.
 */
internal class CandidateStripMotion(
    private val view: View,
    private val enabled: () -> Boolean = { view.isAttachedToWindow && view.isShown && UiStyle.motionEnabled() },
    private val now: () -> Long = SystemClock::uptimeMillis,
) {
    // Only the first word with first set drives the highlight; if none has it, the highlight is
    // removed.
    data class Word(val text: String, val bounds: RectF, val first: Boolean)
    private data class Appearance(val words: List<Word>, val palette: UiStyle.Palette, val overflow: Boolean)

    private var frame: Bitmap? = null
    private var spare: Bitmap? = null
    private var appearance: Appearance? = null
    private var palette: UiStyle.Palette? = null
    private var started: Long? = null
    // Milliseconds left in the current motion, kept up to date by advance so a pending pause can
    // resume from it.
    private var remaining = 0f
    private var duration = 160f
    private var selection: RectF? = null
    private var fromSelection: RectF? = null
    private var displayedSelection: RectF? = null
    // Set by a pending draw so the next normal draw restarts the paused motion with remaining.
    private var waiting = false

    private fun advance() {
        val start = started ?: return
        val startBounds = fromSelection ?: return
        val endBounds = selection ?: return
        val elapsed = (now() - start).toFloat()
        val progress = (elapsed / duration).coerceIn(0f, 1f)
        remaining = (duration - elapsed).coerceAtLeast(0f)
        // Smoothstep: progress 0.25 gives 0.15625 and 0.5 gives 0.5, so the frame starts and ends
        // slowly.
        val eased = progress * progress * (3f - 2f * progress)
        displayedSelection = RectF(
            startBounds.left + (endBounds.left - startBounds.left) * eased,
            startBounds.top + (endBounds.top - startBounds.top) * eased,
            startBounds.right + (endBounds.right - startBounds.right) * eased,
            startBounds.bottom + (endBounds.bottom - startBounds.bottom) * eased,
        )
        // Requests another frame until progress reaches 1; each redraw calls advance again.
        if (progress == 1f) started = null else view.postInvalidateOnAnimation()
    }

    private fun retarget(next: RectF?, animate: Boolean, duration: Float = 160f) {
        selection = next
        // Starts from where the frame is drawn now, so a retarget in mid-flight continues instead
        // of jumping back.
        fromSelection = displayedSelection?.let(::RectF)
        this.duration = duration
        remaining = duration
        // Animates only from a visible prior rect that differs from the new one; otherwise the
        // frame jumps straight to next.
        started = if (duration > 0f && animate && enabled() && next != null
            && fromSelection != null && next != fromSelection
        ) now() else null
        if (started == null) displayedSelection = next?.let(::RectF)
    }

    /** `render` draws in viewport coordinates; its output is cached in a bitmap. */
    fun draw(
        canvas: Canvas,
        viewport: RectF,
        words: List<Word>,
        palette: UiStyle.Palette,
        pending: Boolean,
        animate: Boolean,
        overflow: Boolean = false,
        renderSelection: (Canvas, RectF) -> Unit,
        render: (Canvas) -> Unit,
    ) {
        val width = ceil(viewport.width()).toInt().coerceAtLeast(1)
        val height = ceil(viewport.height()).toInt().coerceAtLeast(1)
        // A size or palette change resets everything, since the cached bitmaps fit only the old
        // size, and the highlight then jumps without animating.
        if (frame?.let { it.width != width || it.height != height || this.palette != palette } == true) clear()
        this.palette = palette
        if (!pending) {
            val appearance = Appearance(words, palette, overflow)
            if (appearance != this.appearance) {
                val recycled = frame
                // Renders into the spare bitmap or a new one and keeps the shown one as the next
                // spare, so at most two bitmaps exist.
                val target = spare ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                frame = target
                spare = recycled
                target.eraseColor(Color.TRANSPARENT)
                render(Canvas(target).apply { translate(-viewport.left, -viewport.top) })
            }
            // Shifted into bitmap-local coordinates, matching the translation applied before the
            // highlight is drawn.
            val target = words.firstOrNull { it.first }?.bounds?.let {
                RectF(it).apply { offset(-viewport.left, -viewport.top) }
            }
            // The same target after a pending pause resumes with the leftover time instead of a
            // full 160 ms.
            if (target != selection) retarget(target, animate) else if (waiting) retarget(target, animate, remaining)
            this.appearance = appearance
            waiting = false
            // With motion off or not requested, snap to the target before advance runs.
            if (!enabled() || !animate) finish()
            advance()
        } else {
            // Freezes the highlight where it is; the previous bitmap stays on screen.
            started = null
            waiting = true
        }

        val saved = canvas.save()
        canvas.clipRect(viewport)
        canvas.translate(viewport.left, viewport.top)
        // The highlight is drawn before the glyph bitmap, so the text stays on top of it.
        displayedSelection?.let { renderSelection(canvas, it) }
        frame?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        canvas.restoreToCount(saved)
    }

    fun finish() {
        if (started == null) return
        started = null
        remaining = 0f
        displayedSelection = selection?.let(::RectF)
        view.invalidate()
    }

    fun clear() {
        frame = null
        spare = null
        appearance = null
        palette = null
        started = null
        remaining = 0f
        selection = null
        fromSelection = null
        displayedSelection = null
        waiting = false
    }
}
