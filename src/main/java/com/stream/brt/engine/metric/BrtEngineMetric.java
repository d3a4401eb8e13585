/*
 * Collects per-connection statistics into a BrtMetricInfo and hands it to BrtMetricStorage; when
 * constructed with on false, every method returns without effect. start replaces the record with a
 * fresh one stamped with the start time. The auth, server and group methods add to that record,
 * and stop stamps the end time and saves it, so calls run in the order start, updates, stop. Every
 * method that touches the record is synchronized.
 */
package com.stream.brt.engine.metric;

import com.stream.brt.engine.BrtConnect;
import com.stream.brt.engine.model.BrtUrlInfo;

import java.util.List;
import java.util.Map;

/**
 * 引擎统计：打开时累计到BrtMetricInfo，连接结束时保存；关闭时不做任何事
 */
public class BrtEngineMetric {

    private final boolean on;
    private final BrtMetricStorage storage;
    /**
     * Created at construction, so updates before the first start still have a record to write to.
     */
    private BrtMetricInfo info = new BrtMetricInfo();

    public BrtEngineMetric(boolean on, BrtMetricStorage storage) {
        this.on = on;
        this.storage = storage;
    }

    public synchronized void start() {
        if (on) {
            info = new BrtMetricInfo();
            info.startTime = System.currentTimeMillis();
        }
    }

    public synchronized void stop() {
        if (on) {
            info.endTime = System.currentTimeMillis();
            storage.saveBrtMetric(info);
        }
    }

    public synchronized void authStart(String mediaCode) {
        if (on) {
            info.mediaCode = mediaCode;
            info.authCount++;
        }
    }

    public synchronized void authSuccess(List<BrtUrlInfo.ServerInfo> servers) {
        if (on) {
            // Stores the list's toString, for example "[a:1, b:0]" in ServerInfo's host:port form.
            info.server = String.valueOf(servers);
        }
    }

    public synchronized void authFailure(List<BrtUrlInfo.ServerInfo> servers) {
        if (on) {
            // Counts the failure only; the server list is not recorded.
            info.authFailures++;
        }
    }

    public synchronized void tryServer(List<BrtUrlInfo.ServerInfo> servers, String reason) {
        if (on) {
            info.serverTries++;
            info.lastTryReason = reason;
        }
    }

    /**
     * Dropped and finished groups share the slice, resend and time totals through count and differ
     * only in their group counters; the event itself is not recorded.
     */
    public synchronized void dropGroup(BrtConnect.RemoveGrpEvent event, int slices, int firstResendSlices,
            int resendRounds, long costTime) {
        if (on) {
            info.droppedGroups++;
            count(slices, firstResendSlices, resendRounds, costTime);
        }
    }

    public synchronized void finishGroup(long costTime, int slices, int firstResendSlices, int resendRounds) {
        if (on) {
            info.finishedGroups++;
            count(slices, firstResendSlices, resendRounds, costTime);
        }
    }

    /**
     * Called only from synchronized methods, so it runs under this object's lock.
     */
    private void count(int slices, int firstResendSlices, int resendRounds, long costTime) {
        info.slices += slices;
        info.firstResendSlices += firstResendSlices;
        info.resendRounds += resendRounds;
        info.groupCostTime += costTime;
    }

    /**
     * Passes a caller-built map straight to storage, independent of the current record.
     */
    public void saveBrtMetric(Map statMap) {
        if (on) {
            storage.saveBrtMetric(statMap);
        }
    }
}
