/*
 * Stand-in for the native PRT transport SDK (com.ott.trans): keeps the listener registered for
 * each channel, which is how the native side reaches the Java engine. getListener is that
 * look-up, so a run or a test can act as the native engine.
 */
package com.ott.trans;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrtListenerManager {

    public interface PrtManagerCallBack {
        int getRequestId();

        int getChannelId();
    }

    private static final PrtListenerManager INSTANCE = new PrtListenerManager();

    private final Map<Integer, PrtManagerCallBack> callBacks = new ConcurrentHashMap<>();
    private final Map<Integer, JniPrtListener> listeners = new ConcurrentHashMap<>();

    public static PrtListenerManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(int channelIndex, PrtManagerCallBack callBack, JniPrtListener listener) {
        callBacks.put(channelIndex, callBack);
        listeners.put(channelIndex, listener);
    }

    public void unRegisterListener(int channelIndex, int requestId) {
        PrtManagerCallBack callBack = callBacks.get(channelIndex);
        if (callBack != null && callBack.getRequestId() == requestId) {
            callBacks.remove(channelIndex);
            listeners.remove(channelIndex);
        }
    }

    /**
     * The listener of a channel, or null when none is registered.
     */
    public JniPrtListener getListener(int channelIndex) {
        return listeners.get(channelIndex);
    }
}
