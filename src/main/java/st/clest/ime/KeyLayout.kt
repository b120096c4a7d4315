package st.clest.ime

// Letter keys and number keys are page variants.
enum class KeyLayout { LETTERS, NUMBERS }
