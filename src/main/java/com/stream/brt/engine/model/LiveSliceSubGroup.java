/*
 * Tracks one FEC sub-group's slices in fixed slots indexed by their distance from baseSeq.
 * addSlice fills a slot once, and isComplete reports when the received count reaches dataShards,
 * enough for Reed-Solomon to recover the rest. The slot array is sized from the shard counts given
 * to the constructor.
 */
package com.stream.brt.engine.model;

/**
 * FEC子分组：dataShards个数据块加parityShards个校验块，收到任意dataShards块即可由RS恢复。
 * 数据布局：4字节大端长度、数据、填充，切成等长的数据块，其后是校验块。
 */
public class LiveSliceSubGroup {

    /** 子分组第一个slice在分组中的seq **/
    private final int baseSeq;
    private int subGroupSeq;
    private int dataShards;
    private int parityShards;
    /**
     * The array length is fixed at construction; later setDataShards or setParityShards calls
     * change isComplete's threshold but not the number of slots.
     */
    private final LiveSlice[] slices;
    private int receivedCount;
    private final long beginTime;

    public LiveSliceSubGroup(int baseSeq, int dataShards, int parityShards) {
        this.baseSeq = baseSeq;
        this.dataShards = dataShards;
        this.parityShards = parityShards;
        this.slices = new LiveSlice[dataShards + parityShards];
        this.beginTime = System.currentTimeMillis();
    }

    /**
     * @return 重复或不属于本子分组时返回false
     */
    public boolean addSlice(LiveSlice slice) {
        // With baseSeq 20, 4 data and 2 parity shards, slots 0 to 5 take seqs 20 to 25; seq 19 or
        // 26 falls outside and is rejected, as is a second slice for a filled slot.
        int slot = slice.seq - baseSeq;
        if (slot < 0 || slot >= slices.length || slices[slot] != null) {
            return false;
        }
        slices[slot] = slice;
        receivedCount++;
        return true;
    }

    /**
     * 收到的块数足够RS恢复
     */
    public boolean isComplete() {
        // Parity slices count as well as data slices, so 3 data slices plus 1 parity slice
        // complete a 4+2 sub-group.
        return receivedCount >= dataShards;
    }

    /**
     * Returns the live array; empty slots are null.
     */
    public LiveSlice[] getSlices() {
        return slices;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public int getSubGroupSeq() {
        return subGroupSeq;
    }

    public void setSubGroupSeq(int subGroupSeq) {
        this.subGroupSeq = subGroupSeq;
    }

    public int getDataShards() {
        return dataShards;
    }

    public void setDataShards(int dataShards) {
        this.dataShards = dataShards;
    }

    public int getParityShards() {
        return parityShards;
    }

    public void setParityShards(int parityShards) {
        this.parityShards = parityShards;
    }
}
