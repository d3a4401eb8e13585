/*
 * Mutable carrier for one resend request's round-trip time, loss percentage and the slices to
 * resend, held both as a set and as an array. The setters store the given objects as they are, so
 * the set and the array are shared with the caller, and setting one does not update the other.
 */
package com.stream.brt.engine.model;

import java.util.Set;

/**
 * 重传请求携带的信息：rtt、丢包率和需要重传的分片
 */
public class ResendStatInfo {
    private int rtt;
    private int lostPercent;
    private Set<Integer> resendSet;
    private int[] resendArray;

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public int getLostPercent() {
        return lostPercent;
    }

    public void setLostPercent(int lostPercent) {
        this.lostPercent = lostPercent;
    }

    public Set<Integer> getResendSet() {
        return resendSet;
    }

    public void setResendSet(Set<Integer> resendSet) {
        this.resendSet = resendSet;
    }

    public int[] getResendArray() {
        return resendArray;
    }

    public void setResendArray(int[] resendArray) {
        this.resendArray = resendArray;
    }
}
