/*
 * Stand-in for the BRT live-stream server, which can't be had here: a small working UDP server on
 * this machine that serves one file as a live stream. It speaks the project's own
 * com.stream.brt.prot classes and ResendUtils. It checks the login, streams the file as groups of
 * slices (version 2 plain, version 3 with Reed-Solomon parity), answers resends, heartbeats and
 * pings, and ends the stream with 62264 once the file is out and the client has gone quiet.
 *
 * Usage: BrtStubServer <port> <stream> <file> <token>
 */
package brtserver;

import com.backblaze.erasure.ReedSolomon;
import com.stream.brt.engine.ResendUtils;
import com.stream.brt.prot.LivePacket;
import com.stream.brt.prot.LivePacketHeader;
import com.stream.brt.prot.ProtocolBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrtStubServer implements Closeable {

    static final int MAX_DATAGRAM = 1377;
    static final int DATA_SHARDS = 50;
    static final int PARITY_SHARDS = 10;
    /** groups kept for resends, sent as groupBaseSeq/groupBufferCount **/
    static final int WINDOW = 30;
    static final long QUIET_END_MS = 2000;
    static final int THROTTLE_LEVEL = 8;

    private final String stream;
    private final byte[] content;
    private final String token;
    private final int groupBytes;
    private final int groupIntervalMs;
    private final DatagramSocket socket;
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private volatile boolean closed;

    public BrtStubServer(int port, String stream, File file, String token) throws IOException {
        this(port, stream, file, token, 256 * 1024, 500);
    }

    /**
     * @param groupBytes      file bytes carried by one group
     * @param groupIntervalMs time over which one group's slices are sent
     */
    public BrtStubServer(int port, String stream, File file, String token, int groupBytes, int groupIntervalMs)
            throws IOException {
        this.stream = stream;
        this.content = Files.readAllBytes(file.toPath());
        this.token = token;
        this.groupBytes = groupBytes;
        this.groupIntervalMs = groupIntervalMs;
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread receiver = new Thread(this::receiveLoop, "brt-stub-server");
        receiver.setDaemon(true);
        receiver.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        closed = true;
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: BrtStubServer <port> <stream> <file> <token>");
            System.exit(2);
        }
        BrtStubServer server = new BrtStubServer(Integer.parseInt(args[0]), args[1], new File(args[2]), args[3]);
        server.log("serving %s (%d bytes) as stream '%s' on 127.0.0.1:%d", args[2], server.content.length, args[1],
                server.getPort());
        Thread.currentThread().join();
    }

    /**
     * The session events printed so far, one line each.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    private void log(String fmt, Object... args) {
        String line = String.format(fmt, args);
        events.add(line);
        System.out.println("[brt-server] " + line);
    }

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (!closed) {
            DatagramPacket datagram = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(datagram);
                byte[] bytes = new byte[datagram.getLength()];
                System.arraycopy(buf, 0, bytes, 0, bytes.length);
                LivePacket packet = ProtocolBuilder.parseLivePacket(bytes, null);
                if (packet.getHeader().getProtocol() == LivePacketHeader.PROTOCOL) {
                    handle(datagram.getSocketAddress(), packet);
                }
            } catch (IOException e) {
                if (!closed) {
                    log("receive error: %s", e);
                }
            } catch (Exception e) {
                log("bad request: %s", e);
            }
        }
    }

    private void handle(SocketAddress client, LivePacket packet) throws Exception {
        LivePacketHeader header = packet.getHeader();
        Session session = sessions.get(client);
        if (session != null && session.discontinued && header.getMsgCode() != 57343 && header.getMsgCode() != 54183) {
            // the client may have missed the end: tell it again
            reply(client, header, 62264);
            return;
        }
        switch (header.getMsgCode()) {
            case 57343:
                login(client, packet);
                break;
            case 54171:
                reply(client, header, 54172);
                break;
            case 54193:
                reply(client, header, 54194);
                break;
            case 54181:
                if (session != null) {
                    session.start();
                }
                break;
            case 54189:
                if (session != null) {
                    session.resend(packet);
                }
                break;
            case 54183:
                if (session != null) {
                    sessions.remove(client);
                    session.finish("client finished");
                }
                break;
            default:
                break;
        }
    }

    private void reply(SocketAddress client, LivePacketHeader request, int msgCode) throws IOException {
        LivePacketHeader header = request.copy();
        header.setMsgCode(msgCode);
        send(client, header, null);
    }

    private void send(SocketAddress client, LivePacketHeader header, byte[] data) throws IOException {
        LivePacket packet = new LivePacket();
        packet.setHeader(header);
        packet.setData(data);
        byte[] bytes = ProtocolBuilder.serializeLivePacket(packet);
        socket.send(new DatagramPacket(bytes, bytes.length, client));
    }

    private void login(SocketAddress client, LivePacket packet) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(packet.getData(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        long time = Long.parseLong(params.getOrDefault("time", "0"));
        long valid = Long.parseLong(params.getOrDefault("valid", "0"));
        int refused = 0;
        String reason = null;
        if (!token.equals(params.get("token"))) {
            refused = 62260;
            reason = "wrong token";
        } else if (!stream.equals(params.get("media"))) {
            refused = 62262;
            reason = "unknown stream '" + params.get("media") + "'";
        } else if (time > 0 && (time + valid * 60) * 1000 < System.currentTimeMillis()) {
            refused = 62258;
            reason = "token expired";
        }
        if (refused != 0) {
            log("%s login refused (%d): %s", client, refused, reason);
            reply(client, packet.getHeader(), refused);
            return;
        }
        Session session = sessions.get(client);
        if (session == null || session.ended) {
            session = new Session(client, packet.getHeader().getVersion());
            sessions.put(client, session);
            log("%s login ok: channel %d, protocol %d", client, session.channelId, session.version);
        }
        LivePacketHeader header = packet.getHeader().copy();
        header.setMsgCode(54180);
        header.setChannelId(session.channelId);
        header.setSessionKey1(session.sessionKey1);
        header.setSessionKey2(session.sessionKey2);
        header.setReqSeq(session.reqSeq);
        send(client, header, null);
    }

    /**
     * One client's stream. Groups are numbered from 1; the window of the last WINDOW groups is
     * kept for resends.
     */
    private class Session {
        final SocketAddress client;
        final short version;
        final int channelId = 1 + random.nextInt(1_000_000);
        final long sessionKey1 = random.nextLong();
        final long sessionKey2 = random.nextLong();
        final int reqSeq = 1000 + random.nextInt(1000);
        final int groupCount = Math.max(1, (content.length + groupBytes - 1) / groupBytes);
        final Map<Integer, byte[][]> groups = new LinkedHashMap<>();
        volatile int newestGroup;
        volatile long lastActivity = System.currentTimeMillis();
        volatile boolean ended;
        volatile boolean discontinued;
        Thread sender;

        Session(SocketAddress client, short version) {
            this.client = client;
            this.version = version;
        }

        synchronized void start() {
            if (sender == null) {
                sender = new Thread(this::stream, "brt-stub-session-" + channelId);
                sender.setDaemon(true);
                sender.start();
            }
        }

        void finish(String why) {
            if (!ended) {
                ended = true;
                log("%s session %d ended: %s", client, channelId, why);
            }
        }

        private void stream() {
            try {
                for (int g = 1; g <= groupCount && !ended && !closed; g++) {
                    byte[][] slices = buildGroup(g);
                    newestGroup = g;
                    synchronized (groups) {
                        groups.put(g, slices);
                        groups.keySet().removeIf(seq -> seq <= newestGroup - WINDOW);
                    }
                    long begin = System.currentTimeMillis();
                    for (int i = 0; i < slices.length && !ended; i++) {
                        long due = begin + (long) groupIntervalMs * i / slices.length;
                        long wait = due - System.currentTimeMillis();
                        if (wait > 1) {
                            Thread.sleep(wait);
                        }
                        sendSlice(g, i, slices, 54188);
                    }
                    log("%s group %d sent: %d slices", client, g, slices.length);
                    if (g % 10 == 0) {
                        LivePacketHeader throttle = header(54186, g);
                        throttle.setGroupDataCount(THROTTLE_LEVEL);
                        send(client, throttle, null);
                    }
                    long rest = begin + groupIntervalMs - System.currentTimeMillis();
                    if (rest > 0) {
                        Thread.sleep(rest);
                    }
                }
                // quiet is counted in sleeps, not by the clock, so a pause of the whole process
                // does not end the stream before the client could ask for its resends
                long seen = lastActivity = System.currentTimeMillis();
                int quietSleeps = 0;
                while (!ended && !closed && quietSleeps < QUIET_END_MS / 100) {
                    Thread.sleep(100);
                    quietSleeps = seen == lastActivity ? quietSleeps + 1 : 0;
                    seen = lastActivity;
                }
                if (!ended && !closed) {
                    send(client, header(62264, newestGroup), null);
                    discontinued = true;
                    finish("whole file sent, stream discontinued (62264)");
                }
            } catch (Exception e) {
                finish("error " + e);
            }
        }

        /**
         * Version 2: the group's bytes cut into slices. Version 3: subgroups of DATA_SHARDS data
         * shards (a 4-byte big-endian length, the bytes, padding) and PARITY_SHARDS parity shards.
         */
        private byte[][] buildGroup(int g) {
            int from = (g - 1) * groupBytes;
            int length = Math.min(groupBytes, content.length - from);
            int room = MAX_DATAGRAM - ProtocolBuilder.headerSize(version);
            if (version <= 2) {
                int count = Math.max(1, (length + room - 1) / room);
                byte[][] slices = new byte[count][];
                for (int i = 0; i < count; i++) {
                    int start = from + i * room;
                    slices[i] = Arrays.copyOfRange(content, start, Math.min(start + room, from + length));
                }
                return slices;
            }
            int capacity = DATA_SHARDS * room - 4;
            int subGroups = Math.max(1, (length + capacity - 1) / capacity);
            int shards = DATA_SHARDS + PARITY_SHARDS;
            byte[][] slices = new byte[subGroups * shards][];
            ReedSolomon reedSolomon = ReedSolomon.create(DATA_SHARDS, PARITY_SHARDS);
            for (int s = 0; s < subGroups; s++) {
                int start = from + s * capacity;
                int chunk = Math.min(capacity, from + length - start);
                int shardSize = (chunk + 4 + DATA_SHARDS - 1) / DATA_SHARDS;
                ByteBuffer layout = ByteBuffer.allocate(shardSize * DATA_SHARDS);
                layout.putInt(chunk).put(content, start, chunk);
                byte[][] sub = new byte[shards][shardSize];
                for (int k = 0; k < DATA_SHARDS; k++) {
                    System.arraycopy(layout.array(), k * shardSize, sub[k], 0, shardSize);
                }
                reedSolomon.encodeParity(sub, 0, shardSize);
                System.arraycopy(sub, 0, slices, s * shards, shards);
            }
            return slices;
        }

        private LivePacketHeader header(int msgCode, int groupSeq) {
            LivePacketHeader header = new LivePacketHeader();
            header.setVersion(version);
            header.setMsgCode(msgCode);
            header.setChannelId(channelId);
            header.setGroupSeq(groupSeq);
            header.setGroupBaseSeq(Math.max(1, newestGroup + 1 - WINDOW));
            header.setGroupBufferCount((short) WINDOW);
            header.setSessionKey1(sessionKey1);
            header.setSessionKey2(sessionKey2);
            return header;
        }

        private void sendSlice(int groupSeq, int seq, byte[][] slices, int msgCode) throws IOException {
            LivePacketHeader header = header(msgCode, groupSeq);
            header.setGroupDataSeq(seq);
            header.setGroupDataCount(slices.length);
            if (version > 2) {
                int shards = DATA_SHARDS + PARITY_SHARDS;
                header.setSubGroupSeq(seq / shards);
                header.setSubGroupDataShards(DATA_SHARDS);
                header.setSubGroupParityShards(PARITY_SHARDS);
            }
            send(client, header, slices[seq]);
        }

        void resend(LivePacket request) throws Exception {
            lastActivity = System.currentTimeMillis();
            LivePacketHeader h = request.getHeader();
            byte[][] slices;
            synchronized (groups) {
                slices = groups.get(h.getGroupSeq());
            }
            if (slices == null) {
                log("%s resend of group %d refused: out of window", client, h.getGroupSeq());
                return;
            }
            int[] seqs;
            if (h.getGroupDataSeq() == -1) {
                seqs = new int[slices.length];
                for (int i = 0; i < seqs.length; i++) {
                    seqs[i] = i;
                }
            } else if (h.getGroupDataSeq() == -2) {
                seqs = version <= 2 ? ResendUtils.bytes2ResendSet(request.getData())
                        : ResendUtils.bytes2resendStatInfo(request.getData()).getResendArray();
            } else {
                seqs = new int[]{h.getGroupDataSeq()};
            }
            int sent = 0;
            for (int seq : seqs) {
                if (seq >= 0 && seq < slices.length) {
                    sendSlice(h.getGroupSeq(), seq, slices, 54190);
                    sent++;
                }
            }
            log("%s resend of group %d answered: %d slices", client, h.getGroupSeq(), sent);
        }
    }
}
