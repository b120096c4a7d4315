/*
 * Defines a fixed, read-only catalog of symbol groups. Each group is built by splitting a
 * space-separated string into entries, dropping empty items and removing duplicates. categories
 * keeps the order of the groups. entries merges every group into one set for membership checks, so
 * a symbol listed in several groups appears there only once. Splitting happens only on spaces, so
 * multi-character items such as "..." or "——" stay single entries.
 */
package st.clest.ime

/**
 * 内建符号库（只读，只做分类目录）。
 */
object SymbolCatalog {
    /**
     * Pairs an id and a title with the group's ordered entries; as a data class, equality compares
     * all three.
     */
    data class Category(val id: String, val title: String, val entries: List<String>)

    /** 按空格拆分符号串，去掉空项并去重。 */
    private fun category(id: String, title: String, values: String) =
        Category(id, title, values.split(' ').filter { it.isNotEmpty() }.distinct())

    /**
     * Within each group, distinct keeps a symbol's first occurrence, so that occurrence fixes the
     * symbol's position in the list.
     */
    val categories: List<Category> = listOf(
        category("chinese", "中文", "， 。 ？ ！ 、 ； ： …… —— · ～ / （ ） “ ” ‘ ’ 《 》 【 】 @ # + - = % ¥ & 〈 〉 〔 〕 ［ ］ ｛ ｝ 「 」 『 』 ﹁ ﹂ ﹃ ﹄ ﹙ ﹚ ﹛ ﹜ ﹝ ﹞ … 〃 々 〆 〇 ﹏ ｜ ＿ ＃ ＠ ＆ ＊ ＋ － ＝ ／ ＼ ％ ￥ ﹐ ﹑ ﹒ ﹔ ﹕ ﹖ ﹗"),
        category("english", "英文", ", . ? ! : ; ' \" ... - _ / ( ) [ ] { } @ # & * + = < > ~ \\ $ % « » ‹ › — – | ` ^ • · … ′ ″ ‐ ‑ ‒ ‖ ¦ † ‡ § ¶ © ® ™ ℠ ℅ №"),
        category("brackets", "括号", "（ ） ( ) “ ” ‘ ’ [ ] 【 】 《 》 { } ［ ］ ｛ ｝ 〔 〕 〈 〉 「 」 『 』 < > ⟨ ⟩ ⟪ ⟫ ⌈ ⌉ ⌊ ⌋ ﹙ ﹚ ﹛ ﹜ ﹝ ﹞ « » ‹ › 〝 〞 \" '"),
        category("math", "数学", "+ − × ÷ = ≠ ≈ ≡ ≅ ≌ < > ≤ ≥ ± ∓ ∞ √ ∛ ∜ ∑ ∏ ∫ ∬ ∭ ∮ ∂ ∆ ∇ ∴ ∵ ∝ ∠ ⊥ ∥ ∧ ∨ ∩ ∪ ∈ ∉ ∋ ⊂ ⊃ ⊆ ⊇ ∅ ∀ ∃ ∄ ¬ ⊕ ⊗ ⊙ ∘ ∶ ∷ ≪ ≫ ≺ ≻ ≼ ≽ ∎ ∣ ∦ ⊄ ⊅ ⊈ ⊉ ℕ ℤ ℚ ℝ ℂ π θ α β γ δ λ μ σ φ ψ ω ¹ ² ³ ⁴ ⁵ ⁶ ⁷ ⁸ ⁹ ⁰ ₁ ₂ ₃ ₄ ₅ ₆ ₇ ₈ ₉ ₀"),
        category("numbers", "序号", "① ② ③ ④ ⑤ ⑥ ⑦ ⑧ ⑨ ⑩ ⑪ ⑫ ⑬ ⑭ ⑮ ⑯ ⑰ ⑱ ⑲ ⑳ ❶ ❷ ❸ ❹ ❺ ❻ ❼ ❽ ❾ ❿ ⑴ ⑵ ⑶ ⑷ ⑸ ⑹ ⑺ ⑻ ⑼ ⑽ Ⅰ Ⅱ Ⅲ Ⅳ Ⅴ Ⅵ Ⅶ Ⅷ Ⅸ Ⅹ Ⅺ Ⅻ ⅰ ⅱ ⅲ ⅳ ⅴ ⅵ ⅶ ⅷ ⅸ ⅹ ㈠ ㈡ ㈢ ㈣ ㈤ ㈥ ㈦ ㈧ ㈨ ㈩ ½ ⅓ ⅔ ¼ ¾ ⅛ ⅜ ⅝ ⅞"),
        category("units", "单位", "℃ ℉ ° ′ ″ % ‰ ‱ ㎏ ㎎ ㎍ ㎜ ㎝ ㎞ ㎡ ㎥ ㏄ ㎖ ㎗ ㎘ ㎧ ㎨ ㎐ ㎑ ㎒ ㎓ ㎔ ㎳ ㎲ ㎱ ㎰ ㎁ ㎂ ㎃ ㎄ ㎅ ㎆ ㎇ ㎈ ㎉ ㎊ ㎋ ㎌ ㎕ ㎙ ㎚ ㎛ ㎟ ㎠ ㎢ ㎤ ㎦ ㎩ ㎪ ㎫ ㎬ ㎭ ㎮ ㎯ ㎴ ㎵ ㎶ ㎷ ㎸ ㎹ ㎺ ㎻ ㎼ ㎽ ㎾ ㎿ Ω µ ℓ"),
        category("currency", "货币", "¥ ￥ $ ＄ € £ ￡ ¢ ￠ ₩ ￦ ₽ ₹ ₫ ฿ ₱ ₪ ₭ ₮ ₦ ₲ ₴ ₵ ₡ ₸ ₺ ₼ ₾ ₿ ¤ ₥ ₧ ₨ ₳ ₠ ₢ ₣ ₤ ₯ ₰ ₶ ₷ ₻"),
        category("arrows", "箭头", "← ↑ → ↓ ↔ ↕ ↖ ↗ ↘ ↙ ⇐ ⇑ ⇒ ⇓ ⇔ ⇕ ↚ ↛ ↜ ↝ ↞ ↟ ↠ ↡ ↢ ↣ ↤ ↥ ↦ ↧ ↩ ↪ ↫ ↬ ↭ ↮ ↯ ↰ ↱ ↲ ↳ ↴ ↵ ↶ ↷ ↺ ↻ ⇄ ⇆ ⇅ ⇵ ⇋ ⇌ ⇠ ⇡ ⇢ ⇣ ⇤ ⇥ ⇦ ⇧ ⇨ ⇩ ⇪ ➔ ➜ ➝ ➞ ➟ ➠ ➢ ➣ ➤ ➥ ➦ ➧ ➨ ➩ ➪ ➫ ➬ ➭ ➮ ➯ ➱"),
        category("shapes", "图形", "○ ● ◯ ◎ ◉ ◌ ◍ ◐ ◑ ◒ ◓ ◔ ◕ ◖ ◗ ◦ • ∙ □ ■ ▢ ▣ ▤ ▥ ▦ ▧ ▨ ▩ ▪ ▫ ▬ ▭ ▮ ▯ △ ▲ ▴ ▵ ▷ ▶ ▸ ▹ ▽ ▼ ▾ ▿ ◁ ◀ ◂ ◃ ◇ ◆ ◈ ◊ ☆ ★ ✦ ✧ ✩ ✪ ✫ ✬ ✭ ✮ ✯ ✰ ✓ ✔ ✕ ✖ ✗ ✘ ✚ ✛ ✜ ✝ ✞ ✟ ♠ ♡ ♢ ♣ ♤ ♥ ♦ ♧ ♩ ♪ ♫ ♬ ♭ ♮ ♯ ※ ⁂ ⁑ ⁕ † ‡ § ¶")
    )

    /**
     * Must stay below categories, because object properties initialize in order.
     * SymbolSettings.valid uses this set to accept catalog symbols whatever their Unicode type,
     * e.g. "（" appears in both the chinese and brackets groups but once here.
     */
    val entries: Set<String> = categories.flatMap { it.entries }.toSet()
}
