package uni.dcloud.io.uniplugin_googlepay;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

}
