/*
 * Checks the rules behind key alternates, the symbol catalog, grapheme boundaries and per-field
 * learning policy, each by direct calls with no keyboard running. Only TextRulesTest uses the
 * Robolectric runner; the other two classes are plain JUnit.
 */
package st.clest.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class KeyAlternatesTest {
    @Test
    fun topRowGivesDigitsAndOtherRowsGiveLayoutPunctuation() {
        // The top letter row maps to digits in both layouts: q gives 1 and p gives 0. A key with
        // no alternate, such as '1', gives an empty string, not null.
        assertEquals("1", KeyAlternates.forKey('q', isEnglish = false))
        assertEquals("0", KeyAlternates.forKey('p', isEnglish = true))
        // Lower rows depend on the layout: h gives the full-width stop in Chinese and an ASCII
        // period in English.
        assertEquals("。", KeyAlternates.forKey('h', isEnglish = false))
        assertEquals(".", KeyAlternates.forKey('h', isEnglish = true))
        assertEquals("%", KeyAlternates.forKey('m', isEnglish = false))
        assertEquals("", KeyAlternates.forKey('1', isEnglish = false))
    }
}

class SymbolCatalogTest {
    @Test
    fun entriesSplitOnSpacesOnlyAndAreDistinctWithinACategory() {
        val chinese = SymbolCatalog.categories.first { it.id == "chinese" }
        assertTrue("……" in chinese.entries)
        // A list whose size equals its set's size holds no duplicates.
        assertEquals(chinese.entries.size, chinese.entries.toSet().size)
        assertFalse(SymbolCatalog.categories.any { category -> category.entries.any { it.isBlank() } })
        assertTrue("..." in SymbolCatalog.entries)
        // The flat entries list is as long as the set of distinct entries over all categories.
        assertEquals(SymbolCatalog.categories.flatMap { it.entries }.toSet().size, SymbolCatalog.entries.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class TextRulesTest {
    @Test
    fun graphemeSuffixKeepsWholeClusters() {
        val family = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"
        // Counting is by grapheme cluster, not char: two clusters from the end keep 好 plus the
        // whole multi-unit family sequence. Asking for 5 clusters from a 2-cluster string returns
        // all of it.
        assertEquals("好$family", TextBoundaries.graphemeSuffix("你好$family", 2))
        assertEquals("ab", TextBoundaries.graphemeSuffix("ab", 5))
        // Offset 2 falls inside the family cluster, so it isn't a boundary; offset 1 of "a$family"
        // sits just before the cluster, so it is.
        assertFalse(TextBoundaries.isBoundary(family, 2))
        assertTrue(TextBoundaries.isBoundary("a$family", 1))
    }

    @Test
    fun passwordAndNoLearningFieldsAreNotLearned() {
        val text = InputType.TYPE_CLASS_TEXT
        assertTrue(FieldPolicy.from(text, 0).learn)
        val password = FieldPolicy.from(text or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, 0)
        // A web-password variation sets password and also turns off both learning and cloud.
        assertTrue(password.password && !password.learn && !password.cloud)
        assertTrue(FieldPolicy.from(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0).password)
        // The number class reuses the text password's variation value for something else.
        assertFalse(FieldPolicy.from(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_VARIATION_PASSWORD, 0).password)
        // The no-personalized-learning flag alone stops learning but doesn't make the field a
        // password.
        val private = FieldPolicy.from(text, EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING)
        assertTrue(!private.password && !private.learn)
    }
}
