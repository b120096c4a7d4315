package st.clest.ime

/** Runs [block] through this binding and returns its result. */
internal interface CommandBinding {
    /**
     * The type is generic per call, so one binding can run blocks of differing result types.
     */
    fun <T> bind(block: () -> T): T
}
