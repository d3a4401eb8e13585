/*
 * Checks ValueProvider.val, which converts a merged string map to the type of the given default
 * and falls back to that default. Also checks BrtUrlParser.parse, which splits a URL into scheme,
 * server groups, path and percent-decoded query parameters.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo;
import com.stream.brt.engine.model.BrtUrlInfo.ServerInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ValueAndUrlTest {

    private static ValueProvider provider(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException at
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        ValueProvider provider = new ValueProvider();
        provider.merge(map);
        return provider;
    }

    @Test
    public void valConvertsStoredStringToTheDefaultsType() {
        ValueProvider p = provider("i", " 42 ", "s", "7", "l", "5000000000", "d", "2.5",
                "b", " TRUE ", "str", " a b ");
        assertEquals(Integer.valueOf(42), p.val("i", 1));
        assertEquals(Short.valueOf((short) 7), p.val("s", (short) 1));
        // 5000000000 is beyond int range, so this parses only because the long default asks for a
        // Long.
        assertEquals(Long.valueOf(5000000000L), p.val("l", 1L));
        assertEquals(Double.valueOf(2.5), p.val("d", 1.0));
        assertEquals(Boolean.TRUE, p.val("b", false));
        assertEquals(" a b ", p.val("str", "x"));
    }

    @Test
    public void valGivesTheDefaultForMissingOrUnparsableValues() {
        // Each value fails for its type: "4x" is not a number, 70000 exceeds the short maximum of
        // 32767, "abc" is not a double, and "yes" is expected to give the default.
        ValueProvider p = provider("i", "4x", "s", "70000", "d", "abc", "b", "yes");
        assertEquals(Integer.valueOf(9), p.val("missing", 9));
        assertEquals(Integer.valueOf(9), p.val("i", 9));
        assertEquals(Short.valueOf((short) 3), p.val("s", (short) 3));
        assertEquals(Double.valueOf(1.5), p.val("d", 1.5));
        assertEquals(Boolean.TRUE, p.val("b", true));
    }

    @Test
    public void parseSplitsGroupsServersPathAndParams() throws Exception {
        // Commas separate the servers of one group and semicolons separate groups. The space
        // before s2 is dropped, and a server without a port gets 0. In the query, %2B and %3D
        // decode to + and =, + decodes to a space, and cb keeps its "://" and slashes.
        BrtUrlInfo info = BrtUrlParser.parse(
                "brt://s1:21000, s2;s3:7/live1?token=a%2Bb%3D&time=1700000000&valid=5&note=x+y&cb=http://h/p");
        assertEquals("brt", info.getScheme());
        assertEquals(Arrays.asList(
                Arrays.asList(new ServerInfo("s1", 21000), new ServerInfo("s2", 0)),
                Arrays.asList(new ServerInfo("s3", 7))), info.getServerInfos());
        assertEquals("live1", info.getPath());
        Map<String, String> params = info.getParamMap();
        assertEquals("a+b=", params.get("token"));
        assertEquals("1700000000", params.get("time"));
        assertEquals("5", params.get("valid"));
        assertEquals("x y", params.get("note"));
        assertEquals("http://h/p", params.get("cb"));
        // Exactly the five given parameters are kept, with nothing added for the scheme or the
        // path.
        assertEquals(5, params.size());

        // no path: the query still splits off, the path is empty
        BrtUrlInfo bare = BrtUrlParser.parse("brt://s4?token=t");
        assertEquals(Arrays.asList(Arrays.asList(new ServerInfo("s4", 0))), bare.getServerInfos());
        assertEquals("", bare.getPath());
        assertEquals("t", bare.getParamMap().get("token"));
    }
}
