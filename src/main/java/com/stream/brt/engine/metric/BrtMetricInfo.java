/*
 * Plain mutable record of one BRT connection's counters, filled by BrtEngineMetric and saved when
 * the connection ends.
 */
package com.stream.brt.engine.metric;

/**
 * 一次BRT连接的统计，连接结束时交给BrtMetricStorage
 */
public class BrtMetricInfo {
    public String mediaCode;
    /**
     * Epoch milliseconds from System.currentTimeMillis, set by BrtEngineMetric's start and stop.
     */
    public long startTime;
    public long endTime;
    public int authCount;
    public int authFailures;
    /** 最后一次登录成功的服务器组 **/
    public String server;
    public int serverTries;
    public String lastTryReason;
    public int finishedGroups;
    public int droppedGroups;
    public int slices;
    public int firstResendSlices;
    public int resendRounds;
    public long groupCostTime;
}
