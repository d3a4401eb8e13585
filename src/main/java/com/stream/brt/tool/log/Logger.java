/*
 * Wraps a tag and a LoggerInterface sink. Each level method formats its message and passes the
 * priority, tag, text and an optional Throwable to the sink; debug output depends on the build's
 * DEBUG flag.
 */
package com.stream.brt.tool.log;

import stream.brt.engine.BuildConfig;

/**
 * 日志记录器，按tag输出到LoggerInterface
 */
public class Logger {

    /** 与android.util.Log相同的优先级 **/
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    private final String tag;
    private final LoggerInterface output;

    /**
     * Package-private, so instances are obtained through LoggerFactory in this package.
     */
    Logger(String tag, LoggerInterface output) {
        this.tag = tag;
        this.output = output;
    }

    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public boolean isInfo() {
        return true;
    }

    public void debug(String fmt, Object... args) {
        // The check comes before format, so with DEBUG off the arguments are never formatted.
        if (isDebug()) {
            output.log(DEBUG, tag, format(fmt, args), null);
        }
    }

    public void info(String fmt, Object... args) {
        output.log(INFO, tag, format(fmt, args), null);
    }

    public void warn(String fmt, Object... args) {
        output.log(WARN, tag, format(fmt, args), null);
    }

    public void error(String fmt, Object... args) {
        output.log(ERROR, tag, format(fmt, args), null);
    }

    public void error(Throwable tr, String fmt, Object... args) {
        output.log(ERROR, tag, format(fmt, args), tr);
    }

    /**
     * 只有带参数时才格式化，调用者传入的成品文本可能含有'%'
     */
    private static String format(String fmt, Object... args) {
        // For example, info("50% done") passes the text through unchanged, while info("%d%%", 50)
        // formats to "50%".
        if (args == null || args.length == 0) {
            return fmt;
        }
        return String.format(fmt, args);
    }
}
