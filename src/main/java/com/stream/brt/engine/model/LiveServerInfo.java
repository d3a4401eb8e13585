/*
 * Plain holder for one server's ip, port, health flag and last-use time.
 */
package com.stream.brt.engine.model;

public class LiveServerInfo {

    public String ip;

    public int port;

    public boolean statusGood = false;

    public long lastUseTime;

}
