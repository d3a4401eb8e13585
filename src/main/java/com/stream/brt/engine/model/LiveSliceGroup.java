/*
 * Collects the slices of one group by seq and writes the rebuilt payload to an output stream. The
 * mode is set by the data shard count given to the constructor. With zero data shards, each slice
 * is counted directly, and the group is complete when all `count` slots are filled. An optional
 * slice-push mode lets writeSlice emit the contiguous prefix early. With data shards, slices go to
 * a LiveSliceSubGroup keyed by subGroupSeq, and readSliceTreeMap runs Reed-Solomon decoding per
 * subgroup, then strips a 4-byte length header and trailing padding. Callers feed addSlice until
 * isCompleted, then read.
 */
package com.stream.brt.engine.model;

import com.backblaze.erasure.ReedSolomon;
import com.stream.brt.engine.ResendStat;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * brt分组数据<br/>
 */
public class LiveSliceGroup {

    private static Logger logger = LoggerFactory.getLogger(LiveSliceGroup.class.getSimpleName());

    /** 分组基准seq **/
    private int groupBaseSeq;

    /** 总的slice数量 **/
    private int count;

    private int field32;

    private short groupBaseCount;

    private int exSeq;

    private int field44;

    private long sessionKey1;

    private long sessionKey2;

    /** 开始时间，用于统计分组开始时间 **/
    private long beginTime;

    /** 解码开始时间 **/
    private long decodeBeginTime;

    /** 解码结束时间 **/
    private long decodeEndTime;

    /** 发送开始时间 **/
    private long sendBeginTime;

    /** 发送结束时间 **/
    private long sendEndTime;

    /** 上次检查时间 **/
    private long lastCheckTime;

    /** 分组接收耗时 **/
    private long duration;

    /** 分组内丢失的包数量。 **/
    private int lostCount;

    /** 首次统计的丢失包数量。 **/
    private int firstLostCount;

    /** 重传轮数 **/
    private int resendRounds;

    /** 重传包数 **/
    private int resendCount;

    /** 丢包率 **/
    private int lostPercent;

    /** 首次统计的丢包率 **/
    private int firstLostPercent;

    /** RTT **/
    private int rtt;

    /** sequence for subGroup **/
    private int subGroupSeq;

    /** dataShards for subGroup **/
    private int subGroupDataShards;

    /** parityShards for subGroup **/
    private int subGroupParityShards;
    /** shards for subGroup **/
    private int subGroupShards;

    /** 统计使用的seq **/
    private int statSeq;

    /** 分组数据 **/
    private LiveSlice[] slices;

    /** 子分组表，key为subGroupSeq **/
    private final TreeMap<Integer, LiveSliceSubGroup> subGroupTreeMap;

    /** 已接受的Slice数量 **/
    private volatile int completedCount;

    /** 未收到的Slice seq集合 **/
    private Set<Integer> uncompletedSet;

    /**
     * Lifecycle marker changed only through setStatus; within this class only DROPPED is tested,
     * by isDropped.
     */
    public enum Status {
        // Status值类型
        // mark as collecting.
        DOWNLOADING,
        // mark as completed.
        COMPLETED,
        // mark as completed and read.
        READ,
        // mark as dropped.
        DROPPED,
    }

    /** 初始化状态 **/
    private boolean initStatus = false;

    /**
     * Every new group starts as DOWNLOADING, so isDropped is false until a caller sets DROPPED.
     */
    private Status status = Status.DOWNLOADING;

    private String connectionId;

    /** 如果有fec,所有分块数 **/
    private int totalShards = 0;
    /** 如果有fec,需要跟踪subSgroup重组情况 **/
    private Set<Integer> uncompletedSubGroups = new HashSet<>();
    /**
     * Stays null when there are no data shards; it is used only by the decode path, which that
     * mode never reaches.
     */
    private ReedSolomon reedSolomon;

    /** 是否直接写入模式，只有无FEC才能是slice push模式，有FEC必须是full group写入模式 */
    private boolean isSlicePushMode = false;

