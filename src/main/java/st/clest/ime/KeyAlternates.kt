/*
 * Maps a key to its alternate: top-row letters give a digit, keys in letters pick punctuation by
 * index from the Chinese or English list, and others give an empty string.
 */
package st.clest.ime

object KeyAlternates {
  private const val letters = "asdfghjklzxcvbnm"
  private val chinese = listOf(
    "@", "#", "/", "&", "，", "。", "？", "！", "、", "：", "；", "《", "》",
    "——", "……", "%",
  )
  private val english =
    listOf("@", "#", "/", "&", ",", ".", "?", "!", ";", ":", "_", "<", ">", "-", "...", "%")

  fun forKey(key: Char, isEnglish: Boolean): String {
    val topIndex = "qwertyuiop".indexOf(key)
    // For example, 'e' gives "3".
    if (topIndex >= 0) return "1234567890"[topIndex].toString()
    val index = letters.indexOf(key)
    return if (index < 0) "" else if (isEnglish) english[index] else chinese[index]
  }
}
