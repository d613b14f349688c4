package zk.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher =2131231591;
        private drawable() {
        }
    }
}
