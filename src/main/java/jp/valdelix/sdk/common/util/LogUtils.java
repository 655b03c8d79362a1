package jp.valdelix.sdk.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * Thin wrapper over android.util.Log. Every call is dropped unless isDebugEnvironment() is true,
 * and a dropped call returns 0 instead of the byte count Log would return.
 */
public class LogUtils {

    // log levels
    protected enum LogLevel {v, d, i, w, e}


    public static int d(String tag, String msg) {
        return log(LogLevel.d, tag, msg, null);
    }

    /**
     * Debug log. message is prefixed with the current time and passed to the debug level.
     *
     * @param msg message
     */
    public static void debug(String msg) {
        StringBuilder log = new StringBuilder();
        // The time prefix is added here, so debug() lines carry a timestamp that the plain d()
        // overloads do not.
        log.append("[").append(Utils.getTimeString()).append("] ");
        log.append(msg);
        d(logLabel(), log.toString());
    }

    public static int d(String tag, String msg, Throwable tr) {
        return log(LogLevel.d, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return log(LogLevel.e, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return log(LogLevel.e, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return log(LogLevel.i, tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return log(LogLevel.i, tag, msg, tr);
    }

    /**
     * current execute environment is debug or release.
     *
     * @return true:enable debug log false:disable debug log
     */
    protected static boolean isDebugEnvironment() {
        // The environment is checked before isDebug, so RELEASE turns logging off even when
        // isDebug is true, while DEVELOP and SANDBOX turn it on even when isDebug is false.
        if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE) {
            // if environment value is RELEASE, disable debug environment always.
            return false;
        } else if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP) {
            // if environment value is DEVELOP, enable debug environment always.
            return true;
        } else if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.SANDBOX) {
            // if environment value is SANDBOX, enable debug environment always.
            return true;
        } else if (ValdelixSettings.isDebug()) {
            // any other environment: enable debug environment only if isDebug is true.
            return true;
        }

        // any other environment with isDebug false: disable debug environment.
        return false;
    }

    /**
     * debug log. based android.util.Log class. (The difference is Log output or not)
     *
     * @param level log level
     * @param tag   log tag
     * @param msg   message
     * @param tr    exception
     * @return if has none-zero result, if not, return 0.
     */
    protected static int log(LogLevel level, String tag, String msg, Throwable tr) {
        // This gate comes before the level switch, so nothing reaches android.util.Log outside a
        // debug environment.
        if (!isDebugEnvironment()) {
            return 0;
        }

        switch (level) {
            case v:
                break;
            case d:
                // Debug lines follow the info rule below.
                if (ValdelixSettings.isDebug() || ValdelixSettings.getEnvironment() != ValdelixConsts.Environment.SANDBOX) {
                    return tr == null ? Log.d(tag, msg) : Log.d(tag, msg, tr);
                }
                break;
            case i:
                // In SANDBOX, info lines are written only when isDebug is also true. Other debug
                // environments always write them.
                if (ValdelixSettings.isDebug() || ValdelixSettings.getEnvironment() != ValdelixConsts.Environment.SANDBOX) {
                    if (tr == null) {
                        return Log.i(tag, msg);
                    } else {
                        return Log.i(tag, msg, tr);
                    }
                }
                break;
            case w:
                if (tr == null) {
                    return Log.w(tag, msg);
                } else {
                    return Log.w(tag, msg, tr);
                }
            case e:
                if (tr == null) {
                    return Log.e(tag, msg);
                } else {
                    return Log.e(tag, msg, tr);
                }
        }

        // Reached for a level without its own branch, or when the debug or info condition fails.
        return 0;
    }

    /**
     * special log. call class's method name.
     *
     * @return "class.method"
     */
    public static String logLabel() {
        // The depth counts frames from the top of Thread.getStackTrace(), including the frames of
        // this call chain, so moving this call changes which frame is named.
        return logLabel(5);
    }

    /**
     * special log. call class's method name.
     *
     * @param depth call stack depth
     * @return "class.method"
     */
    public static String logLabel(int depth) {
        if (!isDebugEnvironment()) {
            return "";
        }

        StackTraceElement[] st = Thread.currentThread().getStackTrace();

        // An empty trace gives null, and a depth past the end falls back to the last frame. For
        // example, with a length of 3 and a depth of 5, st[2] is used.
        StackTraceElement stackTrace = st.length == 0 ? null : (st.length <= depth ? st[st.length - 1] : st[depth]);
        if (stackTrace == null) {
            return "";
        }

        // Keeps only the simple class name: "a.b.Foo" with method "run" gives "Foo.run". A name
        // without a dot is kept whole, because lastIndexOf returns -1 and -1 + 1 = 0.
        return stackTrace.getClassName().substring(stackTrace.getClassName().lastIndexOf(".") + 1) + "." + stackTrace.getMethodName();
    }

    /**
     * print Exception stack trace.
     *
     * @param t Throwable
     */
    public static void printStackTrace(Throwable t) {
        // Sends the trace through debug() line by line, instead of to a stream.
        debugStackTrace(t);
    }

    /**
     * print Exception stack trace.
     *
     * @param t  Throwable
     * @param ps PrintStream
     */
    public static void printStackTrace(Throwable t, PrintStream ps) {
        printStackTrace(t, ps, null);
    }

    /**
     * print Exception stack trace.
     *
     * @param t  Throwable
     * @param ps PrintStream
     * @param pw PrintWriter
     */
    protected static void printStackTrace(Throwable t, PrintStream ps, PrintWriter pw) {
        if (!isDebugEnvironment()) {
            return;
        }

        // A stream wins over a writer. When both are null, Throwable.printStackTrace() writes to
        // System.err.
        if (ps != null) {
            t.printStackTrace(ps);
        } else {
            if (pw != null) {
                t.printStackTrace(pw);
            } else {
                t.printStackTrace();
            }
        }
    }

    /**
     * print Exception stack trace.
     *
     * @param t  Throwable
     * @param pw PrintWriter
     */
    public static void printStackTrace(Throwable t, PrintWriter pw) {
        printStackTrace(t, null, pw);
    }

    /**
     * print Exception stack trace line by line through the debug log.
     *
     * @param t Throwable
     */
    protected static void debugStackTrace(Throwable t) {
        if (!isDebugEnvironment()) {
            return;
        }

        // Each frame is written as "   at Class.method(File:line)". A frame with no file name gets
        // "(unknown source)" and no line number.
        StackTraceElement[] el = t.getStackTrace();

        // log message first line
        debug(t.getClass().getName() + ": " + t.getMessage());

        // log stack trace
        for (StackTraceElement element : el) {
            String className_ = element.getClassName();
            String methodName_ = element.getMethodName();
            String fileName_ = element.getFileName();
            int lineNumber_ = element.getLineNumber();
            StringBuilder builder_ = new StringBuilder();
            builder_.append("   at ").append(className_);
            if (!TextUtils.isEmpty(methodName_)) {
                builder_.append(".").append(methodName_);
            }
            builder_.append("(");
            if (!TextUtils.isEmpty(fileName_)) {
                builder_.append(fileName_);
                builder_.append(":");
                builder_.append(lineNumber_);
            } else {
                builder_.append("unknown source");
            }
            builder_.append(")");
            debug(builder_.toString());
        }
    }

    public static int v(String tag, String msg) {
        return log(LogLevel.v, tag, msg, null);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return log(LogLevel.v, tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return log(LogLevel.w, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return log(LogLevel.w, tag, msg, tr);
    }

}
