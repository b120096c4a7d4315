/*
 * Turns one shortcut choice into a hint item with a title, an optional detail line and display
 * flags. The from factory first puts the binding in canonical form. Literal kinds (alternate,
 * symbol, emoji, phrase, first_phrase, text and uppercase) show their own text, either whole or
 * shortened. Other kinds take their title from catalog labels and their detail from the scope or
 * the parameter value. A nonempty unavailable reason replaces the computed detail in both paths.
 */
package st.clest.ime

import java.util.Locale

/** 动作提示模型；区分内容与说明 */
internal data class ShortcutHintItem(
    val title: String,
    val detail: String = "",
    val icon: String? = null,
    val compactContent: Boolean = false,
    val emoji: Boolean = false,
    val reservesDetail: Boolean = detail.isNotBlank(),
) {
    companion object {
        /**
         * hasComposition matters only for compactContent on phrase-backed literals.
         */
        fun from(choice: ShortcutAction.Choice, hasComposition: Boolean = false): ShortcutHintItem {
            val binding = KeyActionCatalog.canonical(choice.binding)
            val literal = when (binding.kind) {
                "alternate", "symbol", "emoji" -> choice.label
                "phrase", "first_phrase", "text" -> choice.phrase?.text
                "uppercase" -> binding.id.uppercase(Locale.ROOT)
                else -> null
            }
            if (literal != null) {
                // Text is shown unchanged only if its counted length is 1 to 4 and it has no
                // whitespace or control characters, so "a b" is never short.
                val shortLiteral = HintText.count(literal) in 1..4 &&
                    literal.none { it.isWhitespace() || Character.isISOControl(it) }
                val content = if (shortLiteral) {
                    literal
                } else {
                    // A long literal shows a nonblank phrase title, cut to 48, and otherwise the
                    // literal's visible form.
                    choice.phrase?.title?.takeIf(String::isNotBlank)?.let { HintText.prefix(it, 48) }
                        ?: HintText.prefix(HintText.visible(literal), 48)
                }
                val detail = choice.unavailable.ifEmpty {
                    // The literal moves to the detail line, cut to 64, only when the phrase title
                    // replaced it as the content.
                    if (!shortLiteral && choice.phrase?.title?.isNotBlank() == true) {
                        HintText.prefix(HintText.visible(literal), 64)
                    } else {
                        ""
                    }
                }
                return ShortcutHintItem(
                    content,
                    detail,
                    compactContent = shortLiteral && choice.unavailable.isEmpty() &&
                        (!hasComposition || choice.phrase == null),
                    emoji = binding.kind == "emoji",
                )
            }
            val parameter = KeyActionCatalog.parameter(binding)
            val detail = choice.unavailable.ifEmpty {
                when {
                    // Scoped and AI bindings describe their scope, and the "default" scope gets a
                    // fixed label.
                    KeyActionCatalog.scoped(binding) || binding.kind in setOf("ai", "ai_panel") -> when (binding.scope) {
                        "default" -> "选区优先 · 否则本段"
                        else -> KeyActionCatalog.scopeLabel(binding.scope)
                    }
                    // A parameterized binding shows the label of its selected value, or an empty
                    // string if that value has no label.
                    parameter != null && parameter.value.isNotEmpty() -> parameter.values[parameter.value] ?: ""
                    else -> ""
                }
            }
            val content = when {
                binding.kind == "panel" && binding.id == "emoji" -> "表情"
                binding.kind == "panel" && binding.id == "symbols" -> "符号"
                binding.kind == "control" && binding.id in KeyActionCatalog.layouts -> "键盘"
                KeyActionCatalog.scoped(binding) ||
                    binding.id in KeyActionCatalog.directions ||
                    (binding.kind == "control" && binding.id in KeyActionCatalog.layouts) ->
                    KeyActionCatalog.title(binding) ?: choice.label
                else -> choice.label
            }
            // Undo keeps its detail space even when its detail is empty.
            return ShortcutHintItem(
                HintText.prefix(content, 48),
                detail,
                KeyActionCatalog.icon(binding),
                reservesDetail = detail.isNotBlank() ||
                    (binding.kind == "edit" && binding.id == "undo"),
            )
        }
    }
}
