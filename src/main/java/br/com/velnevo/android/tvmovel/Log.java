package br.com.velnevo.android.tvmovel;

/**
 * アプリのログ出力 (android.util.Log へ渡す)
 */
public class Log {

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void warning(String tag, String msg, Throwable tr) {
        warn(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
