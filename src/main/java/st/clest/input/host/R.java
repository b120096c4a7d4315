package st.clest.input.host;

public final class R {
    private R() {
    }

}
