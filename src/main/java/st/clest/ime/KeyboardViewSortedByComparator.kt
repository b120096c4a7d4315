package st.clest.ime

// Orders touch targets by their left edge.
class KeyboardViewSortedByComparator<T> : Comparator<Any> {
    /**
     * Both arguments must be KeyboardView.Target; anything else throws ClassCastException.
     */
    override fun compare(a: Any, b: Any) =
        compareValues((a as KeyboardView.Target).rect.left, (b as KeyboardView.Target).rect.left)
}
