/*
 * Hands out Loggers that all share one console sink, which prints "level/tag: message" lines to
 * standard output.
 */
package com.stream.brt.tool.log;

/**
 * 创建Logger，默认输出到标准输出
 */
public class LoggerFactory {

    /**
     * Indexed by priority; the & 7 keeps any int within the 8 entries, so DEBUG 3 prints D and
     * ERROR 6 prints E.
     */
    private static final String[] LEVELS = {"V", "V", "V", "D", "I", "W", "E", "A"};

    private static final LoggerInterface CONSOLE = new LoggerInterface() {
        @Override
        public void log(int priority, String tag, String msg, Throwable tr) {
            System.out.println(LEVELS[priority & 7] + "/" + tag + ": " + msg);
            if (tr != null) {
                // The stack trace goes to the same stream, so it follows its message directly.
                tr.printStackTrace(System.out);
            }
        }
    };

    public static Logger getLogger(String tag) {
        return new Logger(tag, CONSOLE);
    }
}
