/*
 * Group that also holds a caller-supplied byte array with a start offset and length, plus a block
 * sequence number. It uses the one-argument parent constructor, so the 50 data and 10 parity shard
 * FEC defaults apply.
 */
package com.stream.brt.engine.model;

public class LiveSliceGroupEffi extends LiveSliceGroup{

    private byte[] data;
    private int start;
    private int length;

    private int blockSeq;

    public LiveSliceGroupEffi(int expectSize, byte[] data, int start, int length) {
        super(expectSize);
        this.data = data;
        this.start = start;
        this.length = length;
    }

    public int getBigBlockSeq() {
        return blockSeq;
    }

    public void setBigBlockSeq(int blockSeq) {
        this.blockSeq = blockSeq;
    }

    public byte[] getBlockData() {
        return this.data;
    }

    public int getStart() {
        return this.start;
    }

    public int getLength() {
        return this.length;
    }
}
