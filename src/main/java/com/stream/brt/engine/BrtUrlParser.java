package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo;
import com.stream.brt.engine.model.BrtUrlInfo.ServerInfo;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 解析 brt://h:p,h:p;h:p/mediaCode?token=..&time=..&valid=..
 * 分组之间以';'分隔，组内以','分隔，没有端口时为0。
 */
public class BrtUrlParser {

    public static BrtUrlInfo parse(String url) throws Exception {
        int schemeEnd = url.indexOf("://");
        // A missing "://" and an empty scheme, such as "://host", both fail here.
        if (schemeEnd <= 0) {
            throw new IllegalArgumentException("Invalid brt url: " + url);
        }
        String scheme = url.substring(0, schemeEnd);
        String rest = url.substring(schemeEnd + 3);

        String query = "";
        int queryPos = rest.indexOf('?');
        if (queryPos >= 0) {
            query = rest.substring(queryPos + 1);
            rest = rest.substring(0, queryPos);
        }
        String path = "";
        int pathPos = rest.indexOf('/');
        if (pathPos >= 0) {
            // Everything after the first '/' is the path, so "m/n" gives the path "m/n".
            path = rest.substring(pathPos + 1);
            rest = rest.substring(0, pathPos);
        }

        List<List<ServerInfo>> groups = new ArrayList<>();
        // StringUtils.split treats adjacent separators as one and drops empty tokens, so "a;;b"
        // gives two groups and an empty host part gives no groups.
        for (String group : StringUtils.split(rest, ';')) {
            List<ServerInfo> servers = new ArrayList<>();
            for (String server : StringUtils.split(group, ',')) {
                server = server.trim();
                // The last ':' separates the port; a non-numeric port makes parseInt throw
                // NumberFormatException out of parse.
                int portPos = server.lastIndexOf(':');
                if (portPos < 0) {
                    servers.add(new ServerInfo(server, 0));
                } else {
                    servers.add(new ServerInfo(server.substring(0, portPos),
                            Integer.parseInt(server.substring(portPos + 1))));
                }
            }
            groups.add(servers);
        }

        Map<String, String> params = new LinkedHashMap<>();
        // An empty query yields no pairs. A pair without '=' gets an empty value. A repeated key
        // keeps the last value but stays at its first position in the LinkedHashMap.
        for (String pair : StringUtils.split(query, '&')) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder also turns '+' into a space.
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return new BrtUrlInfo(scheme, groups, path, params);
    }
}
