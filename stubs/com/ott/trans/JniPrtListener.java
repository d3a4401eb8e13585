/*
 * Stand-in for the native PRT transport SDK (com.ott.trans): the callbacks by which the native
 * engine hands data, events and state to the Java side.
 */
package com.ott.trans;

import com.ott.trans.jni.N2JMetric;

import java.util.Map;

public interface JniPrtListener {

    int onDataAvail(int channId, int blockId, byte[] data);

    int onDataAvail(int channId, int blockId, byte[] data, int offset, int len);

    int onDataAvail(int channId, int blockId, byte[] data, int offset, int len, long timeout);

    int onDataAvail(int channId, int blockId, int pkt_num, byte[] header, long timestamp, int frag_size);

    int onCheckRecvDataBuffer(int channId, int blockId, int offset, long timeout);

    int onMetric(int channId, N2JMetric metric);

    int onMetric(int channId, Map<String, String> metric);

    int onState(int channId, Map<String, String> state);

    void onVersion(String version);

    void onNatReq(int channId, String ip, int port);

    void onEvent(int channId, int event, String param, String desc);

    int getPlayerCacheTime(int channId);
}
