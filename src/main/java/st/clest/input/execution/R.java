package st.clest.input.execution;

public final class R {
    private R() {
    }

}
