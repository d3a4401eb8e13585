package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The providers share their history statics, so each test uses hosts of its own.
 */
public class ServerSelectTest {

    // holds the ping timer inside its first ping, so no ping result changes a group's flags
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<DefaultUdpServerProvider> providers = new ArrayList<>();

    @Before
    public void setUp() {
        BrtEngineConfig.brtSelServerStrategy = "s";
    }

    @After
    public void tearDown() {
        for (DefaultUdpServerProvider provider : providers) {
            provider.shutdown();
        }
        release.countDown();
    }

    private DefaultUdpServerProvider provider(String url) throws Exception {
        DefaultUdpServerProvider provider = new DefaultUdpServerProvider(url, servers -> {
            release.await();
            return 0;
        }, new Performance(false));
        providers.add(provider);
        return provider;
    }

    @SafeVarargs
    private static List<List<ServerInfo>> groups(List<ServerInfo>... groups) {
        return new ArrayList<>(Arrays.asList(groups));
    }

    @Test
    public void sequenceStrategySkipsExcludedGroupsUntilAllAreExcluded() throws Exception {
        DefaultUdpServerProvider provider = provider("brt://seq-a:1,seq-a2:1;seq-b:2;seq-c:3/live?token=t");
        List<List<ServerInfo>> all = provider.getBrtUrlInfo().getServerInfos();
        List<ServerInfo> a = all.get(0);
        List<ServerInfo> b = all.get(1);
        List<ServerInfo> c = all.get(2);

        assertEquals(a, provider.best(groups()));
        assertEquals(b, provider.best(groups(a)));
        assertEquals(c, provider.best(groups(a, b)));
        assertTrue(provider.best(groups(a, b, c)).isEmpty());
        // a group once excluded stays behind normal ones; with none normal left the first
        // group not excluded is taken
        assertEquals(a, provider.best(groups(c)));

        // a group with no server is passed over
        DefaultUdpServerProvider withEmpty = provider("brt://,;seq-d:4/live");
        assertEquals(withEmpty.getBrtUrlInfo().getServerInfos().get(1), withEmpty.best(groups()));
    }

    @Test
    public void chosenGroupSticksWhileInTheUrlAndNotExcluded() throws Exception {
        DefaultUdpServerProvider first = provider("brt://stk-a:1;stk-b:2/live");
        DefaultUdpServerProvider reversed = provider("brt://stk-b:2;stk-a:1/live");
        DefaultUdpServerProvider other = provider("brt://stk-c:3;stk-d:4/live");
        List<ServerInfo> a = first.getBrtUrlInfo().getServerInfos().get(0);
        List<ServerInfo> b = first.getBrtUrlInfo().getServerInfos().get(1);

        assertEquals(a, first.best(groups()));
        // sequence order alone would give b here
        assertEquals(a, reversed.best(groups()));
        // a choice that is not among the URL's groups is not used
        assertEquals(other.getBrtUrlInfo().getServerInfos().get(0), other.best(groups()));
        // excluding the sticky choice ends the stickiness
        assertEquals(a, first.best(groups()));
        assertEquals(b, first.best(groups(a)));
    }
}
