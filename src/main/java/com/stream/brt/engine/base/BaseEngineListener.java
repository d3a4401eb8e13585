/*
 * Callbacks an engine uses to report its lifecycle, authentication results, data arrival and info
 * codes to the player. PlayToFile reads from the stream passed to onDataReceiveStart and treats
 * onStop as the end of playback.
 */
package com.stream.brt.engine.base;

import java.io.InputStream;
import java.util.Map;

/**
 * 播放器监听引擎的状态并读取数据
 */
public interface BaseEngineListener {

    void onStart();

    void onAuthPassed();

    void onAuthFailed(int errCode, String msg);

    /**
     * 数据开始到达，播放器从inputStream读取
     */
    void onDataReceiveStart(InputStream inputStream);

    void onDataOverflow();

    void onStop(boolean fromServer, int lastErrorCode, int innerErrorCode);

    void onDataReady(int chanid, int port);

    void onInfo(boolean isWarning, int code, int event);

    /**
     * Implementers must provide both onInfo overloads.
     */
    void onInfo(int code, Map<String, Object> info);
}
