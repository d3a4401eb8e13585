package com.stream.brt.engine.model;

public class LiveSliceEffi extends LiveSlice {
    /** 起始位置 **/
    public int start;
    /** 数据长度 **/
    public int length;

    /**
     * 获取存储的数据。调用者需提供一个buff，把数据放进去。
     *
     * @param dstBuff 接收的buff
     * @param dstStart 开始写入位置
     * @return 写入数据成功
     */
    boolean getSliceData(byte[] dstBuff, int dstStart) {
        if (null == data) {
            return false;
        }
        if (dstBuff.length - dstStart < length) {
            return false;
        }
        System.arraycopy(data, start, dstBuff, dstStart, length);
        return true;
    }
}
