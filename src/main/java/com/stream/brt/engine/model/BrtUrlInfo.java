/*
 * Parsed form of a brt URL as produced by BrtUrlParser: scheme, server groups, path and query
 * parameters. ServerInfo holds one host and port with value equality, so equal addresses match in
 * sets and maps whatever the instance.
 */
package com.stream.brt.engine.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * brt地址：brt://h:p,h:p;h:p/mediaCode?k=v
 */
public class BrtUrlInfo {

    /**
     * 一个服务器地址，按值比较
     */
    public static class ServerInfo {
        public String host;
        public int port;

        public ServerInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ServerInfo)) {
                return false;
            }
            ServerInfo other = (ServerInfo) o;
            // Compares port and host; a null host compares without failing.
            return port == other.port && Objects.equals(host, other.host);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port);
        }

        @Override
        public String toString() {
            // Same host:port form that BrtUrlParser reads, with port 0 when none was given.
            return host + ":" + port;
        }
    }

    private final String scheme;
    private final List<List<ServerInfo>> serverInfos;
    private final String path;
    private final Map<String, String> paramMap;

    public BrtUrlInfo(String scheme, List<List<ServerInfo>> serverInfos, String path, Map<String, String> paramMap) {
        this.scheme = scheme;
        // Stores the caller's lists and map as given; the getters return those same objects.
        this.serverInfos = serverInfos;
        this.path = path;
        this.paramMap = paramMap;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * 服务器分组，每组是一个服务器列表
     */
    public List<List<ServerInfo>> getServerInfos() {
        return serverInfos;
    }

    /**
     * 媒体码，不含'/'
     */
    public String getPath() {
        return path;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }
}
