/*
 * Mutable header of a live protocol packet, one field per wire field, in the order ProtocolBuilder
 * writes them. A new header starts with the PROTOCOL marker and the configured
 * BrtEngineConfig.brtVer. copy makes a separate duplicate, so a header can be changed for another
 * packet without touching the original. At version 2 and below the three sub-group fields are not
 * on the wire, and getSeq/getCount read groupDataSeq/groupDataCount instead of separate fields.
 */
package com.stream.brt.prot;

import com.stream.brt.engine.BrtEngineConfig;

/**
 * 直播协议包头。版本2及以下没有FEC字段，seq/count即groupDataSeq/groupDataCount；
 * 版本3增加子分组字段。
 */
public class LivePacketHeader {

    /** 协议标识 **/
    public static final int PROTOCOL = 583574109;

    /**
     * parseLivePacket stores whatever it reads here, so comparing against PROTOCOL is left to the
     * receiver.
     */
    private int protocol = PROTOCOL;
    /**
     * Read from config each time a header is created, so a change to brtVer affects only later
     * headers; the version decides the header size.
     */
    private short version = BrtEngineConfig.brtVer;
    private short encryptType;
    private int msgCode;
    private int reqSeq;
    private int channelId;
    private int groupSeq;
    private int groupBaseSeq;
    /**
     * A short, so it takes 2 bytes on the wire, unlike the 4-byte seq fields.
     */
    private short groupBufferCount;
    private int groupDataSeq;
    private int groupDataCount;
    /**
     * On the wire only when the version is above 2; otherwise it stays 0 after parsing.
     */
    private int subGroupSeq;
    private int subGroupDataShards;
    private int subGroupParityShards;
    /**
     * Two 8-byte fields carried in every header and copied into each new LiveSliceGroup by
     * BrtConnectChannelData.
     */
    private long sessionKey1;
    private long sessionKey2;
    /**
     * 4-byte field written last in the header.
     */
    private int backup1;

    /**
     * 支持的最高协议版本：brt3
     */
    public static short maxBrtVersion() {
        // Versions above 2 use the 70-byte header with sub-group fields.
        return 3;
    }

    public LivePacketHeader copy() {
        // Copies every field one by one; a field added to the class must be added here too, or
        // copies will lose it.
        LivePacketHeader header = new LivePacketHeader();
        header.protocol = protocol;
        header.version = version;
        header.encryptType = encryptType;
        header.msgCode = msgCode;
        header.reqSeq = reqSeq;
        header.channelId = channelId;
        header.groupSeq = groupSeq;
        header.groupBaseSeq = groupBaseSeq;
        header.groupBufferCount = groupBufferCount;
        header.groupDataSeq = groupDataSeq;
        header.groupDataCount = groupDataCount;
        header.subGroupSeq = subGroupSeq;
        header.subGroupDataShards = subGroupDataShards;
        header.subGroupParityShards = subGroupParityShards;
        header.sessionKey1 = sessionKey1;
        header.sessionKey2 = sessionKey2;
        header.backup1 = backup1;
        return header;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public short getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(short encryptType) {
        this.encryptType = encryptType;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public int getReqSeq() {
        return reqSeq;
    }

    public void setReqSeq(int reqSeq) {
        this.reqSeq = reqSeq;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public int getGroupBaseSeq() {
        return groupBaseSeq;
    }

    public void setGroupBaseSeq(int groupBaseSeq) {
        this.groupBaseSeq = groupBaseSeq;
    }

    public short getGroupBufferCount() {
        return groupBufferCount;
    }

    public void setGroupBufferCount(short groupBufferCount) {
        this.groupBufferCount = groupBufferCount;
    }

    public int getGroupDataSeq() {
        return groupDataSeq;
    }

    public void setGroupDataSeq(int groupDataSeq) {
        this.groupDataSeq = groupDataSeq;
    }

    public int getGroupDataCount() {
        return groupDataCount;
    }

    public void setGroupDataCount(int groupDataCount) {
        this.groupDataCount = groupDataCount;
    }

    /** 版本2的slice序号，即groupDataSeq **/
    public int getSeq() {
        // Uses the same field as getGroupDataSeq, so setting either changes both.
        return groupDataSeq;
    }

    public void setSeq(int seq) {
        // Writes groupDataSeq, so a later setGroupDataSeq overwrites it.
        this.groupDataSeq = seq;
    }

    /** 版本2的slice数量，即groupDataCount **/
    public int getCount() {
        // Uses the same field as getGroupDataCount.
        return groupDataCount;
    }

    public void setCount(int count) {
        this.groupDataCount = count;
    }

    public int getSubGroupSeq() {
        return subGroupSeq;
    }

    public void setSubGroupSeq(int subGroupSeq) {
        this.subGroupSeq = subGroupSeq;
    }

    public int getSubGroupDataShards() {
        return subGroupDataShards;
    }

    public void setSubGroupDataShards(int subGroupDataShards) {
        this.subGroupDataShards = subGroupDataShards;
    }

    public int getSubGroupParityShards() {
        return subGroupParityShards;
    }

    public void setSubGroupParityShards(int subGroupParityShards) {
        this.subGroupParityShards = subGroupParityShards;
    }

    public long getSessionKey1() {
        return sessionKey1;
    }

    public void setSessionKey1(long sessionKey1) {
        this.sessionKey1 = sessionKey1;
    }

    public long getSessionKey2() {
        return sessionKey2;
    }

    public void setSessionKey2(long sessionKey2) {
        this.sessionKey2 = sessionKey2;
    }

    public int getBackup1() {
        return backup1;
    }

    public void setBackup1(int backup1) {
        this.backup1 = backup1;
    }
}
