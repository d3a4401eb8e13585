/*
 * Wraps one DatagramSocket that sends each serialized LivePacket to every configured server and,
 * on a receive thread the constructor starts, fills a bounded queue that callers drain with
 * receive(). The receive thread also records, per sender address, how many datagrams arrived, and
 * removes senders from unreceiveHosts, the servers not yet heard from, which getNextUnreceiveHost
 * walks in list order. The volatile stoppedFlag is shared by both loops and receive(); close()
 * sets it and closes the socket, and the resulting SocketException ends the receive thread. The
 * waterline getters report queue fill as a percentage of bufferQueueSize.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo;
import com.stream.brt.prot.LivePacket;
import com.stream.brt.prot.ProtocolBuilder;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class UDPSocket {

    private static Logger logger = LoggerFactory.getLogger(UDPSocket.class.getSimpleName());

    private List<InetSocketAddress> remoteSocketAddresses;

    private long m_nReceivedPacketCount;
    private long m_nDroppedPacketCount;
    private long m_nSentPacketCount;
    private long m_PortUseBeginTime;

    private DatagramSocket socket;
    private ArrayBlockingQueue<DatagramPacket> readBufferQ;
    private LinkedBlockingQueue<LivePacket> sendQueue;
    private int bufferQueueSize;

    /**
     * Volatile so the receive thread sees a stop set by close() or sendLoop on another thread.
     */
    private volatile boolean stoppedFlag = false;
    private AtomicInteger requestSeq;

    public UDPSocket(List<BrtUrlInfo.ServerInfo> serverInfoList, String localAddress, int bufferQueueSize, Performance performance) throws IOException {
        // Uses a 1 MiB (1048576-byte) OS receive buffer.
        this(serverInfoList, localAddress, bufferQueueSize, 1024 * 1024, performance);
    }

    public UDPSocket(List<BrtUrlInfo.ServerInfo> serverInfoList, String localAddress, int bufferQueueSize, int receiveBufferSize, Performance performance) throws IOException {
        // Resolve the remote servers, then open the local socket.
        remoteSocketAddresses = new ArrayList<InetSocketAddress>();
        for (BrtUrlInfo.ServerInfo serverInfo : serverInfoList) {
            // A port of zero or below falls back to BrtEngineConfig.serverPort.
            int port = serverInfo.port <= 0 ? BrtEngineConfig.serverPort : serverInfo.port;
            // Host resolution failures surface as UnknownHostException, an IOException, so the
            // constructor fails before any socket is opened.
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(serverInfo.host), port);
            remoteSocketAddresses.add(address);
            // unreceiveHosts is already usable here because field initializers run before the
            // constructor body; every server starts out as unreceived, keyed by address with its
            // first four address bytes packed into an int.
            unreceiveHosts.put(address, octetsToInt(address.getAddress().getAddress()));
        }
        if (localAddress != null) {
            // Port 0 lets the OS pick an ephemeral port on the given local interface.
            InetSocketAddress address = new InetSocketAddress(localAddress, 0);
            socket = new DatagramSocket(address);
        } else {
            socket = new DatagramSocket();
        }
        // The timeout makes socket.receive return periodically, so receiveLoop can re-check
        // stoppedFlag; receive() also uses it as its poll wait.
        socket.setSoTimeout(BrtEngineConfig.brtSoTimeout);
        this.bufferQueueSize = bufferQueueSize;
        // ArrayBlockingQueue rejects a capacity below 1, so a bufferQueueSize of 0 fails here and
        // the waterline divisions can never divide by zero.
        readBufferQ = new ArrayBlockingQueue<DatagramPacket>(bufferQueueSize);
        sendQueue = new LinkedBlockingQueue<LivePacket>(bufferQueueSize);
        if (receiveBufferSize > 0) {
            // The OS may grant a different size than requested, so the granted value is logged
            // next to the request.
            socket.setReceiveBufferSize(receiveBufferSize);
            logger.info("UDP Socket Set ReceiveBufferSize %s, get size %s", receiveBufferSize, socket.getReceiveBufferSize());
        } else {
            logger.info("UDP Socket Default ReceiveBufferSize %s", socket.getReceiveBufferSize());
        }
        m_PortUseBeginTime = System.currentTimeMillis();
        // The thread starts only after every field it reads has been assigned above.
        Thread receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                UDPSocket.this.receiveLoop();
            }
        });
        receiveThread.setPriority(Thread.MAX_PRIORITY);
        receiveThread.start();
    }

    /**
     * Until this is called, requestSeq stays null and asyncSend leaves the header's request
     * sequence as it is; afterwards each send increments first, so a start of 100 stamps 101 on
     * the next packet.
     */
    public void setRequestSeq(int requestSeq) {
        this.requestSeq = new AtomicInteger(requestSeq);
    }

    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public int getReceiveWaterline() {
        // Truncates toward zero: 30 queued packets with a capacity of 200 give 15.
        return (int) (readBufferQ.size() * 100.0 / bufferQueueSize);
    }

    public int getSendWaterline() {
        return (int) (sendQueue.size() * 100.0 / bufferQueueSize);
    }

    /**
     * Counts distinct sender addresses that delivered at least one datagram, including senders not
     * in the configured server list.
     */
    public int getReceiveFromServerCnt() {
        return receiveFromServerCntMap.size();
    }

    public Collection<InetSocketAddress> getUnreceiveHosts() {
        // Returns a live key view of the concurrent map, which shrinks as the receive thread hears
        // from servers.
        return unreceiveHosts.keySet();
    }

    public List<InetSocketAddress> getReceivedHosts() {
        return null;
    }

    /**
     * Returns the packed address of the first unreceived server at or after the remembered index,
     * or 0 when none remains. The index is kept on the found server, so repeated calls return that
     * same host until it answers. With servers A, B and C where only A has answered, a call from
     * index 0 skips A, returns B and keeps the index at 1. The scan does not wrap; if it reaches
     * the end it returns 0 and stores the list size, which the next call resets to 0.
     */
    public int getNextUnreceiveHost() {
        if (unreceiveHosts.isEmpty()) {
            return 0;
        }
        int index = unreceivedHostIndex;
        if (index >= remoteSocketAddresses.size()) {
            index = 0;
        }
        int ret = 0;
        for (; index < remoteSocketAddresses.size(); index++) {
            InetSocketAddress address = remoteSocketAddresses.get(index);
            Integer host = unreceiveHosts.get(address);
            if (host != null) {
                ret = host.intValue();
                break;
            }
        }
        unreceivedHostIndex = index;
        return ret;
    }

    public static final int octetsToInt(byte[] octets) {
        return octetsToInt(octets, 0);
    }

    public static final int octetsToInt(byte[] octets, int offset) {
        return (octets[offset] & 0xff) << 24 | (octets[offset + 1] & 0xff) << 16
                | (octets[offset + 2] & 0xff) << 8 | octets[offset + 3] & 0xff;
    }

    public void send(LivePacket packet) throws IOException {
        // An empty server list means there is no destination, so direct sends are refused.
        if (remoteSocketAddresses.isEmpty()) {
            throw new IOException("UDP Socket server mode doesn't support send LivePacket directly");
        }
        // Writes to the socket on the caller's thread; an IOException from any server reaches the
        // caller.
        asyncSend(packet);
    }

    public DatagramPacket receive() throws IOException {
        // Once stopped, this throws even if packets are still queued.
        if (stoppedFlag) {
            throw new IOException("UDP Socket closed");
        }
        try {
            // Returns null when nothing arrives within brtSoTimeout milliseconds.
            return readBufferQ.poll(BrtEngineConfig.brtSoTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Maps a socket timeout to null so the loop can idle. SocketException is rethrown so
     * receiveLoop can tell a closed socket apart from other errors, and any other IOException also
     * propagates.
     */
    protected DatagramPacket doReceive(byte[] receiveBuffer) throws IOException {
        DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        try {
            socket.receive(receivePacket);
            return receivePacket;
        } catch (SocketTimeoutException socketTimeoutException) {
            return null;
        } catch (SocketException se) {
            throw se;
        }
    }

    protected void receiveLoop() {
        byte[] buf;
        DatagramPacket packet;
        while (!stoppedFlag) {
            // Each packet needs a fresh buffer because the queued DatagramPacket keeps a reference
            // to it; reusing one buffer would overwrite packets still in the queue. Datagrams
            // longer than 1377 bytes are truncated by the socket.
            buf = new byte[1377];
            try {
                packet = doReceive(buf);
                if (packet != null) {
                    // Counts the datagrams of each server and takes the server off the unreceived
                    // hosts.
                    InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                    // Get-then-put is not atomic, but only this thread writes the map, so no
                    // update is lost.
                    AtomicInteger cnt = receiveFromServerCntMap.get(from);
                    if (cnt == null) {
                        cnt = new AtomicInteger();
                        receiveFromServerCntMap.put(from, cnt);
                    }
                    cnt.incrementAndGet();
                    // Counting and removal happen before the capacity check, so a dropped packet
                    // still marks its server as heard from. Removing a sender that is not a
                    // configured server does nothing.
                    unreceiveHosts.remove(from);
                    if (readBufferQ.remainingCapacity() == 0) {
                        // queue full: drop the packet
                        continue;
                    } else {
                        // offer never blocks, so a slow consumer cannot stall the socket read.
                        readBufferQ.offer(packet);
                    }
                } else {
                    try {
                        // Brief pause after a timeout before the next receive attempt.
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
            } catch (SocketException e) {
                // trimToEmpty turns a null message into an empty string, so the contains checks
                // cannot throw.
                String msg = StringUtils.trimToEmpty(e.getMessage());
                // Closing the socket in close() makes the blocked receive fail with one of these
                // messages, which ends the loop; any other SocketException is printed and
                // receiving goes on.
                if (msg.contains("Socket closed") || msg.contains("Socket is closed")) {
                    stoppedFlag = true;
                    break;
                } else {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any other IOException stops both this loop and later receive() calls.
                stoppedFlag = true;
                break;
            }
        }
    }

    /**
     * Drains sendQueue in 50 ms polls and sends each packet. An IOException or an interrupt ends
     * the loop and sets stoppedFlag, which also stops the receive thread and makes receive()
     * throw.
     */
    protected void sendLoop() {
        while (!stoppedFlag) {
            try {
                LivePacket packet = sendQueue.poll(50, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    asyncSend(packet);
                }
            } catch (IOException e) {
                logger.error(e, e.getMessage());
                break;
            } catch (InterruptedException e) {
                break;
            }
        }
        stoppedFlag = true;
    }

    /**
     * Stamps the request sequence, serializes the packet once and sends the same bytes to every
     * server in list order. If sending to one server throws, the servers after it in the list are
     * not sent to.
     */
    protected void asyncSend(LivePacket packet) throws IOException {
        if (logger.isDebug()) {
            logger.debug("Client send data: %s", ToStringBuilder.reflectionToString(packet.getHeader(), ToStringStyle.JSON_STYLE));
        }
        if (requestSeq != null) {
            packet.getHeader().setReqSeq(requestSeq.incrementAndGet());
        }
        String task;
        switch (packet.getHeader().getMsgCode()) {
            case 57343:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ClientAuthRequest57343-1"
                        : "send_MSGCODE_ClientAuthRequest57343";
                break;
            case 54180:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerAuthOK54180-1"
                        : "send_MSGCODE_ServerAuthOK54180";
                break;
            case 54187:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ClientHBReqResponse54187-1"
                        : "send_MSGCODE_ClientHBReqResponse54187";
                break;
            case 54186:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerHBRequest54186-1"
                        : "send_MSGCODE_ServerHBRequest54186";
                break;
            case 54189:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ClientDataResendRequest54189-1"
                        : "send_MSGCODE_ClientDataResendRequest54189";
                break;
            case 54190:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerDataResendResponse54190-1"
                        : "send_MSGCODE_ServerDataResendResponse54190";
                break;
            case 54193:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ClientHeartbeatRequest54193-1"
                        : "send_MSGCODE_ClientHeartbeatRequest54193";
                break;
            case 54183:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ClientFinishRequest54183-1"
                        : "send_MSGCODE_ClientFinishRequest54183";
                break;
            case 54188:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerDataResponse54188-1"
                        : "send_MSGCODE_ServerDataResponse54188";
                break;
            case 54171:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_PingRequest54171-1"
                        : "send_MSGCODE_PingRequest54171";
                break;
            case 54172:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_PingResponse54172-1"
                        : "send_MSGCODE_PingResponse54172";
                break;
            case 62258:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerErrCodeAuthExpired62258-1"
                        : "send_MSGCODE_ServerErrCodeAuthExpired62258";
                break;
            case 62256:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerErrCodeGetDataFailed62256-1"
                        : "send_MSGCODE_ServerErrCodeGetDataFailed62256";
                break;
            case 62262:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerErrCodeResourceNotFound62262-1"
                        : "send_MSGCODE_ServerErrCodeResourceNotFound62262";
                break;
            case 62260:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerErrCodeUnauthorised62260-1"
                        : "send_MSGCODE_ServerErrCodeUnauthorised62260";
                break;
            case 62250:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerErrCodeDisconnected62250-1"
                        : "send_MSGCODE_ServerErrCodeDisconnected62250";
                break;
            case 62266:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerErrCodeSessionExpired62266-1"
                        : "send_MSGCODE_ServerErrCodeSessionExpired62266";
                break;
            case 62264:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_ServerErrCodeStreamDiscontinueServer62264-1"
                        : "send_MSGCODE_ServerErrCodeStreamDiscontinueServer62264";
                break;
            default:
                task = (packet.getHeader().getGroupDataSeq() == -1)
                        ? "send_MSGCODE_" + packet.getHeader().getMsgCode() + "-1"
                        : "send_MSGCODE_" + packet.getHeader().getMsgCode();
                break;
        }
        byte[] streamBytes = ProtocolBuilder.serializeLivePacket(packet);
        for (InetSocketAddress remoteSocketAddress : remoteSocketAddresses) {
            DatagramPacket sendPacket = new DatagramPacket(streamBytes, streamBytes.length, remoteSocketAddress);
            socket.send(sendPacket);
        }
    }

    /**
     * Written only by the receive thread, but read from other threads through
     * getReceiveFromServerCnt, hence the concurrent map.
     */
    private Map<InetSocketAddress, AtomicInteger> receiveFromServerCntMap = new ConcurrentHashMap<InetSocketAddress, AtomicInteger>();
    /**
     * Filled by the constructor and emptied by the receive thread while other threads read it,
     * hence the concurrent map.
     */
    private Map<InetSocketAddress, Integer> unreceiveHosts = new ConcurrentHashMap<InetSocketAddress, Integer>();
    /**
     * Cursor that getNextUnreceiveHost reads and updates; it is a plain int, not synchronized.
     */
    private int unreceivedHostIndex = 0;

    public void close() {
        // The flag is set before the socket is closed, so receive() rejects callers at once and
        // the receive thread exits when its blocked read fails.
        stoppedFlag = true;
        if (socket != null) {
            socket.close();
        }
    }

}
