/*
 * Callbacks through which a connection reports its start, its authentication result, the begin,
 * completion or drop of each slice group, info events, disconnection and data readiness;
 * BrtEngine's inner listener implements them to fill and trim its group cache and to relay events
 * to the player listener.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.LiveSliceGroup;

import java.util.Map;

/**
 * 监听连接信息和连接结果
 */
public interface BrtConnectListener {
    public void onStart();

    /**
     * 认证成功，允许进行对数据的监听
     *
     * @param data
     */
    public void onAuthPassed(Map data);

    /**
     * 认证失败，不允许对数据进行监听
     *
     * @param errCode
     * @param msg
     */
    public void onAuthFailed(int errCode, String msg);

    /**
     * 即将开始推送一段数据
     *
     * @param data
     */
    public void onDataBegin(LiveSliceGroup data);

    /**
     * 一段数据已推送完毕
     *
     * @param data
     */
    public void onDataCompleted(LiveSliceGroup data);

    /**
     * 有一段数据因为某些原因被放弃推送，比如不连续，超时等等
     *
     * @param data
     */
    public void onDataDropped(LiveSliceGroup data, String reason);

    public void onInfo(int code, String level, Map info);

    /**
     * BrtEngine passes all three arguments unchanged to its player listener's onStop.
     */
    public void onDisconnected(boolean fromServer, int lastErrorCode,
                               int innerErrorCode);

    public void onDataReady(int chanid, int port);
}
