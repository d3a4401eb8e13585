/*
 * Stand-in for the native PRT transport SDK (com.ott.trans), a whole P2P engine in a .so that is
 * not rebuilt here. It starts no transfer: it checks what startChannel needs, hands out channel
 * indexes, and keeps what it was last given in public fields where a run or a test can read it.
 * The data and events of a channel are delivered by whoever acts as the engine, through
 * PrtListenerManager.getListener.
 */
package com.ott.trans;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JniApiImpl {

    public static final String seperator_and = "&";
    public static final String seperator_comma = ",";

    /** startChannel without a token **/
    public static final int ERR_NO_TOKEN = -1;
    /** startChannel without trackers **/
    public static final int ERR_NO_TRACKER = -2;

    private static final JniApiImpl INSTANCE = new JniApiImpl();

    public static String soPath;
    public static String jniPath;

    public String workPath;
    public String cfgFile;
    public final List<String> params = new CopyOnWriteArrayList<>();
    public String sysParams;
    public String chParams;
    /** channel index to its last "key=value" update **/
    public final Map<Integer, String> channelUpdates = new ConcurrentHashMap<>();
    public int proxyBufferChannel;
    public int closedProxyBufferChannel;
    public int stoppedChannel;
    public NetworkState networkState;
    public String localIp;
    public int transMask;
    public boolean logOn;
    public int logLevel;
    public int flushLogCount;
    public int bufferingTimes;
    public int bufferingDuration;
    public int port;

    private int lastChannelIndex;

    public static void init(String soPath, String jniPath) {
        JniApiImpl.soPath = soPath;
        JniApiImpl.jniPath = jniPath;
    }

    public static JniApiImpl getInstance() {
        return INSTANCE;
    }

    public int setParam(String param, String value) {
        params.add(param);
        return 0;
    }

    public int init(String workPath, String cfgFile, String reserved) {
        this.workPath = workPath;
        this.cfgFile = cfgFile;
        return 0;
    }

    /**
     * @return a new positive channel index, or a negative code when the token (tkn) or the
     * trackers (th) are empty
     */
    public synchronized int startChannel(String sysParams, String chParams, String reserved) {
        this.sysParams = sysParams;
        this.chParams = chParams;
        if (value(sysParams, "tkn").isEmpty()) {
            return ERR_NO_TOKEN;
        }
        if (value(chParams, "th").isEmpty()) {
            return ERR_NO_TRACKER;
        }
        return ++lastChannelIndex;
    }

    private static String value(String params, String key) {
        for (String pair : params.split(seperator_and)) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    public int initEngineProxyBuffer(int channelIndex, int a, int b, int solutionType, int drmType,
            String drmKeyLink, int c) {
        proxyBufferChannel = channelIndex;
        return 0;
    }

    public int closeEngineProxyBuffer(int channelIndex) {
        closedProxyBufferChannel = channelIndex;
        return 0;
    }

    public int stopChannel(int channelIndex) {
        stoppedChannel = channelIndex;
        return 0;
    }

    public String getVersion() {
        return "stand-in-1.0";
    }

    public int setNetworkState(NetworkState state, String localIp) {
        this.networkState = state;
        this.localIp = localIp;
        return 0;
    }

    public int setTransMask(int mask) {
        this.transMask = mask;
        return 0;
    }

    public void setLog(boolean on, int level) {
        this.logOn = on;
        this.logLevel = level;
    }

    public int flushLog() {
        return ++flushLogCount;
    }

    public int notifyBuffering(int channelIndex, int times, int duration) {
        this.bufferingTimes = times;
        this.bufferingDuration = duration;
        return 0;
    }

    public int updateChannel(int channelIndex, String update) {
        channelUpdates.put(channelIndex, update);
        return 0;
    }

    public int setAndGetPort(int port) {
        this.port = port;
        return port;
    }
}
