package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.min

/**
 * Draws one moment of a lesson's storyboard: a miniature editor, the keyboard or the panel the
 * step shows, the finger on its target and the step's caption. Layout is in a 320×250 design
 * space, scaled uniformly and centred. Within a step the scene changes from before to after
 * halfway, while the finger moves by dx/dy.
 */
internal class DemoSceneRenderer(private val context: Context, private val story: DemoStoryboard) {
    private val colors = AppUi.colors(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val small = Typeface.create("sans-serif", Typeface.NORMAL)
    private val rect = RectF()
    private val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    private val emojiFace by lazy { EmojiCatalog.load(context).typeface }

    fun draw(canvas: Canvas, width: Int, height: Int, phase: Float, still: Boolean) {
        if (width <= 0 || height <= 0) return
        val frame = story.frame(if (still) 1f else phase)
        val step = frame.step
        val progress = if (still) 1f else frame.progress
        val scene = if (step.typed.isNotEmpty()) typing(step, progress) else if (progress < 0.5f) step.before else step.after
        val scale = min(width / 320f, height / 250f)
        val save = canvas.save()
        canvas.translate((width - 320f * scale) / 2f, (height - 250f * scale) / 2f)
        canvas.scale(scale, scale)
        editor(canvas, scene)
        val keys = when (scene.panel) {
            "keyboard", "numbers" -> keyboard(canvas, scene)
            else -> panel(canvas, scene)
        }
        if (!still && step.typed.isNotEmpty() && progress < 0.9f) {
            val typed = step.typed[(step.typed.length * progress / 0.9f).toInt().coerceAtMost(step.typed.lastIndex)]
            finger(canvas, step.copy(target = "key:$typed", dx = 0f, dy = 0f, tier = -1), keys, scene, (progress / 0.9f * step.typed.length) % 1f)
        } else if (!still) finger(canvas, step, keys, scene, progress)
        text(canvas, step.label, 160f, 242f, 11.5f, muted = true, center = true)
        canvas.restoreToCount(save)
    }

    /** A typing step shows its keys arriving one by one; candidates appear with the last key. */
    private fun typing(step: DemoStep, progress: Float): DemoScene {
        val count = (step.typed.length * progress / 0.9f).toInt().coerceAtMost(step.typed.length)
        val missing = step.typed.length - count
        val after = step.after
        return when {
            count == step.typed.length -> after
            after.composition.endsWith(step.typed) ->
                after.copy(composition = after.composition.dropLast(missing), candidates = step.before.candidates)
            after.editor.endsWith(step.typed) -> after.copy(editor = after.editor.dropLast(missing))
            else -> step.before
        }
    }

    private fun box(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int, radius: Float = 7f) {
        paint.style = Paint.Style.FILL
        paint.color = color
        rect.set(l, t, r, b)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, muted: Boolean = false,
                     center: Boolean = false, color: Int? = null): Float {
        paint.style = Paint.Style.FILL
        paint.color = color ?: if (muted) colors.muted else colors.ink
        paint.textSize = size
        paint.typeface = if (value.any { Character.isSurrogate(it) }) emojiFace else if (muted) small else font
        paint.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(value, x, y, paint)
        return paint.measureText(value)
    }

    /** Editor line with selection, cursor, composition and a status note. */
    private fun editor(canvas: Canvas, scene: DemoScene) {
        box(canvas, 10f, 8f, 310f, 58f, colors.surface, 10f)
        val value = scene.editor.replace('\n', ' ')
        paint.textSize = 14f
        paint.typeface = font
        var x = 20f
        val selection = scene.selection
        if (selection != null && !selection.isEmpty()) {
            val start = paint.measureText(value, 0, selection.first.coerceIn(0, value.length))
            val end = paint.measureText(value, 0, (selection.last + 1).coerceIn(0, value.length))
            box(canvas, x + start - 1f, 24f, x + end + 1f, 44f, colors.highlight, 3f)
        }
        x += text(canvas, value, x, 39f, 14f)
        val cursor = if (scene.cursor >= 0) 20f + paint.apply { textSize = 14f; typeface = font }
            .measureText(value, 0, scene.cursor.coerceIn(0, value.length)) else x
        if (scene.composition.isNotEmpty()) {
            val w = text(canvas, scene.composition, x + 2f, 39f, 14f, color = colors.accent)
            paint.color = colors.accent
            paint.strokeWidth = 1f
            canvas.drawLine(x + 2f, 43f, x + 2f + w, 43f, paint)
        } else {
            paint.color = colors.accent
            paint.strokeWidth = 1.4f
            canvas.drawLine(cursor + 1f, 25f, cursor + 1f, 44f, paint)
        }
        if (scene.status.isNotEmpty()) {
            paint.textSize = 9.5f
            paint.typeface = small
            text(canvas, scene.status, 300f - paint.measureText(scene.status), 53f, 9.5f, muted = true)
        }
    }

    /**
     * Candidates and a three-row keyboard with a bottom row; returns the centre of each named
     * key so the finger can find its target.
     */
    private fun keyboard(canvas: Canvas, scene: DemoScene): Map<String, RectF> {
        val keys = mutableMapOf<String, RectF>()
        box(canvas, 6f, 64f, 314f, 228f, colors.utility, 10f)
        var x = 14f
        scene.candidates.take(5).forEach { candidate ->
            val w = text(canvas, candidate, x, 84f, 13f)
            keys["candidate:$candidate"] = RectF(x, 70f, x + w, 90f)
            x += w + 16f
        }
        val numbers = scene.panel == "numbers"
        val layout = if (numbers) listOf("123", "456", "7890") else rows
        layout.forEachIndexed { row, letters ->
            val w = 29f
            val left = 160f - letters.length * (w + 2f) / 2f
            letters.forEachIndexed { i, ch ->
                val l = left + i * (w + 2f)
                val t = 96f + row * 32f
                box(canvas, l, t, l + w, t + 28f, colors.surface, 5f)
                val label = if (scene.uppercase && !numbers) ch.uppercaseChar().toString() else ch.toString()
                text(canvas, label, l + w / 2f, t + 19f, 12.5f, center = true)
                keys["key:$ch"] = RectF(l, t, l + w, t + 28f)
            }
        }
        val bottom = listOf("mode" to if (scene.uppercase) "英" else "中", "symbols" to "符", "emoji" to "☺",
            "space" to "空格", "delete" to "⌫", "enter" to "↵")
        val widths = listOf(30f, 30f, 30f, 120f, 40f, 40f)
        var l = 12f
        bottom.forEachIndexed { i, (id, label) ->
            box(canvas, l, 192f, l + widths[i], 220f, colors.surface, 5f)
            text(canvas, label, l + widths[i] / 2f, 211f, 11.5f, muted = id != "space", center = true)
            keys["key:$id"] = RectF(l, 192f, l + widths[i], 220f)
            l += widths[i] + 6f
        }
        return keys
    }

    /** Panels other than the keyboard: a title, a list of rows (or an emoji grid) and a preview. */
    private fun panel(canvas: Canvas, scene: DemoScene): Map<String, RectF> {
        val keys = mutableMapOf<String, RectF>()
        box(canvas, 6f, 64f, 314f, 228f, colors.utility, 10f)
        text(canvas, scene.title.ifEmpty { scene.panel }, 16f, 84f, 12f, muted = true)
        keys["ai"] = RectF(270f, 70f, 300f, 90f)
        keys["library"] = RectF(240f, 70f, 270f, 90f)
        keys["menu"] = RectF(290f, 70f, 310f, 90f)
        keys["editor"] = RectF(20f, 20f, 120f, 46f)
        if (scene.panel == "emoji") {
            scene.choices.forEachIndexed { i, value ->
                val l = 16f + (i % 6) * 48f
                val t = 94f + (i / 6) * 44f
                text(canvas, value, l + 20f, t + 28f, 22f, center = true)
                keys["row:$i"] = RectF(l, t, l + 40f, t + 40f)
            }
            return keys
        }
        if (scene.preview.isNotEmpty()) {
            box(canvas, 14f, 92f, 306f, 150f, colors.surface, 8f)
            scene.preview.split('\n').forEachIndexed { i, line -> text(canvas, line, 24f, 114f + i * 18f, 12.5f) }
            box(canvas, 200f, 160f, 300f, 188f, colors.accent, 8f)
            text(canvas, "替换", 250f, 179f, 12.5f, center = true, color = colors.onAccent)
            keys["replace"] = RectF(200f, 160f, 300f, 188f)
            return keys
        }
        val choices = scene.choices.ifEmpty { if (scene.panel == "commands") listOf("润色", "译为英文", "温柔拒绝") else emptyList() }
        choices.take(4).forEachIndexed { i, value ->
            val t = 92f + i * 32f
            box(canvas, 14f, t, 306f, t + 28f, if (scene.panel == "candidates" && i == 0) colors.highlight else colors.surface, 6f)
            text(canvas, value, 24f, t + 19f, 12.5f)
            keys["row:$i"] = RectF(14f, t, 306f, t + 28f)
            keys["candidate:$value"] = RectF(14f, t, 306f, t + 28f)
        }
        keys["restore"] = RectF(200f, 20f, 300f, 46f)
        return keys
    }

    /** The finger: it presses its target, travels by dx/dy and lifts at the end of the step. */
    private fun finger(canvas: Canvas, step: DemoStep, keys: Map<String, RectF>, scene: DemoScene, progress: Float) {
        if (step.target.isEmpty()) return
        val target = keys[step.target] ?: keys[step.target.substringBefore(':') + ":" + step.target.substringAfter(':').take(1)]
            ?: return
        val press = demoRange(progress, 0.05f, 0.2f) * (1f - demoRange(progress, 0.85f, 1f))
        val travel = demoRange(progress, 0.2f, 0.8f)
        val x = target.centerX() + step.dx * travel
        val y = target.centerY() + step.dy * travel
        if (step.tier >= 0 && travel > 0f) {
            paint.style = Paint.Style.FILL
            paint.color = colors.accent
            paint.alpha = (press * 60).toInt()
            canvas.drawRoundRect(target.left, y - 6f, target.right, target.bottom, 6f, 6f, paint)
            paint.alpha = 255
            text(canvas, "${step.tier + 1} 档", x + 14f, y - 8f, 10f, muted = true)
        }
        paint.style = Paint.Style.FILL
        paint.color = colors.accent
        paint.alpha = (80 + 100 * press).toInt()
        canvas.drawCircle(x, y, 9f + 3f * (1f - press), paint)
        paint.alpha = 255
    }
}
