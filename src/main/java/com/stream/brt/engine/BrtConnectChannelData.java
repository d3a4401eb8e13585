/*
 * Tracks the slice groups one connection channel is receiving, keyed and sorted by group seq, and
 * refuses slices of recently removed groups so a late slice cannot rebuild a finished or dropped
 * group. addSlice creates a group when the first slice of a new seq arrives. removeGroup deletes a
 * group and records its seq in a bounded history. Every method that touches the map or the history
 * is synchronized, so both change together under this object's lock.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.LiveSlice;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.prot.LivePacketHeader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;

/**
 * 一个channel正在接收的分组，按分组seq排序。记住最近删除的keepOverdueSize个分组，
 * 它们迟到的slice不再组成新分组。
 */
public class BrtConnectChannelData {

    /**
     * Length of the removed-seq history; 0 keeps none, so any late slice can recreate its group.
     */
    private final int keepOverdueSize;
    private final TreeMap<Integer, LiveSliceGroup> groups = new TreeMap<>();
    /**
     * The oldest removed seq is at the head; addSlice checks membership with a linear scan.
     */
    private final Deque<Integer> removedGroupSeqs = new ArrayDeque<>();
    private int channelId;
    private long startTime;

    public BrtConnectChannelData(int keepOverdueSize) {
        this.keepOverdueSize = keepOverdueSize;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public synchronized int getGroupCount() {
        return groups.size();
    }

    /**
     * @return 最早分组的seq，没有分组时返回-1
     */
    public synchronized int getFirstGroupSeq() {
        return groups.isEmpty() ? -1 : groups.firstKey();
    }

    public synchronized LiveSliceGroup getGroup(int groupSeq) {
        return groups.get(groupSeq);
    }

    public synchronized List<LiveSliceGroup> getGroupList() {
        // Returns a snapshot copy ordered by seq, so callers can iterate without holding the lock.
        return new ArrayList<>(groups.values());
    }

    public synchronized void removeGroup(int groupSeq) {
        // Only a seq that really held a group enters the history, so removing an unknown seq does
        // not push out real entries.
        if (groups.remove(groupSeq) == null) {
            return;
        }
        removedGroupSeqs.addLast(groupSeq);
        // Trims from the oldest end: with keepOverdueSize 2, removing 5, 6 and 7 leaves [6, 7],
        // and a late slice of group 5 would start a new group 5.
        while (removedGroupSeqs.size() > keepOverdueSize) {
            removedGroupSeqs.removeFirst();
        }
    }

    /**
     * 把slice加入所属分组，分组不存在时由slice和包头新建
     *
     * @return 重复的slice或已删除分组的slice返回false
     */
    public synchronized boolean addSlice(LiveSlice slice, LivePacketHeader header, String connectionId,
            Performance performance, boolean isSlicePushMode) {
        if (removedGroupSeqs.contains(slice.groupSeq)) {
            return false;
        }
        LiveSliceGroup group = groups.get(slice.groupSeq);
        if (group == null) {
            // The first slice to arrive defines the group's size and FEC layout, and its packet
            // header supplies the base seq, buffer count and session keys; later slices with the
            // same seq do not change them.
            group = new LiveSliceGroup(slice.groupCount, true, slice.subGroupDataShards,
                    slice.subGroupParityShards, isSlicePushMode);
            group.setExSeq(slice.groupSeq);
            group.setGroupBaseSeq(header.getGroupBaseSeq());
            group.setGroupBaseCount(header.getGroupBufferCount());
            group.setSessionKey1(header.getSessionKey1());
            group.setSessionKey2(header.getSessionKey2());
            group.setConnectionId(connectionId);
            group.setStatSeq(slice.statSeq);
            group.setInitStatus(true);
            // Started only when the group is created, so once per group seq.
            performance.begin("LiveSliceGroup", slice.groupSeq);
            groups.put(slice.groupSeq, group);
        }
        return group.addSlice(slice);
    }
}
