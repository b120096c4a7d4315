package st.clest.input.observation;

public final class R {
    private R() {
    }

}
