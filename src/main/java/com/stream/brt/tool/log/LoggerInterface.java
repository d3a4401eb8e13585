package com.stream.brt.tool.log;

/**
 * 日志接口
 */
public interface LoggerInterface
{
    /**
     * 记录日志
     *
     * @param priority
     * @param tag
     * @param msg
     * @param tr
     */
    public void log(int priority, String tag, String msg, Throwable tr);
}
