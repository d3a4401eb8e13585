/*
 * Holds the groups the engine has finished receiving and still has to hand to the player, ordered
 * by exSeq so the lowest is output first. addGroup refuses a seq that is already queued or was
 * recently removed. removeGroup records removed seqs in a history bounded by
 * BrtEngineConfig.brtKeepOverdueSize. Every method locks this object.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.LiveSliceGroup;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

/**
 * 引擎待输出给播放器的分组队列，按exSeq排序，线程安全。连接在分组收齐后仍会报告它迟到的slice，
 * 所以记住最近移出的brtKeepOverdueSize个分组，不再接受它们。
 */
public class BrtEngineChannelData {

    private final TreeMap<Integer, LiveSliceGroup> groups = new TreeMap<>();
    private final Deque<Integer> removedGroupSeqs = new ArrayDeque<>();

    /**
     * @return 分组已在队列中或刚移出时返回false
     */
    public synchronized boolean addGroup(LiveSliceGroup group) {
        if (groups.containsKey(group.getExSeq()) || removedGroupSeqs.contains(group.getExSeq())) {
            return false;
        }
        groups.put(group.getExSeq(), group);
        return true;
    }

    public synchronized LiveSliceGroup getFirstGroup() {
        Map.Entry<Integer, LiveSliceGroup> first = groups.firstEntry();
        return first == null ? null : first.getValue();
    }

    /**
     * slice push模式：队首分组，无论是否收齐，其已连续的slice可以先输出
     */
    public synchronized LiveSliceGroup getFirstGroup2() {
        // Same lookup as getFirstGroup; partial output of the head group is left to the caller.
        return getFirstGroup();
    }

    public synchronized void removeGroup(LiveSliceGroup group) {
        // The two-argument remove deletes only when the seq still maps to an equal group, so a
        // stale instance with a reused seq leaves both the queue and the history untouched.
        if (groups.remove(group.getExSeq(), group)) {
            removedGroupSeqs.addLast(group.getExSeq());
            // The limit is read at every removal, so a lowered config value shrinks the history on
            // the next removal.
            while (removedGroupSeqs.size() > BrtEngineConfig.brtKeepOverdueSize) {
                removedGroupSeqs.removeFirst();
            }
        }
    }

    public synchronized int getGroupCount() {
        return groups.size();
    }
}
