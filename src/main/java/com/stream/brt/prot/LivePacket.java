/*
 * Pairs a LivePacketHeader with its payload bytes; ProtocolBuilder writes the payload directly
 * after the header and reads everything after the header back into it.
 */
package com.stream.brt.prot;

/**
 * 直播协议包：包头加数据
 */
public class LivePacket {
    private LivePacketHeader header;
    private byte[] data;

    public LivePacketHeader getHeader() {
        return header;
    }

    public void setHeader(LivePacketHeader header) {
        this.header = header;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
