package st.clest.input.model;

public final class R {
    private R() {
    }

}
