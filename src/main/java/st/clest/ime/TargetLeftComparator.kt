/*
 * Orders keyboard targets by their rectangles' left edges, left to right.
 */
package st.clest.ime

private class TargetLeftComparator : Comparator<KeyboardView.Target> {
    /**
     * Targets with equal left edges compare as equal.
     */
    override fun compare(a: KeyboardView.Target, b: KeyboardView.Target) = a.rect.left.compareTo(b.rect.left)
}
