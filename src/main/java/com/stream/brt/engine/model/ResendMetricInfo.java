/*
 * Counters for resend behaviour, with min, max and average fields for each measure: first-round
 * and second-round loss, resend rounds and slices, and repeated slices. It also counts groups that
 * were overdue, timed out or over the cache.
 */
package com.stream.brt.engine.model;

/**
 * 重传统计，由ResendStat更新后交给BrtResendStatListener
 */
public class ResendMetricInfo {
    public int groupCnt;
    public int rtt;

    /**
     * Minimums start at Integer.MAX_VALUE so the first sample always replaces them; a minimum
     * still at MAX_VALUE means no sample arrived.
     */
    public int min1stLostPercent = Integer.MAX_VALUE;
    public int max1stLostPercent;
    public double avg1stLostPercent;
    public int min1stLostSlices = Integer.MAX_VALUE;
    public int max1stLostSlices;
    public double avg1stLostSlices;
    public int lost1stGroupCnt;

    public int min2ndLostPercent = Integer.MAX_VALUE;
    public int max2ndLostPercent;
    public double avg2ndLostPercent;
    public int min2ndLostSlices = Integer.MAX_VALUE;
    public int max2ndLostSlices;
    public double avg2ndLostSlices;
    public int lost2ndGroupCnt;

    public int overdueGroupCnt;
    public int timeoutGroupCnt;
    public int overCacheGroupCnt;

    public int minResendRounds = Integer.MAX_VALUE;
    public int maxResendRounds;
    public double avgResendRounds;
    public int minResendSlices = Integer.MAX_VALUE;
    public int maxResendSlices;
    public double avgResendSlices;
    public int resendGroupCnt;

    public int minRepeatSlices = Integer.MAX_VALUE;
    public int maxRepeatSlices;
    public double avgRepeatSlices;
    public int repeatGroupCnt;
}
