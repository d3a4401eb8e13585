/*
 * Abstract base shared by engine implementations. Subclasses must provide start-up through
 * initModule, shutdown, a running check and app event handling. The network state, transport mask
 * and log controls return -1 or do nothing unless a subclass overrides them.
 */
package com.stream.brt.engine.base;

import com.ott.trans.NetworkState;
import com.stream.brt.engine.ValueProvider;
import com.stream.brt.engine.metric.BrtMetricStorage;

import java.util.Map;

/**
 * 引擎基类：BRT与PRT引擎共同的接口
 */
public abstract class BaseEngine {

    public abstract void initModule(String did, String url, String platform, String appVer,
            BaseEngineListener playerReader, ValueProvider provider,
            BrtMetricStorage brtMetricStorage) throws Exception;

    public abstract void shutdown();

    public abstract boolean isRunning();

    public abstract void onAppEvent(int event, Map<String, Object> info);

    /**
     * 以下控制只有PRT引擎支持，其他引擎返回-1
     */
    public int setNetworkState(NetworkState state) {
        return -1;
    }

    public int setTransMask(int mask) {
        return -1;
    }

    /**
     * Has no return value, so the default does nothing at all.
     */
    public void setLog(boolean enable, int level) {
    }

    public int flushLog() {
        return -1;
    }
}
