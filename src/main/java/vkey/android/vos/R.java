package vkey.android.vos;

public final class R {
    private R() {

    } //suppress default constructor for noninstantiability

    public static final class string {
        public static final int app_name=2131755037;
        private string(){} //suppress default constructor for noninstantiability
    }
}
