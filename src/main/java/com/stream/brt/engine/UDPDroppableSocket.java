/*
 * UDPSocket for loss testing that discards received datagrams at random, so that the resend path
 * gets exercised.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;

/**
 * 丢包测试：按brtDropRatio的百分比随机丢弃收到的报文，以便走重传流程
 */
public class UDPDroppableSocket extends UDPSocket {

    public UDPDroppableSocket(List<BrtUrlInfo.ServerInfo> serverInfoList, String localAddress, int bufferQueueSize, Performance performance) throws IOException {
        super(serverInfoList, localAddress, bufferQueueSize, performance);
    }

    @Override
    protected DatagramPacket doReceive(byte[] receiveBuffer) throws IOException {
        DatagramPacket packet = super.doReceive(receiveBuffer);
        // A datagram is dropped when a draw from 0 to 99 falls below brtDropRatio, and the next
        // one is read in its place. With a ratio of 30 about 30% are skipped, with 0 none, and
        // with 100 or more every datagram is discarded until doReceive returns null.
        while (packet != null && RandomUtils.nextInt(0, 100) < BrtEngineConfig.brtDropRatio) {
            packet = super.doReceive(receiveBuffer);
        }
        return packet;
    }
}
