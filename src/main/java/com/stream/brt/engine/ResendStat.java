/*
 * Tracks the resend rounds of each slice group for one media stream and derives the timeout before
 * the next round from slice counts, a smoothed round-trip time and a learned ratio of repeated to
 * resent slices. For a live group, a caller records each round with recordResend and bumps repeats
 * with recordRepeat. While the group is live, getRto and getLastResendTime read that history.
 * removeAndLogResendInfo ends the group: it drops its history, reports to the engine metric, logs
 * a per-round table and folds the group's repeat ratio into the shared estimate. rtt, srtt,
 * repeatRatio and both listeners are static, so all instances read and update the same values.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.engine.model.ResendMetricInfo;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResendStat
{
    private static Logger logger = LoggerFactory.getLogger(ResendStat.class.getSimpleName());
    /**
     * Smoothing weight: setRtt keeps 80% of the old srtt, while the repeat-ratio updates keep only
     * 20% of the old ratio and give 80% to the newest observation.
     */
    private static final double ALPHA  = 0.8d;
    /**
     * Resend rounds per group sequence, oldest first; a list is created by the group's first
     * recordResend and removed whole by removeAndLogResendInfo.
     */
    private Map<Integer, List<ResendInfo>> resendInfos = new HashMap<>();
    private String mediaCode;
    private static int    rtt  = 300;
    private static int    srtt = 300;
    private static double repeatRatio = 0d;

    /**
     * Only printed in the log table; the value that feeds the timeout is sliceSendInterval.
     */
    private int    throttleSendBwLevel = BrtEngineConfig.brtThrottleDuration;
    /**
     * Per-slice multiplier used by calRto; it starts at 1 and setThrottleSendBwLevel never lets it
     * drop below 1.
     */
    private int    sliceSendInterval   = 1;
    /**
     * Evaluated once in the constructor, so later changes to rtoMultiFactor affect the
     * multiplication but not whether it happens.
     */
    private boolean isMultiFactor;
    /**
     * Whether the static repeatRatio was non-zero when this instance last looked; refreshed only
     * in the constructor and in removeAndLogResendInfo.
     */
    private boolean isMultiRepeatRatio;
    private static BrtStatusListener statusListener;
    private static BrtResendStatListener resendStatListener;
    private BrtEngineMetric brtEngineMetric;
    /**
     * Aggregates for this instance, updated in place; the listener receives this same object on
     * every update.
     */
    private ResendMetricInfo resendMetricInfo;

    public static void setStatusListener(BrtStatusListener l)
    {
        statusListener = l;
    }

    public static void setBrtResendStatListener(BrtResendStatListener l)
    {
        resendStatListener = l;
    }

    public static int getRtt()
    {
        return rtt;
    }

    public static void setRtt(int rtt)
    {
        // The smoothed value moves only 20% toward each sample, e.g. srtt 300 and a sample of 100
        // give 300*0.8 + 100*0.2 = 260.
        srtt = (int)(srtt * ALPHA + rtt * (1 - ALPHA));
        ResendStat.rtt = rtt;
    }

    ResendStat(String mediaCode, BrtEngineMetric engineMetric)
    {
        this.mediaCode  = mediaCode;
        // Both flags use isMulti's 0.001 tolerance, so a factor of 1.0005 counts as 1.0 and is
        // never applied.
        this.isMultiFactor      = isMulti(BrtEngineConfig.rtoMultiFactor, 1.0);
        this.isMultiRepeatRatio = isMulti(repeatRatio, 0.0);
        this.brtEngineMetric    = engineMetric;
        resendMetricInfo        = new ResendMetricInfo();
    }

    /**
     * Folds one finished group's first-pass and final loss figures into resendMetricInfo and
     * notifies the resend-stat listener.
     */
    void statSliceGroup(LiveSliceGroup sliceGroup, BrtConnect.RemoveGrpEvent event)
    {
        // 1stLost
        int lostPercent = sliceGroup.getFirstLostPercent();
        if (resendMetricInfo.min1stLostPercent > lostPercent)
            resendMetricInfo.min1stLostPercent = lostPercent;
        if (resendMetricInfo.max1stLostPercent < lostPercent)
            resendMetricInfo.max1stLostPercent = lostPercent;
        int lostCount = sliceGroup.getFirstLostCount();
        if (resendMetricInfo.min1stLostSlices > lostCount)
            resendMetricInfo.min1stLostSlices = lostCount;
        if (resendMetricInfo.max1stLostSlices < lostCount)
            resendMetricInfo.max1stLostSlices = lostCount;
        // Min and max include loss-free groups, but the averages only count groups that lost at
        // least one slice.
        if (lostCount > 0)
        {
            // The post-increment tests the old count, so the first lossy group seeds the averages
            // and later ones pass the already incremented count to avg.
            if (resendMetricInfo.lost1stGroupCnt++ == 0)
            {
                resendMetricInfo.avg1stLostPercent = lostPercent;
                resendMetricInfo.avg1stLostSlices  = lostCount;
            }
            else
            {
                resendMetricInfo.avg1stLostPercent = avg(resendMetricInfo.avg1stLostPercent, lostPercent, resendMetricInfo.lost1stGroupCnt);
                resendMetricInfo.avg1stLostSlices  = avg(resendMetricInfo.avg1stLostSlices, lostCount, resendMetricInfo.lost1stGroupCnt);
            }
        }

        // 2ndLost
        lostPercent = sliceGroup.getLostPercent();
        if (resendMetricInfo.min2ndLostPercent > lostPercent)
            resendMetricInfo.min2ndLostPercent = lostPercent;
        if (resendMetricInfo.max2ndLostPercent < lostPercent)
            resendMetricInfo.max2ndLostPercent = lostPercent;
        lostCount = sliceGroup.getLostCount();
        if (resendMetricInfo.min2ndLostSlices > lostCount)
            resendMetricInfo.min2ndLostSlices = lostCount;
        if (resendMetricInfo.max2ndLostSlices < lostCount)
            resendMetricInfo.max2ndLostSlices = lostCount;
        if (lostCount > 0)
        {
            if (resendMetricInfo.lost2ndGroupCnt++ == 0)
            {
                resendMetricInfo.avg2ndLostPercent = lostPercent;
                resendMetricInfo.avg2ndLostSlices  = lostCount;
            }
            else
            {
                resendMetricInfo.avg2ndLostPercent = avg(resendMetricInfo.avg2ndLostPercent, lostPercent, resendMetricInfo.lost2ndGroupCnt);
                resendMetricInfo.avg2ndLostSlices  = avg(resendMetricInfo.avg2ndLostSlices, lostCount, resendMetricInfo.lost2ndGroupCnt);
            }
        }

        // droped
        switch (event)
        {
            case DROP_OVERDUE:
                resendMetricInfo.overdueGroupCnt++;
                break;
            case DROP_TIMEOUT:
                resendMetricInfo.timeoutGroupCnt++;
                break;
            case DROP_OVERCACHE:
                resendMetricInfo.overCacheGroupCnt++;
                break;
            case COMPLETE:
            default:
                break;
        }
        // Snapshots the static rtt so the listener sees the latest sample alongside the counters.
        resendMetricInfo.rtt = rtt;
        // Copying the static listener to a local keeps a concurrent setter from nulling it between
        // the check and the call.
        BrtResendStatListener l = resendStatListener;
        if (l != null)
            l.onStatUpdate(resendMetricInfo);
    }

    void setHBRtt(int rtt)
    {
    }

    void setThrottleSendBwLevel(int throttleSendBwLevel)
    {
        this.throttleSendBwLevel = throttleSendBwLevel;
        // Integer division, e.g. brtThrottleDuration 1000 and level 300 give 3; a level above the
        // duration yields 0 and is raised to 1, and a level of 0 throws ArithmeticException.
        this.sliceSendInterval   = BrtEngineConfig.brtThrottleDuration / throttleSendBwLevel;
        if (this.sliceSendInterval <= 0)
            this.sliceSendInterval = 1;
    }

    /**
     * Returns the wait before checking the next round, clamped to [minRTO, maxRTO]. Without
     * history it is slices*sliceSendInterval, plus srtt unless initial, scaled by 1+repeatRatio.
     * For example, 50 slices at interval 3 with srtt 260 and ratio 0.1 give (150+260)*1.1 = 451
     * before the factor and the clamp.
     */
    int getRto(int groupSeq, boolean isInit, int slices)
    {
        List<ResendInfo> list = resendInfos.get(groupSeq);
        int rto;
        if (list == null)
        {
            rto = calRto(slices);
            if (!isInit)
                rto += srtt;

            if (isMultiRepeatRatio)
                rto += (int)(rto * repeatRatio);
        }
        else
        {
            // With history, the base comes from the latest round's rto and its own repeat ratio
            // rather than the slices argument or the shared ratio.
            ResendInfo resendInfo = list.get(list.size() - 1);
            rto = resendInfo.rto;
            if (!isInit)
                rto += srtt;

            if (resendInfo.isMultiRepeatRatio)
                rto += (int)(rto * resendInfo.repeatRatio);
        }

        // The cast truncates toward zero after scaling, so fractional milliseconds are dropped
        // before clamping.
        if (isMultiFactor)
            rto = (int)(rto * BrtEngineConfig.rtoMultiFactor);

        return (rto < BrtEngineConfig.minRTO ? BrtEngineConfig.minRTO : (rto > BrtEngineConfig.maxRTO ? BrtEngineConfig.maxRTO : rto));
    }

    /**
     * The end time is the moment recordResend ran for the latest round; with no rounds the group's
     * begin time is used instead.
     */
    long getLastResendTime(int groupSeq, long groupBeginTime)
    {
        List<ResendInfo> list = resendInfos.get(groupSeq);
        if (list != null && !list.isEmpty())
        {
            ResendInfo resendInfo = list.get(list.size() - 1);
            return resendInfo.endTime;
        }
        return groupBeginTime;
    }

    /**
     * Repeats are credited only to the latest round; a group with no recorded resend silently
     * ignores them.
     */
    void recordRepeat(int groupSeq, int slice)
    {
        List<ResendInfo> list = resendInfos.get(groupSeq);
        if (list == null       ||
            list.isEmpty())
            return;

        ResendInfo resendInfo = list.get(list.size() - 1);
        resendInfo.repeatSlices++;
    }

    /**
     * Appends one resend round to the group's history and returns the round number, starting at 1.
     * The round's repeat ratio and rto are fixed here and later read by getRto.
     */
    int recordResend(int groupSeq,
                     long sendTime,
                     boolean isInitial,
                     long sliceGroupLifeDur,
                     int  resendCfgDur,
                     long sliceGroupLastCheckDur,
                     int  resendChkCfgDur,
                     boolean is1by1,
                     int resendSlices,
                     int totalResendGroups,
                     int totalResendPackages,
                     int totalResendSlices,
                     int groupSize)
    {
        // endTime is this call's time, while sendTime comes from the caller; their difference is
        // the cost column in the log.
        long endTime = System.currentTimeMillis();

        ResendInfo resendInfo = new ResendInfo();
        resendInfo.isInitial                = isInitial;
        resendInfo.sliceGroupLifeDur        = sliceGroupLifeDur;
        resendInfo.resendCfgDur             = resendCfgDur;
        resendInfo.sliceGroupLastCheckDur   = sliceGroupLastCheckDur;
        resendInfo.resendChkCfgDur          = resendChkCfgDur;
        resendInfo.endTime                  = endTime;
        resendInfo.sendTime                 = sendTime;
        resendInfo.is1by1                   = is1by1;
        resendInfo.resendSlices             = resendSlices;
        resendInfo.totalResendGroups        = totalResendGroups;
        resendInfo.totalResendPackages      = totalResendPackages;
        resendInfo.totalResendSlices        = totalResendSlices;
        resendInfo.groupSize                = groupSize;

        List<ResendInfo> list = resendInfos.get(groupSeq);
        if (list == null)
        {
            list = new ArrayList<>();
            resendInfos.put(groupSeq, list);
            // The first round inherits the shared ratio unchanged.
            resendInfo.repeatRatio = repeatRatio;
            resendInfo.isMultiRepeatRatio = isMulti(resendInfo.repeatRatio, 0.0);
        }
        else
        {
            // Sums repeats and resends over all earlier rounds of this group, not just the latest
            // one.
            int repeatCnt = 0;
            int resendCnt = 0;
            for (ResendInfo info : list)
            {
                repeatCnt += info.repeatSlices;
                resendCnt += info.resendSlices;
            }
            if (resendCnt == 0 ||
                repeatCnt == 0)
            {
                // When this instance's flag is false, the round keeps the default ratio 0 and its
                // flag stays false.
                if (isMultiRepeatRatio)
                {
                    resendInfo.repeatRatio = repeatRatio * (1 - ALPHA);
                    resendInfo.isMultiRepeatRatio = isMulti(resendInfo.repeatRatio, 0.0);
                }
            }
            else
            {
                // Blends the shared ratio with the group's own, e.g. shared 0.1 with 2 repeats
                // over 10 resent slices gives 0.02 + 0.8*0.2 = 0.18; ALPHA is a double, so the
                // division is not integer.
                resendInfo.repeatRatio = (repeatRatio * (1 - ALPHA) + ALPHA * repeatCnt / resendCnt);
                resendInfo.isMultiRepeatRatio = isMulti(resendInfo.repeatRatio, 0.0);
            }
        }

        // The stored rto has no srtt or ratio added; getRto adds those when it reads this round.
        resendInfo.rto = calRto(resendSlices);
        list.add(resendInfo);
        return list.size();
    }

    /**
     * Ends a group: removes its rounds, reports drop or completion, logs a table when info logging
     * or a status listener is present, updates the shared repeat ratio and folds the totals into
     * resendMetricInfo.
     */
    void removeAndLogResendInfo(BrtConnect.RemoveGrpEvent removeGrpEvent, int groupSeq, long groupBeginTime, int availableCnt, int slices, String result)
    {
        // Removing first means a later getRto or recordRepeat for this sequence sees no history.
        List<ResendInfo> list         = resendInfos.remove(groupSeq);
        int resendRounds              = list == null ? 0 : list.size();
        long costTime                 = System.currentTimeMillis() - groupBeginTime;
        int totalRepeatSlices         = 0;
        int totalResendSlices         = 0;
        int firstResendSlices         = 0;
        StringBuilder builder         = null;

        // The engine metric gets the slice count of the first round only, while the totals below
        // sum every round.
        if (list != null && list.size() > 0)
            firstResendSlices = list.get(0).resendSlices;
        switch (removeGrpEvent)
        {
            case DROP_OVERDUE:
            case DROP_TIMEOUT:
            case DROP_OVERCACHE:
                brtEngineMetric.dropGroup(removeGrpEvent, slices, firstResendSlices, resendRounds, costTime);
                break;
            case COMPLETE:
                brtEngineMetric.finishGroup(costTime, slices, firstResendSlices, resendRounds);
                break;
            default:
                break;
        }

        // The table and summary are built only when someone will read them.
        if (logger.isInfo() || statusListener != null)
            builder = new StringBuilder();
        if (list != null)
        {
            if (builder != null)
                builder.append("---RS   Seq    ResendTime    ResendCostTime   SinceLastResend     isOneByOne   ResendSlices    SliceRepeat    RepeatRatio    ReceivedSinceLastResend    RTT     SRTT    throttleSendBwLevel    RTO  isInitial     1stCondition         2ndCondition       groupSize  totalResendGroups  totalResendPackages  totalResendSlices\n");

            // Starts at the group's size and then becomes the previous round's resend count, e.g.
            // size 100 with rounds of 20 and 5 prints 80 then 15 received since the last resend.
            int receivedSlices  = slices;
            long lastResendTime = groupBeginTime;
            int i = 1;
            for (ResendInfo resendInfo : list)
            {
                if (builder != null)
                    builder.append(String.format("---RS   %3d %13d %17d %17d %14s %14d %14d %14.2f %12d %20d %8d %16d %12d %10s %20s %20s %10d %18d %20d %18d\n",
                                        i++,
                                        resendInfo.sendTime - groupBeginTime,
                                        (resendInfo.endTime - resendInfo.sendTime),
                                        resendInfo.sendTime - lastResendTime,
                                        resendInfo.is1by1,
                                        resendInfo.resendSlices,
                                        resendInfo.repeatSlices,
                                        resendInfo.repeatRatio,
                                        receivedSlices - resendInfo.resendSlices,
                                        rtt,
                                        srtt,
                                        throttleSendBwLevel,
                                        resendInfo.rto,
                                        resendInfo.isInitial,
                                        String.format("%d(%d-%d)",
                                                      (resendInfo.sliceGroupLifeDur - resendInfo.resendCfgDur),
                                                      resendInfo.sliceGroupLifeDur,
                                                      resendInfo.resendCfgDur),
                                        String.format("%d(%d-%d)",
                                                      (resendInfo.sliceGroupLastCheckDur - resendInfo.resendChkCfgDur),
                                                      resendInfo.sliceGroupLastCheckDur,
                                                      resendInfo.resendChkCfgDur),
                                        resendInfo.groupSize,
                                        resendInfo.totalResendGroups,
                                        resendInfo.totalResendPackages,
                                        resendInfo.totalResendSlices));
                // Updated after formatting so each row compares against the round before it.
                receivedSlices        = resendInfo.resendSlices;
                lastResendTime        = resendInfo.sendTime;
                totalRepeatSlices += resendInfo.repeatSlices;
                totalResendSlices += resendInfo.resendSlices;
            }
        }
        else
        {
            if (builder != null)
                builder.append("---RS   No resend.\n");
        }

        if (builder != null)
        {
            builder.append("---RS   \n");
            // Groups/S and Slice/S are double divisions, so a zero costTime prints Infinity
            // instead of throwing, while the KB/S term is guarded to 0; CostTime is whole seconds.
            String msg = String.format("\n---RS   Channel[%s], Group[%d], Available/Size[%d/%d], ResendStrategy[cfg=%s(if %d>%d = %s),%s], Repeat/Resend[%d/%d], ResendCnt[%d], CostTime[%ds], RepeatRatio[%.2f], MaxRTO[%d], MinRTO[%d], RTOMulti[%.2f], Speed:{%.2fGroups/S, %.2fSlice/S, %dKB/S} %s\n%s",
                            mediaCode,
                            groupSeq,
                            availableCnt,
                            slices,
                            BrtEngineConfig.brtCheckResendStrategy,
                            slices,
                            BrtEngineConfig.brtResendStrategyGroupCnt,
                            BrtEngineConfig.BRT_CHECK_RESEND_STRATEGY_SLOW,
                            BrtEngineConfig.brtResendStrategy,
                            totalRepeatSlices,
                            totalResendSlices,
                            resendRounds,
                            costTime / 1000,
                            repeatRatio,
                            BrtEngineConfig.maxRTO,
                            BrtEngineConfig.minRTO,
                            BrtEngineConfig.rtoMultiFactor,
                            1000.0 / costTime,
                            availableCnt * 1000.0 / costTime,
                            costTime > 0 ? availableCnt * 1377 / costTime : 0L,
                            result,
                            builder.toString());
            if (logger.isInfo())
                logger.info(msg);
            BrtStatusListener l = statusListener;
            if (l != null)
                l.onStatus(msg);
        }

        // Blend: shared 0.1 with 3 repeats over 30 resent slices gives 0.02 + 0.08 = 0.1.
        if (totalRepeatSlices > 0 &&
            totalResendSlices > 0)
        {
            repeatRatio = (repeatRatio * (1 - ALPHA) + ALPHA * totalRepeatSlices / totalResendSlices);
            isMultiRepeatRatio = isMulti(repeatRatio, 0.0);
        }
        else
        {
            // With no repeats the ratio decays by a factor of 0.2: 0.5, 0.1, 0.02, 0.004, 0.0008,
            // at which point isMulti turns false and decay stops, leaving 0.0008 that getRto
            // ignores.
            if (isMultiRepeatRatio)
            {
                repeatRatio = repeatRatio * (1 - ALPHA);
                isMultiRepeatRatio = isMulti(repeatRatio, 0.0);
            }
        }

        // stat
        if (resendMetricInfo.minResendRounds > resendRounds)
            resendMetricInfo.minResendRounds = resendRounds;
        if (resendMetricInfo.maxResendRounds < resendRounds)
            resendMetricInfo.maxResendRounds = resendRounds;
        if (resendMetricInfo.minResendSlices > totalResendSlices)
            resendMetricInfo.minResendSlices = totalResendSlices;
        if (resendMetricInfo.maxResendSlices < totalResendSlices)
            resendMetricInfo.maxResendSlices = totalResendSlices;
        if (resendMetricInfo.minRepeatSlices > totalRepeatSlices)
            resendMetricInfo.minRepeatSlices = totalRepeatSlices;
        if (resendMetricInfo.maxRepeatSlices < totalRepeatSlices)
            resendMetricInfo.maxRepeatSlices = totalRepeatSlices;

        if (resendRounds > 0)
        {
            if (resendMetricInfo.resendGroupCnt++ == 0)
            {
                resendMetricInfo.avgResendRounds = resendRounds;
                resendMetricInfo.avgResendSlices = totalResendSlices;
            }
            else
            {
                resendMetricInfo.avgResendRounds = avg(resendMetricInfo.avgResendRounds, resendRounds, resendMetricInfo.resendGroupCnt);
                resendMetricInfo.avgResendSlices = avg(resendMetricInfo.avgResendSlices, totalResendSlices, resendMetricInfo.resendGroupCnt);
            }
        }

        // Repeat averages count only groups with at least one repeat, kept separately in
        // repeatGroupCnt.
        if (totalRepeatSlices > 0)
        {
            if (resendMetricInfo.repeatGroupCnt++ == 0)
            {
                resendMetricInfo.avgRepeatSlices = totalRepeatSlices;
            }
            else
            {
                resendMetricInfo.avgRepeatSlices = avg(resendMetricInfo.avgRepeatSlices, totalRepeatSlices, resendMetricInfo.repeatGroupCnt);
            }
        }
        // Counts every removed group, whether it completed, was dropped or had no resends.
        resendMetricInfo.groupCnt++;
    }

    /**
     * Running mean: with an average of 4 over one group and a new value of 10, count 2 gives 4 +
     * 6/2 = 7; count must already include the new value.
     */
    private double avg(double avgVal, int newVal, int count)
    {
        return avgVal + (newVal - avgVal) / count;
    }

    /**
     * Linear in slice count, e.g. interval 3 and 50 slices give 150.
     */
    private int calRto(int sendSlices)
    {
        return sliceSendInterval * sendSlices;
    }

    /**
     * Inequality with a 0.001 tolerance in either direction.
     */
    private boolean isMulti(double a, double b)
    {
        return (a - b > 0.001 || a - b < -0.001);
    }

    /**
     * One resend round of a group: timing, the two condition durations shown in the log, counters
     * passed in by the caller, and the rto and repeat ratio computed for it in recordResend.
     */
    private class ResendInfo
    {
        private long    sendTime;
        private long    endTime;
        private boolean isInitial;
        private long    sliceGroupLifeDur;
        private long    sliceGroupLastCheckDur;
        private int     resendChkCfgDur;
        private int     resendCfgDur;
        private boolean is1by1;
        private int     resendSlices;
        private int     groupSize;
        private int     rto;
        private int     repeatSlices;
        private double  repeatRatio;
        private boolean isMultiRepeatRatio;
        private int     totalResendGroups;
        private int     totalResendPackages;
        private int     totalResendSlices;
    }
}
