/*
 * Exercises PrtEngine through its public calls and through the JniPrtListener that initModule
 * registers for the engine's channel, then checks what reached the shared JniApiImpl instance, a
 * recording listener and a fake PrtEngineCallback. The channel number is read from
 * jni.proxyBufferChannel right after startup and used to fetch that listener from
 * PrtListenerManager. Listener events go through a blocking queue polled with a 3 s limit, and
 * every engine created is shut down after each test.
 */
package com.stream.brt.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ott.trans.JniApiImpl;
import com.ott.trans.JniPrtListener;
import com.ott.trans.NetworkState;
import com.ott.trans.PrtListenerManager;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.brt.engine.metric.BrtMetricInfo;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.prt.PrtEngineCallback;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrtEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Process-wide instance whose public fields record what the engine passed down; they persist
     * between tests, so a test resets a field such as proxyBufferChannel or stoppedChannel before
     * it relies on a change.
     */
    private final JniApiImpl jni = JniApiImpl.getInstance();
    /**
     * Shared by every engine that start builds, so editing its volatile fields between two start
     * calls changes what the second engine reads.
     */
    private final FakeCallback callback = new FakeCallback();
    private final Recorder listener = new Recorder();
    private final List<PrtEngine> engines = new ArrayList<>();

    @After
    public void shutdownEngines() {
        for (PrtEngine engine : engines) {
            engine.shutdown();
        }
    }

    @Test
    public void startChannelBuildsParamsAndFailsWithoutToken() throws Exception {
        // These entries come back through getCfgValue: trans_mask and addi appear as mask and addi
        // in the channel params and in the cfg string, prt_heartbeat as tkbt and prt_fec_on as
        // fecOn in the system params.
        callback.cfg.put("trans_mask", 6);
        callback.cfg.put("addi", 1024);
        callback.cfg.put("prt_fec_on", 0);
        callback.cfg.put("prt_heartbeat", 3000);
        callback.cfg.put("prt_ssctype", 2);
        callback.others.put("k1", "v1");
        ValueProvider provider = new ValueProvider();
        provider.merge(map("eng_key_chn", "rel9", "eng_manual_server_id", "ms1",
                "eng_channel_group_id", "g2"));
        // Zeroing the recorded channel makes the later ch > 0 check prove that a new proxy buffer
        // channel was opened.
        jni.proxyBufferChannel = 0;
        PrtEngine engine = start(provider);

        // System params are built from the callback: aid from getAccountId, cid from
        // getConnectionId, tkn from getToken, localip from getLocalIP, rname and appver from
        // getAppName and getVersionName.
        assertParams(jni.sysParams, "aid=acc", "cid=77", "tkn=tok", "localip=192.168.1.5",
                "tacker_group=s", "fecOn=0", "ssctype=0", "tkbt=3000", "rid=rel9", "msid=ms1",
                "rname=app", "appver=1.0");
        assertEquals(2, PrtEngineConfig.sscType);
        // Channel params: th and ph are the tracker and seeder strings, chan, stream, chid and
        // chname come from the matching getters, soluty from getSolutionType and eproxy from
        // getEproxy.
        assertParams(jni.chParams, "th=t1:1000", "chan=chan1", "stream=st1", "ensm=0", "chid=ch9",
                "cgid=g2", "ph=s1:2000", "mask=6", "addi=1024", "chname=name1", "soluty=2",
                "soluba=0", "eproxy=ep");
        // The string handed back to setCfgValues joins mask, addi and thn (from getMediaCode),
        // each pair preceded by &.
        assertEquals("&mask=6&addi=1024&thn=mc", callback.cfgValues);
        assertTrue(jni.params.containsAll(Arrays.asList("k1=v1", "wkm=1")));
        int ch = jni.proxyBufferChannel;
        assertTrue(ch > 0);
        assertNotNull(PrtListenerManager.getInstance().getListener(ch));
        assertEquals("start", next());
        assertEquals("authPassed", next());
        assertEquals(jni.getVersion(), callback.version);
        assertTrue(engine.isRunning());

        // An empty token must fail authentication; a separate Recorder keeps this engine's events
        // apart from the first engine's.
        FakeCallback noToken = new FakeCallback();
        noToken.token = "";
        Recorder failed = new Recorder();
        PrtEngine engine2 = new PrtEngine(noToken);
        engines.add(engine2);
        engine2.initModule("did", "url", "android", "1.0", failed, new ValueProvider());
        assertEquals("start", failed.events.poll(3, TimeUnit.SECONDS));
        // The failure reports ERR_NO_TOKEN with the message onAuthFailed. after onStart; the
        // version still reaches the callback and the engine ends up not running.
        assertEquals("authFailed " + JniApiImpl.ERR_NO_TOKEN + " onAuthFailed.",
                failed.events.poll(3, TimeUnit.SECONDS));
        assertEquals(jni.getVersion(), noToken.version);
        assertFalse(engine2.isRunning());
    }

    @Test
    public void dataReachesPlayerClearsWaitsAndDumps() throws Exception {
        File dir = tmp.newFolder();
        ValueProvider provider = new ValueProvider();
        // Dumps into the temporary folder; as the end of the test shows, only type 7 writes reach
        // the file.
        provider.merge(map("eng_dump_to_file", "true", "eng_dump_path", dir.getAbsolutePath()));
        PrtEngine engine = start(provider);
        int ch = jni.proxyBufferChannel;
        JniPrtListener nat = PrtListenerManager.getInstance().getListener(ch);

        assertEquals(-1, nat.onDataAvail(ch + 1000, 1, bytes("zz")));
        // The first plain write returns 0 and opens the player stream, which arrives through
        // onDataReceiveStart.
        assertEquals(0, nat.onDataAvail(ch, 1, bytes("ab")));
        InputStream in = listener.stream;
        assertNotNull(in);
        // The offset and length form writes bytes 1 and 2 of xcdx, that is cd, and returns the
        // count 2.
        assertEquals(2, nat.onDataAvail(ch, 1, bytes("xcdx"), 1, 2));
        assertEquals(2, nat.onDataAvail(ch, 7, bytes("ef"), 0, 2, 100));
        // ab, cd and ef arrive in order in the player stream even though the first write returned
        // 0.
        assertEquals("abcdef", read(in, 6));

        // 101 drops what the player has not read; the next chunk is refused
        assertEquals(0, nat.onDataAvail(ch, 1, bytes("old")));
        engine.onAppEvent(101, null);
        assertEquals(0, in.available());
        assertEquals(-2, nat.onDataAvail(ch, 1, bytes("gone")));

        // 4100 holds timed writes back until 101
        nat.onEvent(ch, 4100, "", "");
        assertEquals(-2, nat.onDataAvail(ch, 7, bytes("no"), 0, 2, 100));
        assertEquals(-2, nat.onDataAvail(ch, 7, bytes("no"), 0, 2, 100));
        engine.onAppEvent(101, null);
        // Right after 101 one more timed write is still refused; only the next one is accepted.
        assertEquals(-2, nat.onDataAvail(ch, 7, bytes("no"), 0, 2, 100));
        assertEquals(2, nat.onDataAvail(ch, 7, bytes("gh"), 0, 2, 100));
        assertEquals("gh", read(in, 2));

        // 999 raises a 4100 on the next timed write; without 101 the wait ends after 7 s
        listener.events.clear();
        engine.onAppEvent(999, null);
        long begin = System.currentTimeMillis();
        byte[] ij = bytes("ij");
        int ret;
        // Retries every 100 ms while the write returns -2, failing if that goes on for 10 s.
        while ((ret = nat.onDataAvail(ch, 7, ij, 0, 2, 100)) == -2) {
            assertTrue(System.currentTimeMillis() - begin < 10000);
            Thread.sleep(100);
        }
        long waited = System.currentTimeMillis() - begin;
        assertEquals(2, ret);
        // The time from the first refused write to the accepted one must fall between 7 and 9 s.
        assertTrue("waited " + waited, waited >= 7000 && waited < 9000);
        assertEquals("ij", read(in, 2));
        // The raised 4100 reaches the listener as a warning info with code -1.
        assertEquals("info true -1 4100", next());

        // The dump file is named from the channel id and the data type, ch9-7.ts here, and should
        // hold ef, gh and ij from the three accepted type 7 writes: six bytes.
        File dump = new File(dir, callback.channelId + "-7.ts");
        long deadline = System.currentTimeMillis() + 5000;
        // The file may trail the writes, so wait up to 5 s for it to reach 6 bytes before reading
        // it.
        while (!(dump.isFile() && dump.length() >= 6) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("efghij", new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void nativeEventsReachListenerStorageAndCallback() throws Exception {
        // A one-element array lets the anonymous storage hand the saved map back to the test.
        Map<?, ?>[] saved = new Map<?, ?>[1];
        BrtMetricStorage storage = new BrtMetricStorage() {
            @Override
            public void saveBrtMetric(BrtMetricInfo brtMetricInfo) {
            }

            @Override
            public void saveBrtMetric(Map statMap) {
                saved[0] = statMap;
            }
        };
        ValueProvider provider = new ValueProvider();
        provider.merge(map("eng_key_chn", "rel9", "eng_key_prid", "pr1"));
        PrtEngine engine = new PrtEngine(callback);
        engines.add(engine);
        engine.initModule("did", "url", "android", "1.0", listener, provider, storage);
        int ch = jni.proxyBufferChannel;
        JniPrtListener nat = PrtListenerManager.getInstance().getListener(ch);
        listener.events.clear();

        nat.onNatReq(ch, "1.2.3.4", 5000);
        assertEquals("info 803 {ip_info=1.2.3.4}", next());
        // The metric map must be mutable: before saving, channel_id from the callback and prid and
        // release_id from the provider are added beside m.
        nat.onMetric(ch, new HashMap<>(map("m", "1")));
        assertEquals("{channel_id=ch9, m=1, prid=pr1, release_id=rel9}",
                new TreeMap<>(saved[0]).toString());
        Map<String, String> state = map("s", "2");
        nat.onState(ch, state);
        assertEquals(state, callback.state);

        // Five events go out before any is checked; the listener must see them in this order, with
        // 8196 turned into onDataReady for this channel and port 34567.
        nat.onEvent(ch, 4100, "", "");
        nat.onEvent(ch, 8196, "", "");
        // Code 12345 is passed on as onInfo carrying param, desc, the app channel id and the
        // channel number as key_event_index.
        nat.onEvent(ch, 12345, "p", "d");
        nat.onEvent(ch, 4098, "", "");
        nat.onEvent(ch, 4099, "", "");
        assertEquals("info true -1 4100", next());
        assertEquals("ready " + ch + " 34567", next());
        assertEquals("info 12345 {app_channel_id=ch9, desc=d, key_event_index=" + ch + ", param=p}",
                next());
        assertEquals("authFailed 1001 invalid_token2", next());
        assertEquals("stop true -1 4099", next());
        assertEquals(ch, jni.stoppedChannel);
        jni.stoppedChannel = 0;
        nat.onEvent(ch, 4097, "", "");
        assertEquals("stop true -1 4097", next());
        assertEquals(ch, jni.stoppedChannel);
    }

    @Test
    public void appEventsUpdateTokenAndReportBuffering() throws Exception {
        PrtEngine engine = start(new ValueProvider());
        int ch = jni.proxyBufferChannel;

        // A token update whose channel_id differs from the callback's is ignored, so no channel
        // update is recorded.
        engine.onAppEvent(102, new HashMap<>(map("token", "t2", "channel_id", "other")));
        assertNull(jni.channelUpdates.get(ch));
        engine.onAppEvent(102, new HashMap<>(map("token", "t2", "channel_id",
                callback.getChannelId())));
        assertEquals("tkn=t2", jni.channelUpdates.get(ch));

        Map<String, Object> buffering = new HashMap<>();
        buffering.put("times", 3);
        buffering.put("duration", 1500L);
        engine.onAppEvent(701, buffering);
        assertEquals(3, jni.bufferingTimes);
        assertEquals(1500, jni.bufferingDuration);
        buffering.put("times", 4);
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the duration handed down is
        // capped at Integer.MAX_VALUE.
        buffering.put("duration", 3000000000L);
        engine.onAppEvent(702, buffering);
        assertEquals(4, jni.bufferingTimes);
        assertEquals(Integer.MAX_VALUE, jni.bufferingDuration);
    }

    @Test(timeout = 10000)
    public void controlsReachNativeAndShutdownEndsStream() throws Exception {
        PrtEngine engine = start(new ValueProvider());
        int ch = jni.proxyBufferChannel;
        JniPrtListener nat = PrtListenerManager.getInstance().getListener(ch);

        // With an empty local IP, setNetworkState returns -1 and leaves the native state
        // untouched.
        callback.localIp = "";
        jni.networkState = null;
        assertEquals(-1, engine.setNetworkState(NetworkState.WIFI));
        assertNull(jni.networkState);
        // With an IP it returns 0 and passes down both the state and the current IP.
        callback.localIp = "10.0.0.8";
        assertEquals(0, engine.setNetworkState(NetworkState.MOBILE));
        assertEquals(NetworkState.MOBILE, jni.networkState);
        assertEquals("10.0.0.8", jni.localIp);

        assertEquals(0, engine.setTransMask(5));
        assertEquals(5, jni.transMask);
        engine.setLog(true, 3);
        assertTrue(jni.logOn);
        assertEquals(3, jni.logLevel);
        int flushes = jni.flushLogCount;
        assertEquals(flushes + 1, engine.flushLog());
        assertEquals(flushes + 1, jni.flushLogCount);

        assertEquals(0, nat.onDataAvail(ch, 1, bytes("end")));
        InputStream in = listener.stream;
        // Shutdown stops the channel, closes its proxy buffer and unregisters the listener, yet
        // bytes already written stay readable until -1.
        engine.shutdown();
        assertEquals(ch, jni.stoppedChannel);
        assertEquals(ch, jni.closedProxyBufferChannel);
        assertNull(PrtListenerManager.getInstance().getListener(ch));
        assertFalse(engine.isRunning());
        assertEquals("end", read(in, 3));
        assertEquals(-1, in.read());
    }

    @Test
    public void trackerGroupsAndSeederSubnetsExpand() throws Exception {
        callback.tracker = "10.1.0.0*30:8000,t2:9000-t3:9001-10.3.0.4*30:7000";
        callback.seeder = "s1:41000,10.2.0.0*29:5000";
        start(new ValueProvider());
        assertParams(jni.chParams, "th=10.1.0.1:8000,10.1.0.2:8000,t2:9000-t3:9001-"
                + "10.3.0.5:7000,10.3.0.6:7000", "ph=s1:41000,10.2.0.1:5000,10.2.0.2:5000,"
                + "10.2.0.3:5000,10.2.0.4:5000,10.2.0.5:5000,10.2.0.6:5000");

        // A leading - leaves an empty group that is dropped, giving th=t4:1, and a null seeder
        // becomes an empty ph.
        callback.tracker = "-t4:1";
        callback.seeder = null;
        start(new ValueProvider());
        assertParams(jni.chParams, "th=t4:1", "ph=");
    }

    private PrtEngine start(ValueProvider provider) throws Exception {
        PrtEngine engine = new PrtEngine(callback);
        engines.add(engine);
        engine.initModule("did", "url", "android", "1.0", listener, provider);
        return engine;
    }

    private String next() throws InterruptedException {
        // poll returns null after 3 s without an event, so a missing event fails the assertEquals
        // instead of blocking.
        return listener.events.poll(3, TimeUnit.SECONDS);
    }

    private static void assertParams(String params, String... pairs) {
        List<String> actual = Arrays.asList(params.split(JniApiImpl.seperator_and));
        for (String pair : pairs) {
            assertTrue(pair + " in " + params, actual.contains(pair));
        }
    }

    /** Reads exactly n bytes that are already in the pipe, so it never blocks. */
    private static String read(InputStream in, int n) throws Exception {
        // available must equal n exactly, so leftover bytes fail the check as well as missing
        // ones.
        assertEquals(n, in.available());
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            assertTrue(r >= 0);
            off += r;
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Turns each listener callback into a string in a blocking queue so tests can wait for events
     * and compare them in order.
     */
    static class Recorder implements BaseEngineListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        volatile InputStream stream;

        public void onStart() {
            events.add("start");
        }

        public void onAuthPassed() {
            events.add("authPassed");
        }

        public void onAuthFailed(int errCode, String msg) {
            events.add("authFailed " + errCode + " " + msg);
        }

        public void onDataReceiveStart(InputStream inputStream) {
            stream = inputStream;
        }

        public void onDataOverflow() {
            events.add("overflow");
        }

        public void onStop(boolean fromServer, int lastErrorCode, int innerErrorCode) {
            events.add("stop " + fromServer + " " + lastErrorCode + " " + innerErrorCode);
        }

        public void onDataReady(int chanid, int port) {
            events.add("ready " + chanid + " " + port);
        }

        public void onInfo(boolean isWarning, int code, int event) {
            events.add("info " + isWarning + " " + code + " " + event);
        }

        public void onInfo(int code, Map<String, Object> info) {
            events.add("info " + code + " " + new TreeMap<>(info));
        }
    }

    /**
     * Callback with fixed answers; tests change the volatile fields between start calls and read
     * back what the engine reported through version, state and cfgValues.
     */
    static class FakeCallback implements PrtEngineCallback {
        final Map<String, Object> cfg = new HashMap<>();
        final Map<String, String> others = new HashMap<>();
        volatile String token = "tok";
        volatile String tracker = "t1:1000";
        volatile String seeder = "s1:2000";
        volatile String localIp = "192.168.1.5";
        final String channelId = "ch9";
        volatile String version;
        volatile Map state;
        volatile String cfgValues;

        public String getWorkPath() {
            return "/tmp/prt-work";
        }

        public String getCfgFile() {
            return "/tmp/prt-work/prt.cfg";
        }

        public String getLogFile() {
            return "/tmp/prt-work/prt.log";
        }

        public void onStateInfo(Map value) {
            state = value;
        }

        public void onPrtVersion(String version) {
            this.version = version;
        }

        public long getConnectionId() {
            return 77;
        }

        public String getAccountId() {
            return "acc";
        }

        public String getDeviceId() {
            return "dev";
        }

        public String getTracker(String brtUrl) {
            return tracker;
        }

        public String getSeeder(String brtUrl) {
            return seeder;
        }

        public String getChannel(String brtUrl) {
            return "chan1";
        }

        public String getStreamId() {
            return "st1";
        }

        public String getToken(String brtUrl) {
            return token;
        }

        public String getLocalIP() {
            return localIp;
        }

        public boolean isAdminMode() {
            return false;
        }

        public NetworkState getNetworkState() {
            return NetworkState.WIFI;
        }

        public int getTransMask() {
            return 0;
        }

        public <T> T getCfgValue(String key, Class<T> type, T defaultVal) {
            Object v = cfg.get(key);
            // type.cast throws ClassCastException when the stored value has another class than the
            // one asked for, for example an Integer read as a Long.
            return v == null ? defaultVal : type.cast(v);
        }

        public void setCfgValues(String cfgStr) {
            cfgValues = cfgStr;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getMediaCode(String brtUrl) {
            return "mc";
        }

        public int getPlayerCacheTime() {
            return 0;
        }

        public Map<String, String> getOtherParam() {
            return others;
        }

        public String getChannelName() {
            return "name1";
        }

        public String getAppName() {
            return "app";
        }

        public String getVersionName() {
            return "1.0";
        }

        public int getSolutionType() {
            return 2;
        }

        public int getDrmType() {
            return 0;
        }

        public String getDrmKeyLink() {
            return "";
        }

        public String getEproxy() {
            return "ep";
        }
    }
}
