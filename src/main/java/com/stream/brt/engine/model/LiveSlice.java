package com.stream.brt.engine.model;

/**
 * 分片<br/>
 */
public class LiveSlice {

    /** 数据 **/
    public byte[] data;
    /** slice seq 0-based **/
    public int seq;
    /** 分组 seq **/
    public int groupSeq;
    /** 分组 slice数量 **/
    public int groupCount;
    /** 统计使用的seq **/
    public int statSeq;
    /** 通道ID **/
    public int channelId;

    public int subGroupSeq;

    public int subGroupDataShards;

    public int subGroupParityShards;
}
