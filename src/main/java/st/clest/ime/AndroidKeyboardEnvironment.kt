/*
 * Answers the keyboard's feature and update questions from plugin activation and the stored
 * settings. Every property is a getter that reads again on each access, so setting changes apply
 * without building a new environment.
 */
package st.clest.ime

import android.content.Context

private class AndroidKeyboardEnvironment(
    private val context: Context,
) : KeyboardEnvironment {
    /**
     * A scheme is returned only while the double_pinyin plugin is active, and otherwise null.
     */
    override val doublePinyinScheme get() = if (FeaturePlugins.active(context, "double_pinyin"))
        DoublePinyinSchemes.selected(context).scheme else null

    override val learningKey: Boolean get() = DoublePinyinSchemes.learningKey(context)

    override val libraryVisible: Boolean get() = FeaturePlugins.library(context)

    override val emojiEnabled: Boolean get() = FeaturePlugins.active(context, "emoji")

    /**
     * Maps each capability to its plugin id. Because the when is exhaustive, a new enum constant
     * will not compile until it is mapped.
     */
    override fun enabled(capability: KeyboardCapability): Boolean {
        val id = when (capability) {
            KeyboardCapability.COMMON -> "common"
            KeyboardCapability.COPIED -> "copied"
        }
        return FeaturePlugins.active(context, id)
    }

    override fun emoji(): EmojiPresentation = EmojiCatalog.current().presentation

    /**
     * The request's own result is ignored. Once it finishes, the caller gets the recent emoji
     * list.
     */
    override fun requestEmoji(done: (List<String>) -> Unit) {
        EmojiCatalog.request(context) { _ -> done(EmojiSettings.recent(context)) }
    }

    override fun briefReminder(): Boolean = AppUpdates.briefReminder(context)

    override fun wantsBrief(release: UpdateRelease): Boolean =
        AppUpdates.wantsBrief(context, release)

    override fun briefShown(release: UpdateRelease) =
        AppUpdates.markBriefShown(context, release)
}
