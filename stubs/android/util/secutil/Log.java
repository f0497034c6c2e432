/*
 * Stand-in for the platform's android.util.secutil.Log, which the device's framework holds and the
 * SDK does not. Only the members the app calls are here; each hands on to android.util.Log.
 */
package android.util.secutil;

public final class Log {
    private Log() {
    }

    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int secI(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int secE(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