    /** 最大的连续seq号 */
    private int maxContinuousSeq = -1;
    /** 当前已输出的seq号 */
    private int currConsumedSeq = -1;

    /**
     * Uses a precomputed missing-seq set, 50 data shards, 10 parity shards and no slice push, so
     * groups built this way are in FEC mode and every slice must carry a non-negative subGroupSeq.
     */
    public LiveSliceGroup(int count) {
        this(count, true, 50, 10, false);
    }

    /**
     * The shard counts chosen here decide the whole behaviour of the group. A dataShards value of
     * 0 selects the plain path in addSlice, isCompleted and readSliceTreeMap; any positive value
     * selects the subgroup path.
     */
    public LiveSliceGroup(int count, boolean preCalcLeft, int dataShards, int parityShards, boolean isSlicePush) {
        this.count = count;
        // With preCalcLeft, the set starts as 0..count-1 and shrinks as slices arrive. Without it,
        // uncompletedSet stays null, getUncompletedSet returns null, and addSlice skips the
        // removals.
        if (preCalcLeft) {
            uncompletedSet = new HashSet<>(count);
            for (int i = 0; i < count; i++) {
                uncompletedSet.add(i);
            }
        }
        subGroupDataShards = dataShards;
        subGroupParityShards = parityShards;
        // Width of one subgroup in slices, for example 50 + 10 = 60. It is used both for subgroup
        // base seqs and for the shard-array size during decoding.
        subGroupShards = dataShards + parityShards;
        subGroupTreeMap = new TreeMap<>();
        slices = new LiveSlice[count];
        if (dataShards > 0) {
            reedSolomon = ReedSolomon.create(dataShards, parityShards);
        }

        // Start point for duration, which the plain path computes once the last slice arrives.
        beginTime = System.currentTimeMillis();
        this.isSlicePushMode = isSlicePush;
        // slice push only work for no fec
        if (dataShards > 0) {
            // writeSlice copies raw slice bytes in seq order, which only matches the payload when
            // no decoding is needed, so any positive data shard count turns push mode off.
            this.isSlicePushMode = false;
        }
    }

    public int getGroupBaseSeq() {
        return groupBaseSeq;
    }

    public void setGroupBaseSeq(int groupBaseSeq) {
        this.groupBaseSeq = groupBaseSeq;
    }

