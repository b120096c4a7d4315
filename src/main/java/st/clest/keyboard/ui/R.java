package st.clest.keyboard.ui;

public final class R {
    private R() {
    }

}
