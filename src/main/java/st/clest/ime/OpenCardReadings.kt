/*
 * Adds reading buttons to a card for a candidate with several readings, after the same revision,
 * session and anchor checks used for other cards. If the anchor has moved, the composition is
 * invalidated and nothing is drawn. A click runs only while the button is attached and the card is
 * current, and it applies readingEditAction for that candidate and reading inside uiEdit.
 */
package st.clest.ime

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal suspend fun openCardReadings(service: ClestImeService, boundSession: Long, boundHost: EditorAnchor, readingActions: LinearLayout, revision: Long, palette: UiStyle.Palette, medium: Typeface, candidateId: String, payload: JSONObject) {
    // Stale cards are dropped: nothing is added unless isOpenCardCurrent holds for this session and
    // revision.
    if (!isOpenCardCurrent(boundSession, service, revision)) return
    // optLong yields 0 for a missing session, so the payload and the snapshot must agree on that
    // value too.
    if (payload.optLong("session") != service.snapshot.optLong("session")) return
    val currentHost = service.readAnchor(boundSession)
    if (currentHost != boundHost) { service.invalidateComposition(); return }
    val readings = payload.getJSONArray("readings")
    // With zero or one reading there is nothing to choose, so not even the heading is added.
    if (readings.length() < 2) return
    readingActions.addView(TextView(service).apply {
        text = "选择读音并选字"
        textSize = 12.5f
        setTextColor(palette.muted)
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // One row of up to three reading buttons per chunk
    (0 until readings.length())
        .map { readings.getString(it) }
        .chunked(3)
        .forEach { chunk ->
            readingActions.addView(LinearLayout(service).apply {
                // Each button has zero width and weight 1, so the buttons in a row share its width
                // equally. For example, five readings give rows of 3 and 2, and each of the last
                // two buttons takes half its row.
                chunk.forEachIndexed { index, reading ->
                    addView(Button(service).apply {
                        text = reading
                        contentDescription = "以 $reading 选字"
                        isAllCaps = false
                        textSize = 14f
                        typeface = medium
                        setTextColor(palette.accent)
                        background = UiStyle.ripple(context, palette.highlight, 12)
                        elevation = 0f
                        stateListAnimator = null
                        // Both the TextView and View minimums are set to 44dp, matching the fixed
                        // row height in the layout params.
                        minHeight = UiStyle.dp(context, 44)
                        minimumHeight = UiStyle.dp(context, 44)
                        UiStyle.pressFeedback(this)
                        UiStyle.onClick(this, { isAttachedToWindow && isOpenCardCurrent(boundSession, service, revision) }) {
                            readingChoiceEdit(service, boundSession, boundHost, candidateId, reading, revision)
                        }
                    }, LinearLayout.LayoutParams(0, UiStyle.dp(context, 44), 1f).apply {
                        // Only buttons after the first get an 8dp gap before them.
                        if (index > 0) marginStart = UiStyle.dp(context, 8)
                    })
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = UiStyle.dp(service, 6)
            })
        }
}

/**
 * readingEditAction returns a function, and that function is invoked at once inside uiEdit.
 */
private fun readingChoiceEdit(
    service: ClestImeService,
    boundSession: Long,
    anchor: EditorAnchor,
    candidateId: String,
    reading: String,
    revision: Long,
) = service.uiEdit { readingEditAction(service, boundSession, anchor, candidateId, reading, revision)() }
