/*
 * Supplies server information for a stream: fetches the URL info, chooses the best of several
 * server groups, and stops pending requests on shutdown.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo;

import java.util.List;

public interface UdpServerProvider {

    public static interface Ping {

        long ping(List<BrtUrlInfo.ServerInfo> serverAddrs) throws Exception;
    }

    BrtUrlInfo getBrtUrlInfo() throws Exception;

    List<BrtUrlInfo.ServerInfo> best(List<List<BrtUrlInfo.ServerInfo>> serverGroups) throws Exception;

    // stop all request to shutdown
    void shutdown();
}
