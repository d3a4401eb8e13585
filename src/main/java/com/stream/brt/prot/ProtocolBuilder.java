/*
 * Converts LivePacket objects to and from big-endian bytes, with the header layout chosen by the
 * version field. Serialization sizes one buffer for header plus payload and writes the fields in
 * LivePacketHeader order, adding the three sub-group ints only above version 2. Parsing reads
 * protocol and version first and checks the length against that version's header size. It then
 * reads the remaining fields and takes every byte left as the payload.
 */
package com.stream.brt.prot;

import com.stream.brt.engine.Performance;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 协议包的序列化与解析，网络字节序。包头之后到报文结尾都是数据。
 */
public class ProtocolBuilder {

    /** 版本2的包头长度，版本3多3个子分组字段 **/
    public static final int HEADER_SIZE_V2 = 58;
    /**
     * The 58 bytes are the sum of the version 2 fields: protocol 4, version 2, encryptType 2, five
     * 4-byte ints from msgCode to groupBaseSeq 20, groupBufferCount 2, groupDataSeq and
     * groupDataCount 8, two 8-byte session keys 16 and backup1 4. The three sub-group ints add 12,
     * for 70.
     */
    public static final int HEADER_SIZE_V3 = HEADER_SIZE_V2 + 12;

    public static int headerSize(int version) {
        // Any version of 2 or less, including 0 or a negative value read from a bad packet, uses
        // the shorter layout.
        return version <= 2 ? HEADER_SIZE_V2 : HEADER_SIZE_V3;
    }

    public static byte[] serializeLivePacket(LivePacket packet) {
        LivePacketHeader h = packet.getHeader();
        byte[] data = packet.getData();
        int dataLength = data == null ? 0 : data.length;
        // ByteBuffer is big-endian by default, which is network order; a version 3 header with 100
        // payload bytes gives a 170-byte array.
        ByteBuffer buf = ByteBuffer.allocate(headerSize(h.getVersion()) + dataLength);
        buf.putInt(h.getProtocol());
        buf.putShort(h.getVersion());
        buf.putShort(h.getEncryptType());
        buf.putInt(h.getMsgCode());
        buf.putInt(h.getReqSeq());
        buf.putInt(h.getChannelId());
        buf.putInt(h.getGroupSeq());
        buf.putInt(h.getGroupBaseSeq());
        buf.putShort(h.getGroupBufferCount());
        buf.putInt(h.getGroupDataSeq());
        buf.putInt(h.getGroupDataCount());
        // Must match the version test in parseLivePacket and headerSize, or sizes and offsets
        // disagree.
        if (h.getVersion() > 2) {
            buf.putInt(h.getSubGroupSeq());
            buf.putInt(h.getSubGroupDataShards());
            buf.putInt(h.getSubGroupParityShards());
        }
        buf.putLong(h.getSessionKey1());
        buf.putLong(h.getSessionKey2());
        buf.putInt(h.getBackup1());
        if (data != null) {
            buf.put(data);
        }
        // The buffer is filled exactly, so the backing array is the whole packet with no slack.
        return buf.array();
    }

    /**
     * @throws IllegalArgumentException 报文不足一个包头
     */
    public static LivePacket parseLivePacket(byte[] bytes, Performance performance) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        LivePacketHeader h = new LivePacketHeader();
        try {
            h.setProtocol(buf.getInt());
            h.setVersion(buf.getShort());
            // The first 6 bytes are read before this check; a packet shorter than 6 bytes fails in
            // getInt or getShort and reaches the catch below.
            if (bytes.length < headerSize(h.getVersion())) {
                throw new IllegalArgumentException("Packet too short: " + bytes.length);
            }
            h.setEncryptType(buf.getShort());
            h.setMsgCode(buf.getInt());
            h.setReqSeq(buf.getInt());
            h.setChannelId(buf.getInt());
            h.setGroupSeq(buf.getInt());
            h.setGroupBaseSeq(buf.getInt());
            h.setGroupBufferCount(buf.getShort());
            h.setGroupDataSeq(buf.getInt());
            h.setGroupDataCount(buf.getInt());
            if (h.getVersion() > 2) {
                h.setSubGroupSeq(buf.getInt());
                h.setSubGroupDataShards(buf.getInt());
                h.setSubGroupParityShards(buf.getInt());
            }
            h.setSessionKey1(buf.getLong());
            h.setSessionKey2(buf.getLong());
            h.setBackup1(buf.getInt());
        } catch (BufferUnderflowException e) {
            // Buffer underflow becomes the same IllegalArgumentException, so callers handle one
            // exception type for every short packet.
            throw new IllegalArgumentException("Packet too short: " + bytes.length);
        }
        // A packet exactly as long as its header yields an empty, non-null payload; 80 bytes at
        // version 3 give 10 payload bytes.
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        LivePacket packet = new LivePacket();
        packet.setHeader(h);
        packet.setData(data);
        return packet;
    }
}