    public int getCount() {
        return count;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    public void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * 接收Slice数据。
     * Put slice with matching seq into group.
     *
     * @param slice
     *            Slice object to put into group.
     * @return True if success.
     */
    public boolean addSlice(LiveSlice slice) {
        // Rejects out-of-range seqs before any state changes; seq is used directly as the array
        // index.
        if (slice.seq < 0 || slice.seq >= slices.length) {
            return false;
        }

        // 包重复
        if (slices[slice.seq] != null) {
            // A second copy of a filled seq is refused, so completedCount counts each seq at most
            // once.
            return false;
        }
        if (subGroupDataShards != 0 && slice.subGroupSeq < 0) {
            // In FEC mode, subGroupSeq keys the subgroup map and sets the base seq, so a negative
            // value cannot be placed.
            return false;
        }
        // Stored before the mode split, so the array used by readSliceTreeMap and writeSlice sees
        // the slice in both modes.
        slices[slice.seq] = slice;

        // 无fec直接在这里处理completeCount
        if (subGroupDataShards == 0) {
            // Null when the group was built without preCalcLeft.
            if (uncompletedSet != null) {
                uncompletedSet.remove(slice.seq);
            }
            // slice push模式做连续序号更新，以便尽快吐出数据给下一级流水
            if (isSlicePushMode && maxContinuousSeq < count - 1) {
                // Advances the contiguous prefix while the next slot is filled. Example with count
                // 5, slots 0, 1 and 3 filled and max at 1: when slice 2 arrives, the loop moves
                // max to 3 and stops at empty slot 4. The break at count-1 keeps the loop from
                // indexing slices[count].
                while (slices[maxContinuousSeq + 1] != null) {
                    maxContinuousSeq++;
                    if (maxContinuousSeq == count - 1) {
                        break;
                    }
                }
            }
            // 连续序号先于计数更新：看到收齐的读者也能看到全部连续的slice
            completedCount++;

            // 任务完成
            if (isCompleted()) {
                // Measured only on this plain path; the FEC path never sets duration.
                duration = System.currentTimeMillis() - beginTime;
                if (logger.isDebug()) {
                    logger.debug("Completed group[%s] rec dur[%s]ms", getExSeq(), getDuration());
                }
            }
            return true;
        }

        // subGroupSeq : 全局Group中的第几个分组
        // subGroupDataShards : 数据块数量
        // subGroupParityShards : 校验块数量

        LiveSliceSubGroup subGroup = subGroupTreeMap.get(slice.subGroupSeq);

        // 记录此 subSlice 所在的分组
        if (subGroup == null) {
            // 获取第几个分组 * 每组分块数 = [分块是从第几个包开始的]
            int subGroupBaseSeq = slice.subGroupSeq * subGroupShards;
            // Base seq is subGroupSeq times the group's subgroup width, for example subgroup 2
            // with 60 shards starts at 120. The subgroup takes its shard counts from the slice
            // itself.
            subGroup = new LiveSliceSubGroup(subGroupBaseSeq, slice.subGroupDataShards, slice.subGroupParityShards);
            subGroup.setSubGroupSeq(slice.subGroupSeq);
            subGroup.setDataShards(slice.subGroupDataShards);
            subGroup.setParityShards(slice.subGroupParityShards);
            // Each newly seen subgroup adds a full subgroup width. For example, count 120 with
            // width 60 needs subgroups 0 and 1 both created before isCompleted can pass its
            // totalShards check.
            totalShards += subGroupShards;
            // Tracked as pending until the subgroup reports itself complete.
            uncompletedSubGroups.add(slice.subGroupSeq);
            // 把 SubGroup放到结果集中
            subGroupTreeMap.put(slice.subGroupSeq, subGroup);
        }

        // 判断addSlice是否添加成功, 跟踪填充 分组表
        boolean ret = subGroup.addSlice(slice);
        if (ret) {
            // Counted only when the subgroup accepts the slice, so in FEC mode completedCount
            // includes parity slices.
            completedCount++;
            if (subGroup.isComplete()) {
                // Once every subgroup has reached this point, the pending set is empty and
                // isCompleted can return true.
                uncompletedSubGroups.remove(slice.subGroupSeq);
            }
            if (uncompletedSet != null) {
                uncompletedSet.remove(slice.seq);
            }
        }
        return ret;
    }

    /**
     * 获取已接收的Slice数量。
     *
     * @return number of slices received.
     */
    public int getAvailableCount() {
        // Number of accepted slices; in FEC mode this includes parity, so it can differ from
        // count.
        return completedCount;
    }

    /**
     * 检查分组是否已收齐（有fec时按子分组是否全部完成判断）。
     */
    public boolean isCompleted() {
        // 若无fec，接收到总包数即可
        if (subGroupDataShards == 0) {
            // Exact match with count, which duplicate rejection in addSlice keeps reachable.
            return completedCount == count;
        } else {
            // 分块数不足总数，不得重组成功
            if (totalShards < count) {
                // Stops a group from passing before enough subgroups have even been seen.
                return false;
            }

            // 尚有失败块，不得重组成功
            if (uncompletedSubGroups.size() > 0) {
                // A subgroup still short of slices blocks completion even if every created
                // subgroup is past its first slice.
                return false;
            }
        }
        return true;
    }

    /**
     * 检查Group是否被标记为"丢弃"。
     *
     * @return true if group is marked dropped.
     */
    public boolean isDropped() {
        return status == Status.DROPPED;
    }

    /**
     * Logs at error level one line per subgroup (in subGroupSeq order) with its missing data and
     * parity positions, then a summary for the group. A null slot at index j counts as data when j
     * is below the subgroup's data shard count, otherwise as parity. The percentage is truncated,
     * for example 7 missing of 60 gives 11%.
     */
    public void detail(String scene) {
        StringBuilder s = new StringBuilder();

        // 遍历正在收的分组
        for (LiveSliceSubGroup group : getSubGroups()) {
            s.append("subGroup[").append(group.getSubGroupSeq()).append("]: ");
            s.append("slices[").append(group.getSlices().length).append("], ");
            s.append(" isComplete[").append(group.isComplete()).append("], ");
            s.append("time[").append(System.currentTimeMillis() - group.getBeginTime()).append("ms], ");

            s.append("dataShards[").append(group.getDataShards()).append("], ")
                    .append("parityShards[").append(group.getParityShards()).append("], ");

            // 找出丢失的数据块和校验块
            LiveSlice[] slices = group.getSlices();
            int dataShards = group.getDataShards();
            List<Integer> missDataMask = new ArrayList<>();
            List<Integer> missParityMask = new ArrayList<>();
            for (int j = 0; j < subGroupShards; j++) {
                if (slices[j] == null) {
                    if (j < dataShards) {
                        missDataMask.add(j);
                    } else {
                        missParityMask.add(j);
                    }
                }
            }
            s.append("Miss Data[").append(missDataMask.size()).append("], ");
            s.append("Parity[").append(missParityMask.size()).append("], ");
            // 汇总失败数 / 分组总块数
            s.append("[ ").append(missDataMask.size() + missParityMask.size()).append("/").append(subGroupShards);
            s.append(" (").append((int)(100 * (missDataMask.size() + missParityMask.size()) / (double)subGroupShards)).append("%)]\n");
        }

        logger.error("%s [grp#%d]: %d/%d, resendCnt[%d], isComplete[%s], uncompleted:%d/%d, detail:\n%s\nuncompleteSlices[%d]:\n",
                scene, exSeq, subGroupShards, count, lostCount, isCompleted(), uncompletedSubGroups.size(),
                subGroupTreeMap.size(), s.toString(), uncompletedSet == null ? 0 : uncompletedSet.size());
    }

    /**
     * 获取Group中存储的Slice。
     * Get slices of the group.
     *
     * @return array filled with slices.
     */
    public LiveSlice[] getSliceTreeMap() {
        // Returns the live internal array, so writes through it change this group's slots.
        return this.slices;
    }

    /**
     * 获取Group中存储的SGroup。
     * Get sub group map of the group.
     *
     * @return TreeMap filled with sub groups.
     */
    public TreeMap<Integer, LiveSliceSubGroup> getSubGroupTreeMap() {
        // Returns the live map, not a copy.
        return this.subGroupTreeMap;
    }

    /**
     * 分组读取。从LiveSliceGroup中读取数据到给定输出流。
     * Read data from group one by one to given output stream.
     *
     * @param mediaCode
     *            media code used in logs
     * @param os
     *            target output stream
     */
    public void readSliceTreeMap(String mediaCode, OutputStream os) throws IOException {
        // 无fec处理
        if (subGroupDataShards == 0) {
            // Writes each slot in seq order and dereferences every slot, so it expects all slots
            // filled, as after isCompleted. A filled slot whose data is null is logged and
            // skipped. Send times bracket only these writes.
            sendBeginTime = System.currentTimeMillis();
            for (LiveSlice slice : slices) {
                byte[] data = slice.data;
                if (data != null) {
                    os.write(data);
                }
                else {
                    logger.error("[%s] Error slice without data.group:%s, seq:%s", mediaCode, slice.groupSeq, slice.seq);
                }
            }
            sendEndTime = System.currentTimeMillis();
            return;
        }
        // FEC mode ignores the raw array order and rebuilds data from the subgroups instead.
        readWithRSSliceTreeMap(os);
    }

    /**
     * slice push模式下，把已连续收到且尚未输出的Slice写到给定输出流。
     *
     * @param os
     *            target output stream
     * @return number of slices written.
     */
    public int writeSlice(OutputStream os) throws IOException {
        // Push output is valid only for plain groups that were built with isSlicePush.
        if (!isSlicePushMode) {
            logger.error("writeSlice only available in slice push mode!");
            throw new IOException("writeSlice only available in slice push mode!");
        }

        if (subGroupDataShards > 0) {
            logger.error("writeSlice only work without fec!");
            throw new IOException("writeSlice only work without fec!");
        }

        // Reads the prefix end once, so the loop bound and the new currConsumedSeq agree. Example:
        // consumed 2, max 6 writes slots 3 to 6, returns 4 and sets consumed to 6; a repeat call
        // before new slices arrive returns 0.
        int tmpMaxContinuousSeq = maxContinuousSeq;
        int tmpCurrConsumedSeq = currConsumedSeq + 1;
        // Also covers the start state, where both values are -1 and nothing is written.
        if (tmpMaxContinuousSeq > currConsumedSeq) {
            for (int i = tmpCurrConsumedSeq; i <= tmpMaxContinuousSeq; i++) {
                byte[] data = slices[i].data;
                if (data != null) {
                    os.write(data);
                }
            }

            int tmpCount = tmpMaxContinuousSeq - tmpCurrConsumedSeq + 1;
            // Only the seqs written here move forward, so the next call resumes right after them.
            currConsumedSeq = tmpMaxContinuousSeq;

            logger.info("brt-engine, push group[%d] all[%d-%d] slice[%d,%d-%d]", exSeq, count,
                    currConsumedSeq + 1, tmpCount, tmpCurrConsumedSeq, tmpMaxContinuousSeq);
            return tmpCount;
        } else {
            return 0;
        }
    }

    public int getF32() {
        return field32;
    }

    public void setF32(int field32) {
        this.field32 = field32;
    }

    public short getGroupBaseCount() {
        return groupBaseCount;
    }

    public void setGroupBaseCount(short groupBaseCount) {
        this.groupBaseCount = groupBaseCount;
    }
    public int getExSeq() {
        return exSeq;
    }

    public void setExSeq(int exSeq) {
        this.exSeq = exSeq;
    }

    public int getF44() {
        return field44;
    }

    public void setF44(int field44) {
        this.field44 = field44;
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

    public int getLostCount() {
        return lostCount;
    }

    public void setLostCount(int lostCount) {
        this.lostCount = lostCount;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public Set<Integer> getUncompletedSet() {
        return uncompletedSet;
    }

    public boolean isInitStatus() {
        return initStatus;
    }

    public void setInitStatus(boolean initStatus) {
        this.initStatus = initStatus;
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

    public int getSubGroupShards() {
        return subGroupShards;
    }

    public void setSubGroupParityShards(int subGroupParityShards) {
        this.subGroupParityShards = subGroupParityShards;
    }

    /**
     * Copies the values while holding the map's lock, in ascending subGroupSeq order because
     * TreeMap orders values by key; callers then iterate the copy.
     */
    private List<LiveSliceSubGroup> getSubGroups() {
        synchronized (subGroupTreeMap) {
            return new ArrayList<>(subGroupTreeMap.values());
        }
    }

    public long getDecodeBeginTime() {
        return decodeBeginTime;
    }

    public void setDecodeBeginTime(long decodeBeginTime) {
        this.decodeBeginTime = decodeBeginTime;
    }

    public long getDecodeEndTime() {
        return decodeEndTime;
    }

    public void setDecodeEndTime(long decodeEndTime) {
        this.decodeEndTime = decodeEndTime;
    }

    public long getSendBeginTime() {
        return sendBeginTime;
    }

    public void setSendBeginTime(long sendBeginTime) {
        this.sendBeginTime = sendBeginTime;
    }

    public long getSendEndTime() {
        return sendEndTime;
    }

    public void setSendEndTime(long sendEndTime) {
        this.sendEndTime = sendEndTime;
    }

    public int getLostPercent() {
        return lostPercent;
    }

    public void setLostPercent(int lostPercent) {
        this.lostPercent = lostPercent;
    }

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public int getStatSeq() {
        return statSeq;
    }

    public void setStatSeq(int statSeq) {
        this.statSeq = statSeq;
    }

    public int getResendRounds() {
        return resendRounds;
    }

    public void setResendRounds(int resendRounds) {
        this.resendRounds = resendRounds;
    }

    public int getFirstLostCount() {
        return firstLostCount;
    }

    public void setFirstLostCount(int firstLostCount) {
        this.firstLostCount = firstLostCount;
    }

    public int getFirstLostPercent() {
        return firstLostPercent;
    }

    public void setFirstLostPercent(int firstLostPercent) {
        this.firstLostPercent = firstLostPercent;
    }

    public int getResendCount() {
        return resendCount;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

    /**
     * 使用RS编码读取数据
     */
    private void readWithRSSliceTreeMap(OutputStream os) throws IOException {

        // Totals summed over all subgroups for statistics; only the lost count, lost percent and
        // time fields are stored at the end.
        int realDataSize = 0;
        int writtenBytes = 0;
        int dataShards = 0;
        int parityShards = 0;
        int shardsDataSize = 0;
        int shardsParitySize = 0;
        int paddingBytes = 0;
        long decCost1st = 0;
        long decCost = 0;
        long sndCost = 0;
        int lostCnt = 0;

        // Start of the whole decode-and-write pass; decode and send times are later derived from
        // it plus the summed costs.
        decodeBeginTime = System.currentTimeMillis();
        // 遍历分组
        for (LiveSliceSubGroup group : getSubGroups()) {
            // 存放data和parity的块数组
            LiveSlice[] slices = group.getSlices();
            // Sized by the group's subgroup width, and each subgroup's slice array is read over
            // that same range.
            byte[][] shards = new byte[subGroupShards][];
            boolean[] shardPresent = new boolean[subGroupShards];
            // 重校验用
            int shardSize = 0;

            int grpRealDataSize = 0;
            int grpWrittenBytes = 0;
            int grpShardsDataSize = 0;
            int grpShardsParitySize = 0;
            int grpPaddingBytes = 0;
            long grpDecCost = 0;

            long startTime = System.currentTimeMillis();

            // 根据数据包对<数组下标,数据包>进行信息填充
            for (int i = 0; i < subGroupShards; i++) {
                // The first present shard fixes shardSize, and every later present shard must
                // match it.
                if (slices[i] != null) {
                    // 保存数据块、校验块
                    shards[i] = slices[i].data;
                    if (shardSize == 0) {
                        // 每个块都要等长，否则下面会数组越界
                        shardSize = slices[i].data.length;
                    } else if (slices[i].data.length != shardSize) {
                        // Unequal shard lengths abort the whole read, since Reed-Solomon needs
                        // equal-length shards.
                        throw new IndexOutOfBoundsException();
                    }
                    // 标记该块已收到
                    shardPresent[i] = true;
                }
            }

            // 将丢失的包部分进行填充，填充空数据（内容由解码恢复）
            for (int i = 0; i < subGroupShards; i++) {
                if (!shardPresent[i]) {
                    // Missing shards become zeroed buffers of shardSize for the decoder to fill.
                    // lostCnt counts missing data and parity shards across all subgroups.
                    shards[i] = new byte[shardSize];
                    lostCnt++;
                }
            }

            // 恢复丢失的块
            reedSolomon.decodeMissing(shards, shardPresent, 0, shardSize);

            // Covers filling the shards and decoding for this subgroup.
            grpDecCost = System.currentTimeMillis() - startTime;
            if (decCost1st == 0) {
                decCost1st = System.currentTimeMillis() - decodeBeginTime;
            }

            // 记录原始数据大小：[解码后的块大小] * [块数量]
            grpShardsDataSize = shardSize * subGroupDataShards;
            // Only data shards are written out; parity is kept here only for statistics.
            grpShardsParitySize = shardSize * subGroupParityShards;
            startTime = System.currentTimeMillis();
            // Writes data shards in index order, so the recovered payload comes out in its
            // original order.
            for (int i = 0; i < subGroupDataShards; i++) {
                byte[] shard = shards[i];

                // 第一块需要裁剪出有效数据大小，后续可以直接写出
                if (grpRealDataSize == 0) {
                    // 复原真实大小（取回原始数据前面 4byte）
                    byte[] realSize = new byte[4];
                    System.arraycopy(shard, 0, realSize, 0, 4);
                    // The first 4 bytes of the first data shard hold the payload length, read as a
                    // big-endian int, which is ByteBuffer's default order.
                    grpRealDataSize = ByteBuffer.wrap(realSize).getInt();

                    // 校验真实大小是否合法
                    if (grpRealDataSize <= 0 || grpRealDataSize > grpShardsDataSize - 4) {
                        // Length must fit after the header. Example: shardSize 1000 with 50 data
                        // shards gives 50000, so valid lengths are 1 to 49996.
                        throw new IndexOutOfBoundsException();
                    }

                    // 前 4 byte为真实大小，直接跳掉；数据可能在第一块内结束
                    grpWrittenBytes = Math.min(shard.length - realSize.length, grpRealDataSize);
                    // The first shard contributes at most shardSize-4 bytes from offset 4.
                    // Example: size 1000 and length 2500 writes 996 bytes.
                    os.write(shard, realSize.length, grpWrittenBytes);
                } else {
                    // 因为无法保证[每个数据块] * [个数] = [原始数据]大小，可能需要对最后一个数据块裁剪
                    // 第一种情况：整块都是真实数据，正常写入即可
                    if (grpWrittenBytes + shard.length <= grpRealDataSize) {

                        // Continuing the example: 996 + 1000 = 1996 ≤ 2500, so the second shard is
                        // written whole.
                        os.write(shard);
                        grpWrittenBytes += shard.length;
                    } else if (grpWrittenBytes < grpRealDataSize) {
                        // 第二种情况：该块是数据/填充混合，只写出剩余的真实数据
                        int lastEndBytes = grpRealDataSize - grpWrittenBytes;
                        // Third shard: 1996 + 1000 > 2500, so only 504 bytes are written and 496
                        // count as padding; every later shard is all padding.
                        os.write(shard, 0, lastEndBytes);
                        grpWrittenBytes += lastEndBytes;

                        // 后续的 [填充] 不会再写，记下填充数据大小
                        grpPaddingBytes += shard.length - lastEndBytes;
                    } else {
                        // 第三种情况确认：先前已写完真数据，接下来都是填充数据
                        grpPaddingBytes += shard.length;
                    }
                }
            }
            // Only the write time is summed; decoding time is kept apart in grpDecCost.
            sndCost += System.currentTimeMillis() - startTime;

            // 记录即可
            realDataSize += grpRealDataSize;
            writtenBytes += grpWrittenBytes;
            dataShards += subGroupDataShards;
            parityShards += subGroupParityShards;
            shardsDataSize += grpShardsDataSize;
            shardsParitySize += grpShardsParitySize;
            paddingBytes += grpPaddingBytes;
            decCost += grpDecCost;
        }

        // 汇总解码和发送时间
        decodeEndTime = decodeBeginTime + decCost;
        // Times are rebuilt from summed costs, placing all sending after all decoding even though
        // writes follow each subgroup's decode.
        sendBeginTime = decodeEndTime;
        sendEndTime = sendBeginTime + sndCost;

        lostCount = lostCnt;
        // Truncated integer percent, for example 6 lost of 2 × 60 shards gives 5. With no
        // subgroups the divisor is 0 and this throws ArithmeticException.
        lostPercent = 100 * lostCnt / (dataShards + parityShards);
        // Recorded only while still zero, so the first read with losses fixes it; a read with no
        // losses leaves it open for a later read.
        if (firstLostCount == 0) {
            firstLostCount = lostCount;
        }
        if (firstLostPercent == 0) {
            firstLostPercent = lostPercent;
        }
        // Taken from the static ResendStat value at read time, not measured per group.
        rtt = ResendStat.getRtt();

    }
}
