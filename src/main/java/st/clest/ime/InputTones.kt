/*
 * Holds four tone marks; max equals their count.
 */
package st.clest.ime

object InputTones {
  val marks = listOf("ˉ", "ˊ", "ˇ", "ˋ")
  val max = marks.size
}
