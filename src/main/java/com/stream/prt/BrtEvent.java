/*
 * An immutable value holding a channel id, an event code and two strings. All fields are final and
 * set only in the constructor, so another thread sees them fully once construction has finished.
 */
package com.stream.prt;

/**
 * 引擎事件，从native回调线程排队交给工作线程
 */
public class BrtEvent {
    private final int channelId;
    private final int event;
    private final String param;
    private final String desc;

    public BrtEvent(int channelId, int event, String param, String desc) {
        this.channelId = channelId;
        this.event = event;
        this.param = param;
        this.desc = desc;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getEvent() {
        return event;
    }

    public String getParam() {
        return param;
    }

    public String getDesc() {
        return desc;
    }
}
