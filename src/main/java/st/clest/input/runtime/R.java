package st.clest.input.runtime;

public final class R {
    private R() {
    }

}
