package jp.gr.java_conf.chronocambrowser;

/**
 * 自動生成のビルド設定（手動修正しないでください）
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.gr.java_conf.chronocambrowser";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.3.2";
}
