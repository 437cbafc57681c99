package lc.com.wup;

/**
 * 自动生成的R.java，请勿修改
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f0f0099;
    }
}
