package com.stream.brt.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import brtserver.BrtStubServer;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.brt.engine.metric.BrtMetricInfo;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.brt.engine.metric.BrtMetricStorageDefault;
import com.stream.brt.engine.model.BrtUrlInfo.ServerInfo;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.engine.model.ResendMetricInfo;
import com.stream.brt.prot.LivePacket;
import com.stream.brt.prot.LivePacketHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BrtEngine's jobs, run as an app runs them against the stub BRT server on 127.0.0.1.
 */
public class BrtEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BrtStubServer server;
    private byte[] content;

    /**
     * The player: records the listener's calls and reads the stream it is handed.
     */
    static class Player implements BaseEngineListener {
        /**
         * Copy-on-write, because engine and reader threads add to it while the test thread reads
         * it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Guarded by its own monitor, which the reader thread and read() share.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Counted down by onStop; awaitEnd waits on it.
         */
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Compared with firstByteAt in b3 to measure how soon data follows auth; volatile because
         * other threads write it.
         */
        volatile long authPassedAt;
        /**
         * Set by the first nonempty read; 0 means no byte has arrived yet.
         */
        volatile long firstByteAt;
        /**
         * Set in onDataReceiveStart; it stays null when no stream is handed over, as after a
         * refused login.
         */
        volatile Thread reader;

        public void onStart() {
            events.add("onStart");
        }

        public void onAuthPassed() {
            authPassedAt = System.currentTimeMillis();
            events.add("onAuthPassed");
        }

        public void onAuthFailed(int errCode, String msg) {
            events.add("onAuthFailed(" + errCode + "," + msg + ")");
        }

        public void onDataReceiveStart(InputStream in) {
            events.add("onDataReceiveStart");
            // Reading on a separate thread lets the callback return at once instead of blocking
            // until the stream ends.
            reader = new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    // Stops only when read returns -1; a read of 0 writes nothing and the loop
                    // reads again.
                    for (int n; (n = in.read(buf)) >= 0; ) {
                        if (n > 0 && firstByteAt == 0) {
                            firstByteAt = System.currentTimeMillis();
                        }
                        synchronized (bytes) {
                            bytes.write(buf, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // The error is recorded as an event, so the tests' list comparisons show it.
                    events.add("readError " + e);
                }
            });
            reader.start();
        }

        public void onDataOverflow() {
            events.add("onDataOverflow");
        }

        public void onStop(boolean fromServer, int lastErrorCode, int innerErrorCode) {
            events.add("onStop(" + fromServer + "," + lastErrorCode + ")");
            stopped.countDown();
        }

        public void onDataReady(int chanid, int port) {
            events.add("onDataReady");
        }

        public void onInfo(boolean isWarning, int code, int event) {
            events.add("onInfo " + code);
        }

        public void onInfo(int code, Map<String, Object> info) {
            events.add("onInfo " + code);
        }

        int read() {
            synchronized (bytes) {
                return bytes.size();
            }
        }

        void awaitEnd() throws InterruptedException {
            // The 60 s bound makes a stalled session fail with its recorded events instead of
            // hanging the run.
            assertTrue("no onStop: " + events, stopped.await(60, TimeUnit.SECONDS));
            if (reader != null) {
                // Waiting for the reader as well as for onStop means bytes is complete before any
                // test compares it.
                reader.join(5000);
                assertFalse("the player's stream did not end", reader.isAlive());
            }
        }
    }

    /**
     * The listeners are static and outlive each test, so each one is reset here; closing the
     * server releases its port.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
        BrtStat.setListener(null);
        Performance.setListener(null);
        ResendStat.setStatusListener(null);
        ResendStat.setBrtResendStatListener(null);
    }

    private void startServer(int size, int groupBytes, int groupIntervalMs) throws IOException {
        // Seeding Random with size gives identical content for the same size on every run.
        content = new byte[size];
        new Random(size).nextBytes(content);
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        // "live1" and "secret" match the path and token that url() builds, so url("") logs in; b5
        // changes one of them to get refused.
        server = new BrtStubServer(0, "live1", file, "secret", groupBytes, groupIntervalMs);
    }

    private String url(String query) {
        // query is appended after the token, so it has to begin with "&".
        return "brt://127.0.0.1:" + server.getPort() + "/live1?token=secret" + query;
    }

    private static int deadPort() throws IOException {
        // Binds a UDP socket to a free port and closes it again, giving a port number that nothing
        // here is bound to.
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    /**
     * Blocks until the session has stopped and the stream is drained, then shuts the engine down.
     */
    private Player play(String url, ValueProvider provider, BrtMetricStorage storage) throws Exception {
        Player player = new Player();
        BrtEngine engine = new BrtEngine();
        engine.initModule("test-device", url, "junit", "1.0", player, provider, storage);
        player.awaitEnd();
        engine.shutdown();
        return player;
    }

    private Player play(String url) throws Exception {
        return play(url, new ValueProvider(), new BrtMetricStorageDefault());
    }

    private boolean serverSaid(String text) {
        // Any substring match in the stub's log counts as a hit.
        for (String event : server.events) {
            if (event.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void b1PlaysProtocol3FileInOrder() throws Exception {
        // 200,000 bytes in 64 KiB groups make four groups: three full ones and one of 3,392 bytes.
        startServer(200_000, 64 * 1024, 200);
        Player player = play(url(""));
        // The exact sequence is expected: the server ends the stream with code 62264 after a full
        // play, with no other callback in between.
        assertEquals(Arrays.asList("onStart", "onAuthPassed", "onDataReceiveStart", "onStop(true,62264)"),
                player.events);
        // Compares order and length, not only the byte count.
        assertArrayEquals(content, player.bytes.toByteArray());
        assertTrue(serverSaid("protocol 3"));
    }

    @Test
    public void b2PlaysProtocol2WithoutFec() throws Exception {
        startServer(200_000, 64 * 1024, 200);
        // brt_ver=2 in the query selects the other protocol, and the stub's log confirms which one
        // was used.
        Player player = play(url("&brt_ver=2"));
        assertArrayEquals(content, player.bytes.toByteArray());
        assertTrue(serverSaid("protocol 2"));
    }

    @Test
    public void b3SlicePushReachesThePlayerBeforeTheGroupCompletes() throws Exception {
        // A single 128 KiB group with a 2000 ms interval. With data_push_mode=2 the first bytes
        // must arrive within 1 s of auth.
        startServer(128 * 1024, 128 * 1024, 2000);
        Player player = play(url("&brt_ver=2&data_push_mode=2"));
        assertArrayEquals(content, player.bytes.toByteArray());
        assertTrue("first bytes " + (player.firstByteAt - player.authPassedAt) + " ms after auth",
                player.firstByteAt - player.authPassedAt < 1000);
    }

    @Test
    public void b4LostSlicesAreResent() throws Exception {
        // Each entry pairs a protocol version with resend and check strategies; eng_drop_test
        // makes the client lose slices, so the full content arrives only if resends work.
        String[] settings = {
                "&brt_ver=2&eng_resend_strategy=i&eng_chk_resend_strategy=v1&eng_drop_ratio=10",
                "&brt_ver=2&eng_resend_strategy=b&eng_chk_resend_strategy=v2&eng_drop_ratio=10",
                "&brt_ver=3&eng_resend_strategy=i&eng_chk_resend_strategy=v2&eng_drop_ratio=30",
                "&brt_ver=3&eng_resend_strategy=b&eng_chk_resend_strategy=v1&eng_drop_ratio=30"};
        for (String setting : settings) {
            // 4 groups of 38 (version 2) or 60 (version 3) slices, so no group is likely to be lost whole
            startServer(200_000, 50_000, 200);
            Player player = play(url("&eng_drop_test=true" + setting));
            // The message includes both sides' logs, so a failure shows which setting broke.
            assertArrayEquals(setting + " " + player.events + " " + server.events, content, player.bytes.toByteArray());
            assertTrue(setting, serverSaid("resend of group"));
            // Closed on every pass because tearDown closes only the server from the last pass.
            server.close();
        }
    }

    @Test
    public void b4SocketTellsTheServersItHasNotHeardFrom() throws Exception {
        // A plain socket plays the server: it echoes back whatever the UDPSocket sends.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            UDPSocket socket = new UDPSocket(Collections.singletonList(new ServerInfo("127.0.0.1", peer.getLocalPort())),
                    "127.0.0.1", 16, null);
            try {
                // Before any reply, the one listed host is reported as not yet heard from.
                assertEquals(0x7F000001, socket.getNextUnreceiveHost());
                LivePacket packet = new LivePacket();
                packet.setHeader(new LivePacketHeader());
                socket.send(packet);
                // The receive buffer is 1377 bytes; the echo sends back only the received length.
                DatagramPacket request = new DatagramPacket(new byte[1377], 1377);
                peer.receive(request);
                peer.send(new DatagramPacket(request.getData(), request.getLength(), request.getSocketAddress()));
                assertNotNull(socket.receive());
                assertEquals(1, socket.getReceiveFromServerCnt());
                // After one reply the count is 1 and no unheard host remains, which is reported as
                // 0.
                assertEquals(0, socket.getNextUnreceiveHost());
            } finally {
                socket.close();
            }
        }
    }

    @Test
    public void b5RefusedLoginsEndTheSession() throws Exception {
        startServer(10_000, 64 * 1024, 200);
        // With a wrong token, login is refused with 62260 and the server side stops the session
        // with that same code; no stream is handed over.
        Player wrongToken = play(url("").replace("secret", "wrong"));
        assertEquals(Arrays.asList("onStart", "onAuthFailed(62260,AuthRetFailed-62260)", "onStop(true,62260)"),
                wrongToken.events);

        // An unknown stream name is refused with a different code, 62262.
        Player unknownStream = play(url("").replace("live1", "other"));
        assertTrue(unknownStream.events.contains("onAuthFailed(62262,AuthRetFailed-62262)"));

        // With no server at all and a 2500 ms login timeout, the test expects 801 AuthTimeout and
        // a stop with code 0.
        Player noServer = play("brt://127.0.0.1:" + deadPort()
                + "/live1?token=secret&eng_login_timeout=2500&eng_auth_max_rtt=500");
        assertEquals(Arrays.asList("onStart", "onAuthFailed(801,AuthTimeout)", "onStop(true,0)"), noServer.events);
    }

    @Test
    public void b6FailsOverToTheLiveGroupThatPingRanksFirst() throws Exception {
        startServer(100_000, 64 * 1024, 200);
        // Two hosts separated by ';'. The first is dead, so the test expects a timeout there and
        // then a login on the second.
        String url = "brt://127.0.0.1:" + deadPort() + ";127.0.0.1:" + server.getPort()
                + "/live1?token=secret&eng_login_timeout=2500&eng_auth_max_rtt=500";
        Player player = play(url);
        assertTrue(player.events.contains("onAuthFailed(801,AuthTimeout)"));
        assertTrue(player.events.contains("onAuthPassed"));
        assertArrayEquals(content, player.bytes.toByteArray());

        // a second live server, so that the groups have no history from the run above
        try (BrtStubServer other = new BrtStubServer(0, "live1", tmp.newFile(), "secret")) {
            List<ServerInfo> live = Collections.singletonList(new ServerInfo("127.0.0.1", other.getPort()));
            // This is a static setting, so it stays at 1000 for the rest of the tests in the JVM.
            BrtEngineConfig.pingTimeout = 1000;
            BrtConnect connect = new BrtConnect("1", new ValueProvider(), 0);
            // Released after the provider has called the ping function twice.
            CountDownLatch pinged = new CountDownLatch(2);
            DefaultUdpServerProvider provider = new DefaultUdpServerProvider(
                    "brt://127.0.0.1:" + deadPort() + ";127.0.0.1:" + other.getPort() + "/live1",
                    servers -> {
                        try {
                            return connect.ping(servers);
                        } finally {
                            pinged.countDown();
                        }
                    }, new Performance(false));
            try {
                assertTrue(pinged.await(10, TimeUnit.SECONDS));
                // A short pause after the second ping returns, before best() is read.
                Thread.sleep(200);
                // Expects best() to yield only the group of the server that answers.
                assertEquals(live, provider.best(Collections.emptyList()));
            } finally {
                // Placed in finally so the provider stops even when an assertion fails.
                provider.shutdown();
            }
        }
    }

    @Test
    public void b7ShutdownMidStreamFinishesTheSession() throws Exception {
        startServer(1_000_000, 64 * 1024, 200);
        Player player = new Player();
        BrtEngine engine = new BrtEngine();
        // Unlike play(), this call does not wait, so the test can shut the engine down mid-stream.
        engine.initModule("test-device", url(""), "junit", "1.0", player, new ValueProvider());
        long end = System.currentTimeMillis() + 10000;
        // Waits for 64 KiB or for 10 s, so the shutdown lands inside a 1,000,000-byte stream.
        while (player.read() < 64 * 1024 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A client-side shutdown must still end with onStop(false, ...) as the last event and must
        // end the player's stream.
        engine.shutdown();
        player.awaitEnd();
        assertTrue(player.events.toString(), player.events.get(player.events.size() - 1).startsWith("onStop(false,"));
        assertTrue(player.read() < content.length);
        // Gives the stub time to log the client's finish before the check.
        Thread.sleep(200);
        assertTrue(server.events.toString(), serverSaid("client finished"));
    }

    @Test
    public void b8DiagnosticsReachTheirListeners() throws Exception {
        startServer(200_000, 64 * 1024, 200);
        List<String> brtStat = new CopyOnWriteArrayList<>();
        List<Object> perf = new CopyOnWriteArrayList<>();
        List<String> resendStatus = new CopyOnWriteArrayList<>();
        List<ResendMetricInfo> resendMetrics = new CopyOnWriteArrayList<>();
        List<BrtMetricInfo> metrics = new CopyOnWriteArrayList<>();
        // Each static hook collects into a thread-safe list, and tearDown resets them all.
        BrtStat.setListener(brtStat::add);
        Performance.setListener(perf::add);
        ResendStat.setStatusListener(resendStatus::add);
        ResendStat.setBrtResendStatListener(resendMetrics::add);
        ValueProvider provider = new ValueProvider();
        // Enables performance stats so that the Performance listener receives reports.
        provider.merge(Collections.singletonMap("eng_is_perf_stat", "true"));

        // A storage that records each metric object and ignores the map form.
        play(url(""), provider, new BrtMetricStorage() {
            public void saveBrtMetric(BrtMetricInfo info) {
                metrics.add(info);
            }

            public void saveBrtMetric(Map statMap) {
            }
        });

        // Four groups matches the 200,000-byte content split into 64 KiB groups.
        assertTrue(brtStat.get(brtStat.size() - 1).contains("GROUP_STATISTICS"));
        assertFalse(perf.isEmpty());
        assertTrue(resendStatus.get(0).contains("Channel[live1]"));
        assertEquals(4, resendMetrics.get(resendMetrics.size() - 1).groupCnt);
        assertEquals(1, metrics.size());
        assertEquals("live1", metrics.get(0).mediaCode);
        assertEquals(4, metrics.get(0).finishedGroups);
    }

    @Test
    public void b8StatTableTrimsOnlyTheDetailLinesItDoesNotPrint() {
        List<String> tables = new CopyOnWriteArrayList<>();
        BrtStat.setListener(tables::add);
        // ten short seqs first, so that no seq of another test stays among the ten main lines
        for (int i = 0; i < 10; i++) {
            BrtStat.add(-1);
            BrtStat.put(BrtStat.getSeq(), "x", 0, 0);
        }
        BrtStat.add(-1);
        int seq = BrtStat.getSeq();
        // 40 lines, more than 30 printed lines hold
        for (int line = 0; line < 40; line++) {
            BrtStat.put(seq, "a", 2 * line, 1000L * line);
            BrtStat.put(seq, "b", 2 * line + 1, 1000L * line + line);
        }
        // a group of an earlier seq records nothing and only renders the table
        LiveSliceGroup earlier = new LiveSliceGroup(1);
        ResendStat resendStat = new ResendStat("live1", new BrtEngineMetric(false, new BrtMetricStorageDefault()));
        // The two renders must match; if the first had trimmed lines it printed, the second table
        // would differ.
        BrtStat.put(earlier, resendStat, BrtConnect.RemoveGrpEvent.COMPLETE);
        BrtStat.put(earlier, resendStat, BrtConnect.RemoveGrpEvent.COMPLETE);
        assertEquals(tables.get(tables.size() - 2), tables.get(tables.size() - 1));
    }

    @Test
    public void b8PerformanceCountsEveryRunOfConcurrentEnds() throws Exception {
        List<Map<String, Map<String, String>>> reports = new CopyOnWriteArrayList<>();
        Performance.setListener(reports::add);
        Performance performance = new Performance(false);
        // 100,000 runs, and every begin happens before any end.
        int runs = 100000;
        for (int id = 0; id < runs; id++) {
            performance.begin("task", id, Performance.Level.IMPORTANT);
        }
        // runs end in the same millisecond, and from two threads at once
        Thread odd = new Thread(() -> {
            for (int id = 1; id < runs; id += 2) {
                performance.end("task", id, Performance.Level.IMPORTANT);
            }
        });
        odd.start();
        // Even ids end on this thread while the odd thread ends the rest, so ends run
        // concurrently.
        for (int id = 0; id < runs; id += 2) {
            performance.end("task", id, Performance.Level.IMPORTANT);
        }
        odd.join();
        // The assertion reads the last report, which comes after stop.
        performance.stop();
        // All 100,000 ends must be counted.
        assertEquals(Integer.toString(runs), reports.get(reports.size() - 1).get("task").get("totalRunCnt"));
    }

    @Test
    public void b10UrlSettingsReachTheEngineThroughTheRefresh() throws Exception {
        BrtEngine engine = new BrtEngine();
        ValueProvider provider = new ValueProvider();
        // Defaults after initCfg: version 3, a 9000 ms login timeout, an 800 ms group resend
        // duration and the drop test off.
        engine.initCfg(provider);
        assertEquals(3, BrtEngineConfig.brtVer);
        assertEquals(9000, BrtEngineConfig.loginTimeout);
        assertEquals(800, BrtEngineConfig.groupResendDuration);
        assertFalse(BrtEngineConfig.brtDropTest);

        // Registers the engine, so each merge below pushes the new values into BrtEngineConfig.
        provider.addRefreshListener(engine);
        provider.merge(BrtUrlParser.parse("brt://h:1/m?brt_ver=2&data_push_mode=2&eng_drop_test=true"
                + "&eng_drop_ratio=150&eng_login_timeout=1500&eng_auth_max_rtt=9000&eng_rcv_udp_timeout=3000"
                + "&eng_grp_resend_dur=50&eng_is_perf_stat=true&eng_perf_stat_dur=500").getParamMap());
        // Expected results: drop ratio 150 is held to 100 and auth RTT 9000 to 2000. The UDP
        // receive timeout of 3000 becomes 19000, and login timeout 1500 leaves 9000.
        // eng_grp_resend_dur sets only the check duration to 50 while resend stays at 800, and
        // perf stats stay off although they were requested.
        assertEquals(2, BrtEngineConfig.brtVer);
        assertEquals(2, BrtEngineConfig.dataPushMode);
        assertTrue(BrtEngineConfig.brtDropTest);
        assertEquals(100, BrtEngineConfig.brtDropRatio);
        assertEquals(9000, BrtEngineConfig.loginTimeout);
        assertEquals(2000, BrtEngineConfig.authMaxRTT);
        assertEquals(19000, BrtEngineConfig.receiveUdpTimeout);
        assertEquals(800, BrtEngineConfig.groupResendDuration);
        assertEquals(50, BrtEngineConfig.groupChkResendDuration);
        assertFalse(BrtEngineConfig.isPerformanceStat);

        // A second merge: version 3 brings push mode back to 1, and a ratio of 0 turns the drop
        // test off.
        provider.merge(BrtUrlParser.parse("brt://h:1/m?brt_ver=3&eng_drop_ratio=0").getParamMap());
        assertEquals(1, BrtEngineConfig.dataPushMode);
        assertFalse(BrtEngineConfig.brtDropTest);
    }
}
