/*
 * Reports a candidate pick to the tutorial session, adding events for prefix picks, tone picks and
 * double-pinyin practice.
 */
package st.clest.ime

internal fun selectCandidate(full: Boolean, service: ClestImeService, teaching: String?, raw: String?, prefix: Boolean, toneAtPick: Boolean) {
    if (full && FeaturePlugins.active(service, "double_pinyin")) TutorialSession.doublePractice(teaching, raw!!)
    if (prefix) TutorialSession.emit(teaching, "candidate_prefix")
    TutorialSession.emit(teaching, "candidate")
    if (toneAtPick) TutorialSession.emit(teaching, "tone_candidate")
    // Emits double only when the raw input matches the active scheme's example for 你好.
    if (teaching != null && FeaturePlugins.active(service, "double_pinyin") && raw == DoublePinyinSchemes.examples(service).getString("你好")) TutorialSession.emit(teaching, "double")
}
