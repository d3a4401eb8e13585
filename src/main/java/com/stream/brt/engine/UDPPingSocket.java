/*
 * UDPSocket for probing servers, built with a small fixed queue and no Performance.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo;

import java.io.IOException;
import java.util.List;

/**
 * 探测服务器用的UDPSocket，只等少量应答
 */
public class UDPPingSocket extends UDPSocket {

    private static final int PING_QUEUE_SIZE = 16;

    /**
     * @param receiveBufferSize 0表示使用系统默认的接收缓冲
     */
    public UDPPingSocket(List<BrtUrlInfo.ServerInfo> serverInfoList, String localAddress, int receiveBufferSize) throws IOException {
        // Passes PING_QUEUE_SIZE as the queue size and null for the Performance, using the
        // superclass constructor that also takes a receive buffer size.
        super(serverInfoList, localAddress, PING_QUEUE_SIZE, receiveBufferSize, null);
    }
}
