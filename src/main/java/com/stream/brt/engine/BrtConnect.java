/*
 * Runs one live-stream download over UDP against a list of server groups. initModule parses the
 * stream URL, stores the session parameters and starts a background thread that calls Run. Run
 * asks the UdpServerProvider for the best server group not yet tried, logs in, sends a data
 * request and then loops receiving packets. Received data slices are assembled into per-channel
 * slice groups; a periodic check hands completed groups to the BrtConnectListener, drops stale or
 * excess groups, and asks the server to resend missing slices. Heartbeats carrying receive
 * statistics go out on a timer, and shutdown, called from another thread, sets volatile flags that
 * end the loops and closes the sockets.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.brt.engine.model.BrtUrlInfo;
import com.stream.brt.engine.model.LiveInnerErrorCodeDef;
import com.stream.brt.engine.model.LiveSlice;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.engine.model.ResendStatInfo;
import com.stream.brt.prot.LivePacket;
import com.stream.brt.prot.LivePacketHeader;
import com.stream.brt.prot.ProtocolBuilder;
import com.stream.brt.tool.DESCipherUtils;
import com.stream.brt.tool.HConstants;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 直播源服务综合处理
 *
 */
public class BrtConnect implements UdpServerProvider.Ping {
    private static Logger logger = LoggerFactory.getLogger(BrtConnect.class.getSimpleName());

    /**
     * Upper bound on receive calls per socket in one pass of runTask's inner loop; the loop
     * compares the count before its increment, so one pass allows up to 30001 receives before
     * control returns to the surrounding for loop.
     */
    private static final int SOCKET_RECEIVE_BATCH_PACKET_COUNT = 30000;
    /**
     * Pull mode makes receiveSocketData run the dropped-packet check after each packet; the push
     * value is compared with BrtEngineConfig.dataPushMode in initModule to set isSlicePushMode.
     */
    private static final int DATA_MODE_PULL = 1;//从流服务下载模式
    private static final int DATA_MODE_PUSH = 2;//流服务直接推送数据模式

    private String mediaCode;
    private String token;
    private int serverTime;
    private int validMinutes;
    private String did;
    private String platform;
    private String appVer;

    public enum RemoveGrpEvent {
        COMPLETE,  //下载完成
        DROP_TIMEOUT, //接收超时丢弃
        DROP_OVERDUE, //过期丢弃
        DROP_OVERCACHE //超过最大组缓存，丢弃
    }

    /**
     * Written into the backup1 field of the login request, every header from initLivePacketHeader
     * and each heartbeat.
     */
    private int subDataValue = -1;
    private List<UDPSocket> udpSockets; //udp传输
    /**
     * Index of the socket auth logs in on; it is set to 0, which matches the single socket
     * addSockets leaves in the list.
     */
    private int currentUDPSocketIndex;
    /**
     * Header template for outgoing control messages: the accepted login response, later replaced
     * by each data request, finish message and received 54186 or 54188 packet. sendDataRequest and
     * statisticsAndHBPacket copy its header, so they rely on a passed login having set it.
     */
    private LivePacket m_LivePacketBuffer; //最近一次请求/响应消息的包结构
    /**
     * Channel whose slices are accepted; 0 means none chosen yet, and the first slice or a login
     * response with a nonzero channel id sets it.
     */
    private int currentChannelId;
    private boolean m_bLiveServerDisconnected; //服务器端断开连接
    /**
     * Bytes received since the last heartbeat; statisticsAndHBPacket turns it into a rate and
     * resets it to 0.
     */
    private long m_nReceivedDataSize; //统计周期内接收的数据大小（byte）
    private boolean m_bLivePacketStopped; //服务器端停止发包
    /**
     * Refreshed only by data packets 54188 and 54190 (and at Run start); checkDroppedPacket treats
     * a gap longer than serverTimeout as a dead server.
     */
    private long m_LastServerActiveTime; //最后一次与服务器交互的时间ms
    /**
     * Keyed by channel id; entries are created lazily by getOrInitLiveChannelData and the map is
     * emptied by shutdown.
     */
    private ConcurrentMap<Integer, BrtConnectChannelData> liveChannelDataMap;  //接收到的数据块队列，每一组音视频数据都在此对象里面
    private long m_LastCheckDroppedPacketTime; //最后一次检查丢包的时间ms
    private long m_LastProcessStatAndHBTime; //最后一次统计和心跳时间
    private long m_LastProcessPacketDataTime;
    /**
     * Count of 54190 packets; sent in each heartbeat next to m_nSentPacketCount54189, and both are
     * reset together by statisticsAndHBPacket.
     */
    private int m_nPacket54190Received_Count;
    private int m_nSentPacketCount54189; //当前发送的54189消息数，发送数量远大于接收到54190的数量时，重新计数

    /**
     * Volatile because shutdown writes it from another thread; it starts true, and runTask checks
     * it before each receive and returns once it is false.
     */
    private volatile boolean m_bIsAvailable = true; //是否可用（服务器登陆成功并且数据正在下载）
    /**
     * Set only by shutdown; it ends the runDownLoadTask loop, and Run passes its negation to
     * onDisconnected.
     */
    private volatile boolean m_bClientRequestStop = false; //客户端停止接收
    /**
     * Set by a receive timeout in runTask or a server-activity timeout in checkDroppedPacket;
     * getLastInnerErrCode maps it to INNER_CODE_TIMEOUT, and a passed login clears it.
     */
    private boolean m_bServerTimeoutStop = false; //因为超时接收失败
    /**
     * Holds a rejected login's response code or the code of the last parsed packet in
     * receiveSocketData, and is reported through onDisconnected.
     */
    private int m_LastMsgCode = 0; //最后一次接收 from server 的消息码

    private BrtConnectListener connectListener; //数据接收监听
    private int dataMode = DATA_MODE_PULL;
    private String localIp;
    private String connectionId; //流服务连接编号
    private int requestSeq = -1; //接口调用序号

    private UdpServerProvider serverProvider;
    private Performance performance;
    private BrtEngineMetric brtEngineMetric;
    private ResendStat resendStat;
    private ValueProvider provider;
    /**
     * Key for BrtStat entries and copied into every slice built in processDataPacket.
     */
    private int statSeq;
    private long sessionKey1;
    private long sessionKey2;
    /**
     * Read from the ValueProvider under BRT_KEY_SEV with this 0 as default, then stamped as the
     * encrypt type of every header from initLivePacketHeader.
     */
    private short sev = 0; //加密类型
    /**
     * Set to INNER_CODE_KICK_OFF by message 62270; getLastInnerErrCode prefers it, runDownLoadTask
     * stops trying servers on it, and Run resets it to -1 after reporting.
     */
    private int lastErrorCode = -1; //服务器端上层应用返回错误码,-1:默认无错误码
    private boolean isFirstSlice = true; // 第一个slice 标识
    /**
     * Passed to BrtConnectChannelData.addSlice for each slice; set once in initModule from the
     * configured data mode.
     */
    private boolean isSlicePushMode = false;

    /**
     * Only stores the identifiers; nothing runs until initModule is called.
     */
    public BrtConnect(String connectionId, ValueProvider provider, int statSeq) {
        this.connectionId = connectionId;
        this.provider = provider;
        this.statSeq = statSeq;
    }

    /**
     * Entry point from a raw stream URL. Builds the UDP server provider, reads the media code,
     * token, time and validity from the URL, merges the URL parameters into the ValueProvider, and
     * then delegates to the overloads below, which start the download thread. Throws before any
     * thread starts when the URL lists no server group or a number parameter does not parse.
     */
    public void initModule(String did,
                           String brtUrl,
                           String platform,
                           String appVer,
                           BrtConnectListener connectListener,
                           Performance performance,
                           BrtEngineMetric engineMetric) throws Exception {
        this.performance = performance;
        this.brtEngineMetric = engineMetric;
        // Passing this lets the provider call back into ping(List) to probe server groups.
        this.serverProvider = new DefaultUdpServerProvider(brtUrl, this, performance);

        BrtUrlInfo brtUrlInfo = this.serverProvider.getBrtUrlInfo();

        // live server list
        List<List<BrtUrlInfo.ServerInfo>> serverInfos = brtUrlInfo.getServerInfos();
        // An empty server list fails here, before any socket or thread exists.
        if (serverInfos.size() < 1) {
            throw new Exception("Invalid server number " + serverInfos.size());
        }

        // mediaCode
        String mediaCode = brtUrlInfo.getPath();
        // run param
        Map<String, String> paramMap = brtUrlInfo.getParamMap();

        // Token precedence: the URL's token parameter, else wmsAuthSign, and a non-empty eng_token
        // value from the ValueProvider overrides both.
        String token = paramMap.get("token");
        if (token == null) {
            token = paramMap.get("wmsAuthSign");
        }
        String tokenInProvider = this.provider.val("eng_token", "");
        if (StringUtils.isNotEmpty(tokenInProvider)) {
            token = tokenInProvider; //token
        }
        int serverTime = 0;
        String strServerTime = paramMap.get("time");
        if (strServerTime != null) {
            // trimToNull turns a blank value into null, so a present but blank time parameter
            // makes Integer.parseInt throw NumberFormatException and initModule fails; an absent
            // one leaves 0.
            serverTime = Integer.parseInt(StringUtils.trimToNull(strServerTime));
        }
        // Defaults to 120 when the URL has no valid parameter; a blank value throws as for time.
        int validMinutes = 120;
        String strValidMinutes = paramMap.get("valid");
        if (strValidMinutes != null) {
            validMinutes = Integer.parseInt(StringUtils.trimToNull(strValidMinutes));
        }

        performance.setMediaCode(mediaCode);
        // URL parameters are merged into the ValueProvider before the overload below reads
        // BRT_KEY_SEV from it and before auth hands it to ClientUtils.buildLoginReqData.
        this.provider.merge(paramMap);


        initModule(this.serverProvider, did, token, serverTime, validMinutes, mediaCode, platform, appVer, connectListener);
    }

    /**
     * Same as the full overload with localIp null; that null is what createSocket and
     * createPingSocket later hand to the sockets.
     */
    public void initModule(UdpServerProvider provider,
                           String did,
                           String token,
                           int serverTime,
                           int validMinutes,
                           String mediaCode,
                           String platform,
                           String appVer,
                           BrtConnectListener connectListener) throws IOException {
        initModule(provider, did, token, serverTime, validMinutes, mediaCode, platform, appVer, connectListener, null);
    }

    /**
     * Stores the session parameters, creates the socket list, channel map and ResendStat, then
     * starts the download thread. The thread is started last, so Run and everything it calls see
     * every field already set.
     */
    public void initModule(UdpServerProvider provider,
                           String did,
                           String token,
                           int serverTime,
                           int validMinutes,
                           String mediaCode,
                           String platform,
                           String appVer,
                           BrtConnectListener connectListener,
                           String localIp) throws IOException {
        this.serverProvider = provider;
        this.mediaCode = mediaCode; //房间号
        this.token = token; //AuthToken
        this.did = did; //设备id
        this.serverTime = serverTime; //服务时间
        this.validMinutes = validMinutes;
        this.platform = platform; //平台名称
        this.connectListener = connectListener; //回调函数
        this.localIp = localIp; //ip
        this.appVer = appVer; //版本号

        // The parameter named provider here is the UdpServerProvider; this.provider is still the
        // ValueProvider field.
        this.sev = this.provider.val(BrtEngineConfig.BRT_KEY_SEV, sev).shortValue();

        // Copy-on-write lets runTask iterate the list on the download thread while clearSockets,
        // possibly called from shutdown on another thread, clears it; each iteration works on a
        // snapshot.
        udpSockets = new CopyOnWriteArrayList<UDPSocket>();
        currentUDPSocketIndex = 0;
        liveChannelDataMap = new ConcurrentHashMap<Integer, BrtConnectChannelData>();

        this.isSlicePushMode = BrtEngineConfig.dataPushMode == DATA_MODE_PUSH;

        resendStat = new ResendStat(mediaCode, brtEngineMetric);

        // 流服务连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                Run();
            }
        }).start();
    }

    /**
     * 返回房间码
     *
     * @return
     */
    public String getMediaCode() {
        return mediaCode;
    }

    /**
     * 如果当前连接可用返回true
     *
     * @return
     */
    public boolean isConnected() {
        // Reflects m_bIsAvailable, which starts true, so this returns true before any login has
        // completed.
        return this.m_bIsAvailable;
    }

    /**
     * 探测Brt服务器
     *
     * @param serverInfos
     * @return 失败返回0
     * @throws Exception
     */
    @Override
    public long ping(List<BrtUrlInfo.ServerInfo> serverInfos) throws Exception {
        // Probes one server group: opens a ping socket, sends one probe and waits for the reply.
        // Returns 0 when no reply arrived within pingTimeout and the constant 112 on success; the
        // measured round trip is stored through ResendStat.setRtt inside the inner ping. A parse
        // exception propagates to the caller after the finally block has closed the socket.
        UDPPingSocket socket = null;
        try {
            socket = createPingSocket(serverInfos);
            LivePacket resPacket = ping(socket);
            if (null == resPacket) {//ping失败
                return 0;
            }
        } finally {
            if (null != socket) {
                socket.close();
            }
        }
        return 112;
    }


    /**
     * 创建ping用的socket
     *
     * @param serverInfos
     * @return
     * @throws IOException
     */
    private UDPPingSocket createPingSocket(List<BrtUrlInfo.ServerInfo> serverInfos) throws IOException {
        // Ping sockets get 0 as the third argument where data sockets in createSocket get 5000.
        return new UDPPingSocket(serverInfos, localIp, 0);
    }

    /**
     * 创建一个UDPSocket
     *
     * @param serverInfos
     * @return
     * @throws IOException
     */
    private UDPSocket createSocket(List<BrtUrlInfo.ServerInfo> serverInfos) throws IOException {
        // With brtDropTest set, a UDPDroppableSocket replaces the plain UDPSocket; both receive
        // the same arguments.
        return BrtEngineConfig.brtDropTest ? new UDPDroppableSocket(serverInfos, localIp, 5000, performance) : new UDPSocket(serverInfos, localIp, 5000, performance);
    }

    /**
     * 把UDPSocket加入到UDPSocket列表中
     *
     * @param udpSocket
     * @throws IOException
     */
    private void addSockets(UDPSocket udpSocket) throws IOException {
        // clearSockets first sends the finish message on each old socket and closes it, so the
        // list holds just the new socket and auth's index 0 refers to it.
        clearSockets();
        udpSockets.add(udpSocket);
    }

    /**
     * run task
     */
    public void Run() {
        // Body of the download thread: notifies onStart, starts the metric, runs the download over
        // all server groups, and then reports the end. Exceptions from the download are logged and
        // not rethrown, so availability is cleared, onDisconnected is called and the metric
        // stopped on every exit path.
        logger.info("brt-engine, brt connect start run");

        connectListener.onStart();

        brtEngineMetric.start();

        m_LastServerActiveTime = System.currentTimeMillis();

        try {
            //下载
            runDownLoadTask();
        } catch (Exception e) {
            logger.error(e, "[%s] Error in Run()", mediaCode);
        }

        // Clears availability however the download ended, so isConnected reports false afterwards.
        if (m_bIsAvailable == true) {
            m_bIsAvailable = false;
        }

        int innerErrCode = getLastInnerErrCode();
        // The first argument is false only when shutdown requested the stop; the inner code comes
        // from getLastInnerErrCode.
        connectListener.onDisconnected(!m_bClientRequestStop, m_LastMsgCode, innerErrCode); //通知上层应用播放结束

        brtEngineMetric.stop();

        // Reset after reporting, so a kick-off code is not reported again by a later Run of this
        // object.
        lastErrorCode = -1;
    }

    /**
     * 返回最后一次内部错误代码
     *
     * @return
     */
    private int getLastInnerErrCode() {
        // A server-supplied code such as kick-off wins; otherwise a timeout flag yields
        // INNER_CODE_TIMEOUT and anything else INNER_CODE_OK.
        if (lastErrorCode != -1) {
            return lastErrorCode;
        }

        int innerErrCode = LiveInnerErrorCodeDef.INNER_CODE_OK;

        if (m_bServerTimeoutStop) { //服务器超时内部错误
            innerErrCode = LiveInnerErrorCodeDef.INNER_CODE_TIMEOUT;
        }
        return innerErrCode;
    }

    /**
     * 探测服务器延迟
     *
     * @param udpSocket
     * @return
     * @throws Exception
     */
    private LivePacket ping(UDPPingSocket udpSocket) throws Exception {
        // Sends message 54171 with the send time in sessionKey1, then polls receive until
        // pingTimeout elapses; null receives are logged and retried. Only a packet of the expected
        // protocol with code 54172 ends the wait, and its round trip, measured from after the
        // send, is stored via ResendStat.setRtt; other packets are ignored and the loop continues.
        LivePacketHeader packetHeader = initLivePacketHeader();
        packetHeader.setMsgCode(54171);
        packetHeader.setSessionKey1(System.currentTimeMillis());
        LivePacket reqPacket = new LivePacket();
        reqPacket.setHeader(packetHeader);
        udpSocket.send(reqPacket);
        long pingStartTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - pingStartTime < BrtEngineConfig.pingTimeout) {
            DatagramPacket datagramPacket = udpSocket.receive();
            if (datagramPacket == null) {
                logger.error("[%s] Ping pending by not receive res msg, try again", mediaCode);
                continue;
            }
            byte[] msgBytes = null;
            int dataRecSize = datagramPacket.getLength();
            // DatagramPacket.getLength can be smaller than the backing array, so the payload is
            // copied to an exact-size array before parsing; when both match the array is used
            // directly.
            if (dataRecSize < datagramPacket.getData().length) {
                byte[] newRecBuffer = new byte[dataRecSize];
                System.arraycopy(datagramPacket.getData(), 0, newRecBuffer, 0, dataRecSize);
                msgBytes = newRecBuffer;
            } else {
                msgBytes = datagramPacket.getData();
            }
            LivePacket resPacket = ProtocolBuilder.parseLivePacket(msgBytes, performance);
            if (resPacket.getHeader().getProtocol() == LivePacketHeader.PROTOCOL) {
                if (resPacket.getHeader().getMsgCode() == 54172) {
                    ResendStat.setRtt((int) (System.currentTimeMillis() - pingStartTime));
                    return resPacket;
                }
            }
        }
        return null;
    }

    /**
     * 登陆服务器
     *
     * @return
     * @throws Exception
     */
    public boolean auth() throws Exception {
        // Builds the login request (code 57343) and sends it twice per round, 1 ms apart, then
        // waits up to authMaxRTT for a response. Rounds repeat only while nothing has been
        // classified, up to loginTimeout / authMaxRTT rounds, and at least one round always runs;
        // for example 5000 and 1000 give 5 rounds. The first parsed response other than 54186 or
        // 54172 ends both loops, so a rejection is not retried.
        byte[] loginReqData = ClientUtils.buildLoginReqData(did, token, mediaCode, serverTime, validMinutes, platform, appVer, this.provider);
        LivePacketHeader packetHeader = initLivePacketHeader();
        packetHeader.setMsgCode(57343);
        packetHeader.setBackup1(subDataValue);
        LivePacket reqPacket = new LivePacket();
        reqPacket.setHeader(packetHeader);
        reqPacket.setData(loginReqData);

        UDPSocket udpSocket = udpSockets.get(currentUDPSocketIndex); //设置当前使用的UDP地址
        int tryCnt = BrtEngineConfig.loginTimeout / BrtEngineConfig.authMaxRTT;
        int tries = 0;
        boolean bSessionAuthPassed = false; //session验证是否通过
        int nSessionAuthResCode = 0;  //session响应码
        boolean bSessionResTimeout = true; //session回应超时
        // RandomUtils.nextInt excludes the upper bound, so the first sequence is 1000 to 9999; it
        // increments each round, giving every resent request a new sequence.
        int authSeq = RandomUtils.nextInt(1000, 10000);
        do {
            reqPacket.getHeader().setReqSeq(authSeq++);
            // 发送第一个包
            udpSocket.send(reqPacket);

            //发送第二个包 解决网络不好收不到包
            Thread.sleep(1L);
            udpSocket.send(reqPacket);

            long loginStartTime = System.currentTimeMillis();
            int loginRtt = 0;

            while (System.currentTimeMillis() - loginStartTime < BrtEngineConfig.authMaxRTT) {
                DatagramPacket datagramPacket = udpSocket.receive();
                if (datagramPacket == null) {
                    continue;
                }
                // Only the first datagram of each round sets the RTT, as half of the elapsed time
                // via the right shift; for example 120 ms elapsed gives 60.
                if (loginRtt == 0) {
                    loginRtt = (int) (System.currentTimeMillis() - loginStartTime) >> 1;
                    ResendStat.setRtt(loginRtt);
                }
                BrtStat.put(statSeq, "ACS");
                byte[] msgBytes = null;
                int dataRecSize = datagramPacket.getLength();
                if (dataRecSize < datagramPacket.getData().length) {
                    byte[] newRecBuffer = new byte[dataRecSize];
                    System.arraycopy(datagramPacket.getData(), 0, newRecBuffer, 0, dataRecSize);
                    msgBytes = newRecBuffer;
                    BrtStat.put(statSeq, "ACE");
                } else {
                    msgBytes = datagramPacket.getData();
                    BrtStat.put(statSeq, "ANE");
                }
                try {
                    LivePacket resPacket = ProtocolBuilder.parseLivePacket(msgBytes, performance); //处理session包
                    if (resPacket.getHeader().getProtocol() == LivePacketHeader.PROTOCOL) {

                        //重复接收会话包
                        if (resPacket.getHeader().getMsgCode() == 54186 || resPacket.getHeader().getMsgCode() == 54172) {
                            continue;
                        } else {
                            // processSessionPacket sets the stop and disconnect flags as a side
                            // effect, which the rejection branch below reads.
                            boolean sessionProcessResult = processSessionPacket(resPacket.getHeader());
                            if (sessionProcessResult) {
                                bSessionAuthPassed = true;
                                m_LivePacketBuffer = resPacket;
                                // The response's request sequence is handed to the socket and the
                                // response becomes the header template for later data requests,
                                // heartbeats and finish messages.
                                udpSocket.setRequestSeq(resPacket.getHeader().getReqSeq());
                                sessionKey1 = reqPacket.getHeader().getSessionKey1();
                                sessionKey2 = reqPacket.getHeader().getSessionKey2();
                            } else {
                                // A rejection records the response code; when the server also
                                // signalled disconnect or stop, the connection is marked
                                // unavailable as well.
                                if (m_bLiveServerDisconnected == false && m_bLivePacketStopped == false) {
                                    nSessionAuthResCode = resPacket.getHeader().getMsgCode();
                                } else {
                                    m_bIsAvailable = false;
                                    nSessionAuthResCode = resPacket.getHeader().getMsgCode();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure keeps listening in the same round and does not count as a
                    // response.
                    continue; //解析错误、继续接收
                }

                // Reaching here means a response was classified, pass or reject, which ends the
                // round and, through the flag, the retry loop.
                bSessionResTimeout = false;
                break;
            } //while循环完毕（超时：authMaxRTT）
        } while (!(bSessionAuthPassed) && bSessionResTimeout && (++tries < tryCnt));

        if (!bSessionAuthPassed) {
            m_LastMsgCode = nSessionAuthResCode;
            int errorCode = m_LastMsgCode;
            String errorMsg = "";
            // A round loop that ended without any classified response reports INFO_CODE_TIME_OUT;
            // a rejection with 62250 gets its own message, any other rejection reports its code.
            if (bSessionResTimeout) {
                errorMsg = "AuthTimeout";
                errorCode = BrtConstant.INFO_CODE_TIME_OUT;
            } else if (nSessionAuthResCode == 62250) {
                errorMsg = "AuthServerDisconnected-" + m_LastMsgCode;
            } else {
                errorMsg = "AuthRetFailed-" + m_LastMsgCode;
            }
            connectListener.onAuthFailed(errorCode, errorMsg);

            BrtStat.put(statSeq, "authE");
            return false; //auth认证失败
        }

        connectListener.onAuthPassed(Collections.emptyMap());

        // Resets the flags left by a previous server's stop, disconnect or timeout so runTask's
        // receive loop starts clean.
        m_bIsAvailable = true;
        m_bLiveServerDisconnected = false;
        m_bServerTimeoutStop = false;
        m_bLivePacketStopped = false;

        BrtStat.put(statSeq, "authE");
        return true;
    }

    /**
     * 执行任务
     *
     * @throws Exception
     */
    public void runDownLoadTask() throws Exception {
        // Tries server groups one after another until shutdown, until the provider returns no
        // group, or until the server sends the kick-off code. Every group tried, whether its run
        // failed or ended later, is added to exclude and passed on every later call to best. The
        // three timers are set here, so the first heartbeat and first drop check each wait a full
        // interval.
        m_LastProcessPacketDataTime = System.currentTimeMillis();
        m_LastCheckDroppedPacketTime = System.currentTimeMillis();
        m_LastProcessStatAndHBTime = System.currentTimeMillis();

        List<List<BrtUrlInfo.ServerInfo>> exclude = new ArrayList<>();

        while (!m_bClientRequestStop) {
            List<BrtUrlInfo.ServerInfo> serverInfos = null;
            try {
                serverInfos = serverProvider.best(exclude);

                // An empty list ends the download; Run then reports the disconnection.
                if (serverInfos.isEmpty()) {
                    logger.error("All %d groups of servers are failed", exclude.size());
                    return;
                }

                runTask(serverInfos);

                // A kick-off ends the download instead of moving to the next group.
                if (lastErrorCode == LiveInnerErrorCodeDef.INNER_CODE_KICK_OFF) {//服务错误码：不需要再重试
                    logger.error("last error code:%d no need try more server!", lastErrorCode);
                    return;
                }
            } catch (Exception e) {
                // An exception from one group is logged, that group is excluded, and the loop
                // tries the next.
                logger.error(e, "Error in run a server. mediaCode[%s]", mediaCode);
            }

            if (serverInfos != null) {
                exclude.add(serverInfos);
            }
        }
    }

    /**
     * run task
     *
     * @throws Exception
     */
    private void runTask(List<BrtUrlInfo.ServerInfo> serverInfos) throws Exception {
        // Handles one server group: a fresh socket, login, then a receive loop that returns only
        // when the connection becomes unavailable. Login failure, receive timeout, server
        // disconnect and packet stop each make it return normally, the latter three after
        // reporting a reason to brtEngineMetric.tryServer, so the caller moves on to another
        // group.
        BrtStat.put(statSeq, "authS");

        UDPSocket udpSocket = createSocket(serverInfos);
        addSockets(udpSocket);  //加入到激活的传送列表

        brtEngineMetric.authStart(mediaCode);

        if (!auth()) {
            brtEngineMetric.authFailure(serverInfos);
            return;
        }

        brtEngineMetric.authSuccess(serverInfos);

        logger.info("brt-engine, auth success");
        // Until the first data packet is accepted, the data request is resent every brtDRInterval;
        // lastDataRequestSendTime starts at 0 so the first request goes out at once.
        boolean isDataRequestReceivedByServer = false;
        long lastDataRequestSendTime = 0;

        while (true) {
            if (!m_bIsAvailable) { //流服务断开连接
                brtEngineMetric.tryServer(serverInfos, "m_bIsAvailable false");
                return;
            }
            for (UDPSocket curUDPSocket : udpSockets) {

                int dataReceiveRoundCount = 0;
                // The batch ends early on the first empty or rejected receive, after which the
                // outer loops start a new pass.
                while (++dataReceiveRoundCount - 1 <= SOCKET_RECEIVE_BATCH_PACKET_COUNT) {//每次下载量

                    if (!m_bIsAvailable) { //流服务断开连接
                        brtEngineMetric.tryServer(serverInfos, "m_bIsAvailable false");
                        return;
                    }

                    // retry data request until the server responds with data
                    if (!isDataRequestReceivedByServer) {
                        if ((System.currentTimeMillis() - lastDataRequestSendTime) >= BrtEngineConfig.brtDRInterval) {
                            sendDataRequest(udpSocket);
                            lastDataRequestSendTime = System.currentTimeMillis();
                        }
                    }

                    performance.begin("receiveSocketData", Performance.Level.IMPORTANT);
                    boolean hasData = receiveSocketData(curUDPSocket); //下载数据
                    // receiveSocketData returns false for silence and for unparseable, foreign,
                    // oversize and non-data packets alike; only when no packet has passed its
                    // checks for longer than receiveUdpTimeout is this treated as a timeout.
                    if (!hasData) {
                        long timeout = System.currentTimeMillis() - m_LastProcessPacketDataTime;
                        if (timeout > BrtEngineConfig.receiveUdpTimeout) {
                            m_bIsAvailable = false;
                            m_bServerTimeoutStop = true;
                            performance.end("receiveSocketData", Performance.Level.IMPORTANT, "receiveSocketData.timeout");
                            brtEngineMetric.tryServer(serverInfos, "ReceiveDataTimeout");
                            return;
                        }

                        break;
                    }
                    performance.end("receiveSocketData", "receiveSocketData.OK");
                    // The first true result stops the periodic data requests for the rest of this
                    // run.
                    if (!isDataRequestReceivedByServer) {
                        isDataRequestReceivedByServer = true;
                    }
                    // During this loop the disconnect flag is set only by checkDroppedPacket's
                    // server-activity timeout; the finish message is then sent before leaving.
                    if (m_bLiveServerDisconnected) {
                        m_bIsAvailable = false;
                        sendClientFinish(curUDPSocket);
                        brtEngineMetric.tryServer(serverInfos, "ServerDisconnected");
                        return;
                    }
                    // The stop flag comes from a stop code in processDataPacket; receiveSocketData
                    // returns true right after it, so it is seen here at once.
                    if (m_bLivePacketStopped) {
                        m_bIsAvailable = false;
                        brtEngineMetric.tryServer(serverInfos, "PacketStopped");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends message 54183 twice on a copy of the template header and makes it the new template.
     * Does nothing when no template exists yet, for example when clearSockets runs before any
     * login response arrived.
     */
    private void sendClientFinish(UDPSocket udpSocket) throws IOException {
        if (m_LivePacketBuffer == null) {
            return;
        }

        LivePacket feedbackPacket = new LivePacket();
        feedbackPacket.setHeader(m_LivePacketBuffer.getHeader().copy());
        feedbackPacket.getHeader().setMsgCode(54183);

        udpSocket.send(feedbackPacket);
        udpSocket.send(feedbackPacket); //发送两个包
        m_LivePacketBuffer = feedbackPacket;
    }

    /**
     * Builds message 54181 from the template header; when the socket reports hosts it has received
     * from, their list is appended as text, DES-encrypted and carried as the payload, otherwise
     * the request has no data. Needs a template, which a passed login provides.
     */
    private void sendDataRequest(UDPSocket udpSocket) throws IOException {
        LivePacket dataRequestPacket = new LivePacket();
        dataRequestPacket.setHeader(m_LivePacketBuffer.getHeader().copy());
        dataRequestPacket.getHeader().setMsgCode(54181);
        String reqData = null;
        if (udpSocket.getReceivedHosts() != null && udpSocket.getReceivedHosts().size() > 0) {
            reqData = appendReceivedHost("", udpSocket.getReceivedHosts());
        }
        if (!StringUtils.isEmpty(reqData)) {
            byte[] data = encryptRequestData(reqData);
            dataRequestPacket.setData(data);
        }

        udpSocket.send(dataRequestPacket);
        m_LivePacketBuffer = dataRequestPacket;
    }

    /**
     * 接收一条数据
     *
     * @param udpSocket
     * @return 有数据返回true, 如果数据接收完毕或超时，返回false
     * @throws IOException
     * @throws CloneNotSupportedException
     */
    private boolean receiveSocketData(UDPSocket udpSocket) throws IOException, CloneNotSupportedException {
        // Receives and handles one datagram. Rejections happen in a fixed order: no datagram,
        // parse failure, foreign protocol, more than 1377 bytes; bytes and m_LastMsgCode are
        // counted for any parsed packet before the protocol and size checks. Only packets that
        // pass refresh m_LastProcessPacketDataTime and reach processDataPacket. The finally block
        // runs the heartbeat timer on every call, including empty receives, so heartbeats continue
        // while the server is silent.
        try {
            performance.begin("receiveSocketDataDetail", Performance.Level.IMPORTANT);
            byte[] dataRecBuffer = null;

            DatagramPacket datagramPacket = udpSocket.receive();
            if (datagramPacket == null) {
                performance.end("receiveSocketDataDetail", "receiveSocketDataDetail.null");
                return false;
            }

            int dataRecSize = datagramPacket.getLength();

            performance.begin("dataRecBuffer");
            if (dataRecSize < datagramPacket.getData().length) {
                byte[] newRecBuffer = new byte[dataRecSize];
                System.arraycopy(datagramPacket.getData(), 0, newRecBuffer, 0, dataRecSize);
                dataRecBuffer = newRecBuffer;
                performance.end("dataRecBuffer", "dataRecBuffer.arraycopy");
            } else {
                dataRecBuffer = datagramPacket.getData();
                performance.end("dataRecBuffer", "dataRecBuffer.assign");
            }

            LivePacket dataPacket = null;
            try {
                dataPacket = ProtocolBuilder.parseLivePacket(dataRecBuffer, performance); //协议解析
            } catch (Exception e) {
                // A parse exception is swallowed and reported as no data; the finally block still
                // runs.
                return false;
            }
            m_nReceivedDataSize += dataRecSize;
            m_LastMsgCode = dataPacket.getHeader().getMsgCode();

            if (dataPacket.getHeader().getProtocol() != LivePacketHeader.PROTOCOL) {
                return false;
            }
            if (dataRecSize > 1377) {
                return false;
            }
            // These two codes replace the header template, so later heartbeats and finish messages
            // copy the newest server header.
            if (dataPacket.getHeader().getMsgCode() == 54186 || dataPacket.getHeader().getMsgCode() == 54188) {
                m_LivePacketBuffer = dataPacket;
            }

            // 更新包接收成功时间。
            m_LastProcessPacketDataTime = System.currentTimeMillis();

            performance.begin("processDataPacket");
            processDataPacket(udpSocket, dataPacket);
            performance.end("processDataPacket");

            // Returning true makes runTask see the stop flag immediately; the drop check is
            // skipped for this packet.
            if (m_bLivePacketStopped) { //服务器停止发包，返回TRUE，由runTask结束连接
                return true;
            }
            // The drop check runs after each packet but limits itself to one pass per 500 ms.
            if (dataMode == DATA_MODE_PULL) {
                checkDroppedPacket(udpSocket); //丢包检查及重发
            }

            performance.end("receiveSocketDataDetail", "receiveSocketDataDetail.OK");

            // True only for the data codes 54188 and 54190; every other accepted code returns
            // false, which ends runTask's current batch.
            return dataPacket.getHeader().getMsgCode() == 54188 || dataPacket.getHeader().getMsgCode() == 54190;
        } finally {
            statisticsAndHBPacket(udpSocket);
        }
    }

    /**
     * Joins hosts as host:port pairs after an RCVH= key, comma separated, with a leading & only
     * when originalData is non-empty; for example empty input and two hosts give RCVH=h1:p1,h2:p2.
     * The trailing comma is removed by shortening the builder by one character. Null or empty
     * hosts return originalData unchanged.
     */
    private String appendReceivedHost(String originalData, List<InetSocketAddress> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return originalData;
        }

        StringBuilder builder = new StringBuilder(originalData);
        if (builder.length() > 0) {
            builder.append("&");
        }
        builder.append("RCVH=");
        for (InetSocketAddress host : hosts) {
            builder.append(host.getAddress().getHostAddress()).append(":").append(host.getPort()).append(",");
        }
        builder.setLength(builder.length() - 1);
        return builder.toString();
    }

    /**
     * DES加密并返回
     *
     * @param reqData
     * @return
     */
    private byte[] encryptRequestData(String reqData) {
        // getBytes uses the platform default charset; the bytes are shaped by
        // ClientUtils.fixedByteArray with 8, matching DES's 8-byte block, and encrypted with the
        // key held in HConstants.
        byte[] reqBytes = reqData.getBytes();
        byte[] fixedLenReqBytes = ClientUtils.fixedByteArray(reqBytes, 8);
        return DESCipherUtils.encrypt(fixedLenReqBytes, DESCipherUtils.arrayIntToByte(HConstants.live_download_des_key471));
    }

    /**
     * packet 处理
     *
     * @param udpSocket
     * @param packet
     * @return 当前包是否最后一个包
     * @throws IOException
     */
    private boolean processDataPacket(UDPSocket udpSocket, LivePacket packet) throws IOException {
        // Classifies a parsed packet by message code: stop codes set m_bLivePacketStopped, 54186
        // is answered with 54187, 54194 updates the heartbeat RTT, and only 54188 and 54190 become
        // slices. Returns true for the last slice of a group, where groupDataSeq equals
        // groupDataCount - 1, or for a rejected slice whose groupDataSeq is 0.
        LivePacketHeader header = packet.getHeader();
        int msgCode = header.getMsgCode();
        //服务器通知停止
        if (msgCode == 62250) {
            m_bLivePacketStopped = true;
            return false;
        } else if (msgCode == 62258) {
            m_bLivePacketStopped = true;
            return false;
        } else if (msgCode == 62264) {
            m_bLivePacketStopped = true;
            return false;
        } else if (msgCode == 62262) {
            m_bLivePacketStopped = true;
            return false;
        } else if (msgCode == 62256) {
            m_bLivePacketStopped = true;
        } else if (msgCode == 62260) {
            m_bLivePacketStopped = true;
            return false;
        } else if (msgCode == 62266) {
            m_bLivePacketStopped = true;
            return false;
        } else if (msgCode == 62270) {
            m_bLivePacketStopped = true;
            // Kick-off also records INNER_CODE_KICK_OFF, which makes runDownLoadTask stop trying
            // other servers.
            lastErrorCode = LiveInnerErrorCodeDef.INNER_CODE_KICK_OFF;//服务错误码：不需要再重试
            return false;
        }

        // The server's groupDataCount is clamped into the configured throttle range before being
        // stored; for example with a range of 1 to 10, a value of 15 becomes 10. The reply reuses
        // a copy of the header with only the code changed.
        if (msgCode == 54186) {
            LivePacketHeader headerCopy = packet.getHeader().copy();
            int throttleSendBwLevel = headerCopy.getGroupDataCount();
            if (throttleSendBwLevel < BrtEngineConfig.minThrottleSendBwLevel)
                throttleSendBwLevel = BrtEngineConfig.minThrottleSendBwLevel;
            else if (throttleSendBwLevel > BrtEngineConfig.maxThrottleSendBwLevel)
                throttleSendBwLevel = BrtEngineConfig.maxThrottleSendBwLevel;
            resendStat.setThrottleSendBwLevel(throttleSendBwLevel);
            headerCopy.setMsgCode(54187);
            LivePacket feedbackPacket = new LivePacket();
            feedbackPacket.setHeader(headerCopy);
            udpSocket.send(feedbackPacket); //发送54187
            return false;
        }

        //HB回应
        if (msgCode == 54194) {//回应发送心跳时的时间戳，用相同方式计算出RTT
            // statisticsAndHBPacket stamps now mod 32767 into groupBufferCount and the server
            // echoes it; stamped 1000 and now 1040 gives 40 ms. A wrap past 32767 gives a negative
            // value, which is ignored.
            final int rtt = (int) (System.currentTimeMillis() % 32767 - header.getGroupBufferCount());
            if (rtt > 0) {
                resendStat.setHBRtt(rtt);
            }
            return false;
        }
        // All codes up to 54186 not handled above are ignored.
        if (msgCode <= 54186) {
            return false;
        }

        if (msgCode != 54188 && msgCode != 54190) {
            return false;
        }

        if (msgCode == 54190) {
            m_nPacket54190Received_Count++;
            // The data packet carries a send stamp in backup1 on the same mod-32767 clock; only
            // stamps between 0 and 32767, exclusive, are used, and only positive differences
            // update the RTT.
            int sendTime = header.getBackup1();
            if (sendTime > 0 && sendTime < 32767) {
                int current = (int) (System.currentTimeMillis() % 32767);
                int rtt = current - sendTime;
                if (rtt > 0) {
                    ResendStat.setRtt(rtt);
                }
            }
        }

        // Server activity is refreshed only by data packets, which checkDroppedPacket compares
        // against serverTimeout.
        m_LastServerActiveTime = System.currentTimeMillis();
        int _nGroupBaseSeq = header.getGroupBaseSeq();
        int _nGroupSeq = header.getGroupSeq();

        // Slices outside the server's window are discarded; for example with base 100 and buffer
        // count 20 only group numbers 100 to 120 are accepted.
        if (_nGroupSeq > (_nGroupBaseSeq + header.getGroupBufferCount()) || _nGroupSeq < _nGroupBaseSeq) {
            return false;
        }

        LiveSlice slice = new LiveSlice();

        // Headers of version 2 or lower carry seq and count; later versions carry group data
        // fields plus sub-group and shard counts used for resend requests.
        if (header.getVersion() <= 2) {
            slice.seq = header.getSeq();
            slice.groupCount = header.getCount();
        } else {
            slice.seq = header.getGroupDataSeq();
            slice.subGroupSeq = header.getSubGroupSeq();
            slice.groupCount = header.getGroupDataCount();
            slice.subGroupDataShards = header.getSubGroupDataShards();
            slice.subGroupParityShards = header.getSubGroupParityShards();
        }

        slice.data = packet.getData();
        slice.channelId = header.getChannelId();
        slice.groupSeq = header.getGroupSeq();
        slice.statSeq = statSeq;

        // A rejected slice still returns true when it is the first of its group.
        if (!assembleNewSlice(slice, header)) {
            if (header.getGroupDataSeq() == 0) {
                return true;
            }
        }

        return header.getGroupDataSeq() == header.getGroupDataCount() - 1;// 最后一个包
    }

    /**
     * LIVE SESSION请求返回处理
     *
     * @param resHeader
     * @return
     */
    private boolean processSessionPacket(LivePacketHeader resHeader) {
        // Classifies the login response. 62256 and 62258 set m_bLivePacketStopped, 62250 sets
        // m_bLiveServerDisconnected, and all three fail, as does every other code above 62256 and
        // any code not listed. 54180 and 54188 pass; when they carry a nonzero channel id
        // different from the current one, that channel becomes current and its data object is
        // created.
        int _nServerMsgCode = resHeader.getMsgCode();

        if (_nServerMsgCode == 62256) {
            m_bLivePacketStopped = true;
            return false;
        }

        // >62256
        if (_nServerMsgCode > 62256) {
            if (_nServerMsgCode == 62258) {
                m_bLivePacketStopped = true;
            } else if (_nServerMsgCode >= 62258 && _nServerMsgCode != 62262) {
            } else {
                return false;
            }
            return false;
        }

        if (_nServerMsgCode == 62250) { //服务器断开
            m_bLiveServerDisconnected = true;
            return false;
        } else if (_nServerMsgCode == 54180 || _nServerMsgCode == 54188) {

            if (resHeader.getChannelId() != 0 && currentChannelId != resHeader.getChannelId()) {
                currentChannelId = resHeader.getChannelId();
                // 初始化新channel的数据对象
                getOrInitLiveChannelData(resHeader.getChannelId());
            } else {
                return true;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs at most once per brtHBInterval. Computes the download rate as bytes since the last beat
     * times 1000 over the elapsed ms, for example 300000 bytes in 2000 ms gives 150000 bytes per
     * second, then sends message 54193 whose header carries the interval, the 54189 and 54190
     * counters, the rate and a timestamp that the server echoes in 54194.
     */
    private void statisticsAndHBPacket(UDPSocket udpSocket) throws IOException, CloneNotSupportedException {
        // statistic data rate
        long curTime = System.currentTimeMillis();
        long millis = curTime - m_LastProcessStatAndHBTime;
        if (millis < BrtEngineConfig.brtHBInterval) {
            return;
        }

        long nBandwidthSpeed = m_nReceivedDataSize * 1000L / millis;

        // send live keep-alive packet
        if (m_nSentPacketCount54189 >= Integer.MAX_VALUE - 1000) {
            m_nSentPacketCount54189 = 0;
            m_nPacket54190Received_Count = 0;
        }

        // Once more than 2000 resend requests were sent, a sent-to-received ratio above 5 resets
        // both counters; for example 3000 sent and 499 received gives 3000 / 500 = 6. The +1 keeps
        // the ratio finite when nothing was received.
        if (m_nSentPacketCount54189 > 2000) {
            double uploadDownloadRatio = (double) m_nSentPacketCount54189 / (m_nPacket54190Received_Count + 1);
            if (uploadDownloadRatio > 5) {
                m_nSentPacketCount54189 = 0;
                m_nPacket54190Received_Count = 0;
            }
        }

        // Cleared after the rate is computed and before sending, so the next beat measures only
        // its own interval.
        m_nReceivedDataSize = 0;

        LivePacketHeader heartbeatHeader = m_LivePacketBuffer.getHeader().copy();
        heartbeatHeader.setMsgCode(54193);
        heartbeatHeader.setGroupDataCount((int) (millis));//统计间隔毫秒
        heartbeatHeader.setGroupSeq(m_nSentPacketCount54189);//发送54189的数量
        heartbeatHeader.setGroupBaseSeq(m_nPacket54190Received_Count);//接收54190的数量
        heartbeatHeader.setGroupDataSeq((int) nBandwidthSpeed);//网速
        heartbeatHeader.setBackup1(subDataValue);
        // Stamped as now mod 32767 so it fits the short field; processDataPacket subtracts it from
        // the echoed 54194 value on the same clock.
        heartbeatHeader.setGroupBufferCount((short) (System.currentTimeMillis() % 32767));//时间戳

        LivePacket heartbeatMsg = new LivePacket();
        heartbeatMsg.setHeader(heartbeatHeader);
        udpSocket.send(heartbeatMsg);

        m_LastProcessStatAndHBTime = System.currentTimeMillis();
    }

    /**
     * 检查接收到的数据是否有丢包，并重传
     *
     * @param udpSocket
     * @throws IOException
     * @throws CloneNotSupportedException
     */
    private void checkDroppedPacket(UDPSocket udpSocket) throws IOException, CloneNotSupportedException {
        // Limited to one pass per 500 ms; m_LastCheckDroppedPacketTime advances only at the end,
        // so an early return on timeout or missing channel data lets the next packet check again.
        // A pass first delivers complete groups and trims the cache, then decides per incomplete
        // group whether to drop it or request a resend.
        long curTime = System.currentTimeMillis();
        long millis = curTime - m_LastCheckDroppedPacketTime;
        if (millis < 500) { //检查丢包间隔ms
            return;
        }
        curTime = System.currentTimeMillis();
        // check if server dead
        long timespan = curTime - m_LastServerActiveTime;
        // Sets both flags; runTask reads the disconnect flag after the packet and leaves this
        // server.
        if (timespan > BrtEngineConfig.serverTimeout) {
            m_bServerTimeoutStop = true; //超时
            m_bLiveServerDisconnected = true; //服务器关闭
            return;
        }

        BrtConnectChannelData channelData = liveChannelDataMap.get(currentChannelId);
        if (null == channelData) {
            return;
        }

        // Completed groups are delivered and the cache trimmed before the snapshot below, so those
        // groups are not examined for resends.
        checkDownloadBufferComplete(channelData);
        // A copy is iterated because removeGroup changes the channel's group list during the loop.
        List<LiveSliceGroup> sliceGroups = new ArrayList<LiveSliceGroup>(channelData.getGroupList());

        //计算组的丢包等指标并重发请求
        int totalResendGroups = 0; //总需要重发的组数
        int totalResendPackages = 0; //总重传的包数
        int totalResendSlices = 0; //总需要重发的分片数
        for (LiveSliceGroup sliceGroup : sliceGroups) {
            long sliceGroupNow = System.currentTimeMillis();
            long sliceGroupLifeDur = sliceGroupNow - sliceGroup.getBeginTime();
            long sliceGroupLastCheckDur = sliceGroupNow - sliceGroup.getLastCheckTime();
            // receive slice timeout
            if (!sliceGroup.isCompleted() && sliceGroupLifeDur > BrtEngineConfig.receiveGroupTimeout) {
                // An incomplete group older than receiveGroupTimeout is dropped without a resend.
                removeGroup(channelData, sliceGroup.getExSeq(), RemoveGrpEvent.DROP_TIMEOUT, "ReceiveGrp.SliceTimeout");
                continue;
            }

            boolean isInitStatus = sliceGroup.isInitStatus(); //组的首次重传标志
            String resendStrategy = BrtEngineConfig.brtCheckResendStrategy;
            // Groups with more slices than brtResendStrategyGroupCnt always use the slow strategy.
            if (sliceGroup.getCount() > BrtEngineConfig.brtResendStrategyGroupCnt) {
                resendStrategy = BrtEngineConfig.BRT_CHECK_RESEND_STRATEGY_SLOW;
            }

            int resendCfgDur;
            int resendChkCfgDur;

            long groupLastResendCheckDur;
            // The fast strategy uses fixed durations measured from the group's last check; the
            // adaptive one asks ResendStat for timeouts and measures from the group's last
            // recorded resend.
            if (BrtEngineConfig.BRT_CHECK_RESEND_STRATEGY_FAST.equalsIgnoreCase(resendStrategy)) { //固定重发间隔
                resendCfgDur = BrtEngineConfig.groupResendDuration;
                resendChkCfgDur = BrtEngineConfig.groupChkResendDuration;
                groupLastResendCheckDur = sliceGroupLastCheckDur;
            } else {//自适应算法
                resendCfgDur = resendStat.getRto(sliceGroup.getExSeq(), isInitStatus, sliceGroup.getCount());
                resendChkCfgDur = resendStat.getRto(sliceGroup.getExSeq(), false, sliceGroup.getCount());
                groupLastResendCheckDur = sliceGroupNow - resendStat.getLastResendTime(sliceGroup.getExSeq(), sliceGroup.getBeginTime()); //组上次重发持续时间 = 当前时间 -组上次重发时间
            }

            //首次重发：组的持续时间达到重发时间
            //后续重发：距上次重发达到重发检测时间
            if (!sliceGroup.isCompleted()
                    && ((isInitStatus && sliceGroupLifeDur >= resendCfgDur)
                    || (!isInitStatus && (groupLastResendCheckDur >= resendChkCfgDur)))) {
                //组未收齐 resend 54189
                int availableCount = sliceGroup.getAvailableCount();
                // Ratio of received slices to count + 1, truncated to a percentage; for example 45
                // of 50 gives 45 / 51 = 0.88, that is 88.
                int availableRatio = (int) ((availableCount * 1.0) / ((sliceGroup.getCount() + 1) * 1.0) * 100);
                // Above resendOneByOneRatio only the missing slices are requested; otherwise the
                // whole group is requested with sequence -1.
                boolean isResendOneByOne = availableRatio > BrtEngineConfig.resendOneByOneRatio;

                totalResendGroups++;
                if (isResendOneByOne) { //已接收比例较高，只重发缺失的分片
                    Set<Integer> resendSet = sliceGroup.getUncompletedSet();
                    // Strategy i sends one 54189 per missing slice; any other value sends a single
                    // 54189 with sequence -2 and the missing set encoded in the payload.
                    if ("i".equalsIgnoreCase(BrtEngineConfig.brtResendStrategy)) {//逐个重发
                        for (int i : resendSet) {
                            LivePacketHeader resendMsgHeader = initLivePacketHeader();
                            resendMsgHeader.setMsgCode(54189);

                            // Groups without sub-group shards use the seq and count fields; others
                            // use the group data fields plus shard counts, mirroring how
                            // processDataPacket read the slice.
                            if (sliceGroup.getSubGroupDataShards() == 0) {
                                resendMsgHeader.setSeq(i);
                                resendMsgHeader.setCount(sliceGroup.getCount()); //一个组有多少个Slice
                            } else {
                                resendMsgHeader.setGroupDataCount(sliceGroup.getCount());
                                resendMsgHeader.setSubGroupDataShards(sliceGroup.getSubGroupDataShards());
                                resendMsgHeader.setSubGroupParityShards(sliceGroup.getSubGroupParityShards());
                                resendMsgHeader.setGroupDataSeq(i); //Slice的seq
                                resendMsgHeader.setSubGroupSeq(sliceGroup.getSubGroupSeq());
                            }

                            resendMsgHeader.setChannelId(channelData.getChannelId());
                            resendMsgHeader.setGroupBaseSeq(sliceGroup.getGroupBaseSeq());
                            resendMsgHeader.setGroupBufferCount(sliceGroup.getGroupBaseCount());
                            resendMsgHeader.setGroupSeq(sliceGroup.getExSeq());
                            // backup1 carries the next host reported by the first socket in the
                            // list, in every resend request.
                            resendMsgHeader.setBackup1(udpSockets.get(0).getNextUnreceiveHost());
                            resendMsgHeader.setSessionKey1(sliceGroup.getSessionKey1());
                            resendMsgHeader.setSessionKey2(sliceGroup.getSessionKey2());

                            LivePacket resendMsg = new LivePacket();
                            resendMsg.setHeader(resendMsgHeader);

                            udpSocket.send(resendMsg);
                            m_nSentPacketCount54189++;
                            totalResendPackages++;
                        }

                    } else {//缺失分片集合一次发送
                        LivePacketHeader resendMsgHeader = initLivePacketHeader();
                        resendMsgHeader.setMsgCode(54189);

                        if (sliceGroup.getSubGroupDataShards() == 0) {
                            // Sequence -2 marks that the missing slices are listed in the payload
                            // built by generateResendData.
                            resendMsgHeader.setSeq(-2);
                            resendMsgHeader.setCount(sliceGroup.getCount());
                        } else {
                            resendMsgHeader.setGroupDataCount(sliceGroup.getCount());
                            resendMsgHeader.setSubGroupDataShards(sliceGroup.getSubGroupDataShards());
                            resendMsgHeader.setSubGroupParityShards(sliceGroup.getSubGroupParityShards());
                            resendMsgHeader.setGroupDataSeq(-2);
                            resendMsgHeader.setSubGroupSeq(sliceGroup.getSubGroupSeq());
                        }

                        resendMsgHeader.setChannelId(channelData.getChannelId());
                        resendMsgHeader.setGroupBaseSeq(sliceGroup.getGroupBaseSeq());
                        resendMsgHeader.setGroupBufferCount(sliceGroup.getGroupBaseCount());
                        resendMsgHeader.setGroupSeq(sliceGroup.getExSeq());
                        resendMsgHeader.setBackup1(udpSockets.get(0).getNextUnreceiveHost());
                        resendMsgHeader.setSessionKey1(sliceGroup.getSessionKey1());
                        resendMsgHeader.setSessionKey2(sliceGroup.getSessionKey2());

                        LivePacket resendMsg = new LivePacket();
                        resendMsg.setHeader(resendMsgHeader);
                        resendMsg.setData(generateResendData(sliceGroup));
                        udpSocket.send(resendMsg);
                        m_nSentPacketCount54189++;
                        totalResendPackages++;
                    }
                    // Clearing the initial flag makes later resends for this group wait
                    // resendChkCfgDur instead of resendCfgDur.
                    if (sliceGroup.isInitStatus()) {
                        sliceGroup.setInitStatus(false);
                    }
                    sliceGroup.setLastCheckTime(System.currentTimeMillis());

                } else { //已接收比例较低，请求重发整组
                    LivePacketHeader resendMsgHeader = initLivePacketHeader();
                    resendMsgHeader.setMsgCode(54189);

                    if (sliceGroup.getSubGroupDataShards() == 0) {
                        // Sequence -1 asks for the whole group; no payload is attached.
                        resendMsgHeader.setSeq(-1);
                        resendMsgHeader.setCount(sliceGroup.getCount());
                    } else {
                        resendMsgHeader.setGroupDataCount(sliceGroup.getCount());
                        resendMsgHeader.setSubGroupDataShards(sliceGroup.getSubGroupDataShards());
                        resendMsgHeader.setSubGroupParityShards(sliceGroup.getSubGroupParityShards());
                        resendMsgHeader.setGroupDataSeq(-1);
                        resendMsgHeader.setSubGroupSeq(sliceGroup.getSubGroupSeq());
                    }

                    resendMsgHeader.setChannelId(channelData.getChannelId());
                    resendMsgHeader.setGroupBaseSeq(sliceGroup.getGroupBaseSeq());
                    resendMsgHeader.setGroupBufferCount(sliceGroup.getGroupBaseCount());
                    resendMsgHeader.setGroupSeq(sliceGroup.getExSeq());
                    resendMsgHeader.setBackup1(udpSockets.get(0).getNextUnreceiveHost());
                    resendMsgHeader.setSessionKey1(sliceGroup.getSessionKey1());
                    resendMsgHeader.setSessionKey2(sliceGroup.getSessionKey2());

                    LivePacket resendMsg = new LivePacket();
                    resendMsg.setHeader(resendMsgHeader);
                    udpSocket.send(resendMsg);
                    m_nSentPacketCount54189++;
                    sliceGroup.setLastCheckTime(System.currentTimeMillis());
                    totalResendPackages++;

                    if (sliceGroup.isInitStatus()) {
                        sliceGroup.setInitStatus(false);
                    }
                }
                // Missing slices are count minus available; ResendStat records this round with the
                // values captured before the flags changed and returns the round number.
                int resendSlices = sliceGroup.getCount() - availableCount;//总需要重发的分片数
                totalResendSlices += (resendSlices);

                // 每组(Seq)信息
                int rounds = resendStat.recordResend(sliceGroup.getExSeq(), sliceGroupNow,
                        isInitStatus, sliceGroupLifeDur, resendCfgDur, groupLastResendCheckDur, resendChkCfgDur,
                        isResendOneByOne, resendSlices, totalResendGroups, totalResendPackages, totalResendSlices, sliceGroups.size());

                //重发后更新
                int lostPercent = resendSlices * 100 / sliceGroup.getCount();
                // Loss as an integer percentage of the group count; for example 5 missing of 50
                // gives 10.
                sliceGroup.setLostPercent(lostPercent);
                sliceGroup.setLostCount(resendSlices);
                sliceGroup.setResendRounds(rounds);
                sliceGroup.setResendCount(sliceGroup.getResendCount() + resendSlices);

                // The first round's loss is kept separately from the running values overwritten
                // each round.
                if (rounds == 1) {
                    sliceGroup.setFirstLostCount(resendSlices);
                    sliceGroup.setFirstLostPercent(lostPercent);
                }
            }
        } //end for

        m_LastCheckDroppedPacketTime = System.currentTimeMillis();
    }

    /**
     * Without sub-group shards the missing set alone is encoded; otherwise the payload also
     * carries the current RTT and the loss relative to the sub-group shard total.
     */
    private byte[] generateResendData(LiveSliceGroup sliceGroup) {
        Set<Integer> resendSet = sliceGroup.getUncompletedSet();
        if (sliceGroup.getSubGroupDataShards() == 0) {
            return ResendUtils.resendSet2Bytes(resendSet);
        }

        // For example 3 missing of 12 sub-group shards gives 25.
        int lostPercent = resendSet.size() * 100 / sliceGroup.getSubGroupShards();
        ResendStatInfo info = new ResendStatInfo();
        info.setRtt(ResendStat.getRtt());
        info.setLostPercent(lostPercent);
        info.setResendSet(resendSet);
        return ResendUtils.resendStatInfo2Bytes(info);
    }

    /**
     * 把slice加入到对应channel的组中
     *
     * @param slice
     * @param packetHeader
     * @return 加入成功返回true, 重复或不属于当前channel返回false
     */
    private boolean assembleNewSlice(LiveSlice slice, LivePacketHeader packetHeader) {
        // The first slice adopts its channel when none is set; slices of any other channel are
        // rejected.
        if (currentChannelId == 0) {
            currentChannelId = slice.channelId;
        }
        if (slice.channelId != currentChannelId) {
            return false;
        }
        if (isFirstSlice) {
            logger.info("brt-engine, receive first slice, group[%d]", slice.groupSeq);
            isFirstSlice = false;
        }

        // The channel object may not exist yet when the channel was adopted from a slice rather
        // than a login response.
        BrtConnectChannelData channelData = liveChannelDataMap.get(currentChannelId);
        if (channelData == null) {
            channelData = getOrInitLiveChannelData(slice.channelId);
        }

        // 服务器基准组号已经超过本地最早的组，丢弃未收齐的过期组
        int groupCount = channelData.getGroupCount();
        // When the server's base group number has moved past the earliest local group and that
        // group is incomplete, it is dropped; for example earliest 98 and base 100 drops group 98.
        // At most one group is dropped per slice, and a completed one is left for
        // processAvailableSliceData to deliver.
        if (groupCount > 0) {
            int firstSliceGroupSeq = channelData.getFirstGroupSeq();
            int serverGroupBaseSeq = packetHeader.getGroupBaseSeq();
            if (firstSliceGroupSeq < serverGroupBaseSeq) {
                LiveSliceGroup sliceGroup = channelData.getGroup(firstSliceGroupSeq);
                if (sliceGroup != null && !sliceGroup.isCompleted()) {
                    logger.info("brt-engine, connect remove group because overdue-[%d] vs [%d]", firstSliceGroupSeq, serverGroupBaseSeq);
                    removeGroup(channelData, firstSliceGroupSeq, RemoveGrpEvent.DROP_OVERDUE, "ReceiveGrp.<ServerGroupBaseSeq");
                }
            }
        }

        // A false result from addSlice counts as a repeat in ResendStat.
        if (!channelData.addSlice(slice, packetHeader, connectionId, performance, isSlicePushMode)) {
            resendStat.recordRepeat(slice.groupSeq, slice.seq);
            return false;
        }

        // onDataBegin is called for every accepted slice, not only the first of a group; listener
        // exceptions are logged and the slice stays stored.
        if (connectListener != null) {
            try {
                connectListener.onDataBegin(channelData.getGroup(slice.groupSeq));
            } catch (Exception e) {
                logger.error("Error on post data begin to connect listener. groupSeq:%d", slice.groupSeq);
            }
        }
        return true;
    }

    /**
     * Double-checked creation: the lock on the map is taken only on a miss and the lookup repeated
     * inside, so two threads never create two objects for one channel.
     */
    private BrtConnectChannelData getOrInitLiveChannelData(int channelId) {
        BrtConnectChannelData channelData = liveChannelDataMap.get(channelId);
        if (channelData == null) {
            synchronized (liveChannelDataMap) {
                channelData = liveChannelDataMap.get(channelId);
                if (channelData == null) {
                    channelData = new BrtConnectChannelData(BrtEngineConfig.brtKeepOverdueSize);
                    channelData.setChannelId(channelId);
                    channelData.setStartTime(System.currentTimeMillis());
                    liveChannelDataMap.put(channelId, channelData);
                }
            }
        }
        return channelData;
    }

    /**
     * Every field starts at zero except backup1, which gets subDataValue, and the encrypt type,
     * which gets sev; callers overwrite what their message needs.
     */
    private LivePacketHeader initLivePacketHeader() {
        LivePacketHeader header = new LivePacketHeader();
        header.setMsgCode(0);
        header.setChannelId(0);
        header.setGroupDataSeq(0);
        header.setGroupDataCount(0);
        header.setGroupSeq(0);
        header.setSessionKey1(0L);
        header.setSessionKey2(0L);
        header.setGroupBaseSeq(0);
        header.setGroupBufferCount((short) 0);
        header.setBackup1(subDataValue);
        header.setEncryptType(sev);
        return header;
    }

    /**
     * 检查buffer里面是否有可用数据
     *
     * @param channelData
     */
    private void checkDownloadBufferComplete(BrtConnectChannelData channelData) {
        // Does nothing until a channel has been chosen; any exception is logged so the resend loop
        // in checkDroppedPacket still runs.
        try {
            if (currentChannelId != 0) {
                processAvailableSliceData(channelData);
            }
        } catch (Exception e) {
            logger.error(e, "[%s] Error in check buffer complete for channel %s", mediaCode, currentChannelId);
        }
    }

    /**
     * Delivers every completed group with COMPLETE, then enforces groupCacheCount by dropping the
     * earliest groups; for example 33 groups with a limit of 30 drops the 3 earliest. Returns
     * false only for a missing or empty channel.
     */
    private boolean processAvailableSliceData(BrtConnectChannelData channelData) throws IOException, InterruptedException {
        if (null == channelData) {
            return false;
        }
        if (channelData.getGroupCount() == 0) {
            return false;
        }
        Collection<LiveSliceGroup> liveSliceGroups = new ArrayList<LiveSliceGroup>(channelData.getGroupList());
        for (LiveSliceGroup sliceGroup : liveSliceGroups) {
            if (sliceGroup.isCompleted()) {//收齐
                removeGroup(channelData, sliceGroup.getExSeq(), RemoveGrpEvent.COMPLETE, "ReceiveGrp.OK");
            }
        }

        // 缓存组数超过上限时，丢弃最早的组
        int groupCount = channelData.getGroupCount();
        if (groupCount > BrtEngineConfig.groupCacheCount) {
            int removeGroupCount = groupCount - BrtEngineConfig.groupCacheCount;
            for (int i = 0; i < removeGroupCount; i++) {
                int removeFirstSliceGroupSeq = channelData.getFirstGroupSeq();
                // A first group number of 0 or less is not removed, and that iteration removes
                // nothing.
                if (removeFirstSliceGroupSeq > 0) {
                    removeGroup(channelData, removeFirstSliceGroupSeq, RemoveGrpEvent.DROP_OVERCACHE, "ReceiveGrp.exceededGroupCacheCountLimit");
                }
            }
        }
        return true;
    }


    /**
     * 删除组，并通知上层应用
     *
     * @param channelData
     * @param groupSeq
     * @param event
     * @param msg
     */
    private void removeGroup(BrtConnectChannelData channelData, int groupSeq, RemoveGrpEvent event, String msg) {
        // Marks the group, notifies the listener and logs resend data, then removes the group from
        // the channel. Listener errors are logged, never rethrown. With no listener no callback or
        // resend log happens, but the group is still removed.
        boolean isDropped = false;

        if (connectListener != null) {
            LiveSliceGroup sliceGroup = null;
            try {
                sliceGroup = channelData.getGroup(groupSeq);
                // A group already gone returns from the whole method, so neither the performance
                // entry nor channelData.removeGroup runs for it.
                if (sliceGroup == null) {
                    return;
                }

                switch (event) {
                    case COMPLETE:
                        sliceGroup.setStatus(LiveSliceGroup.Status.COMPLETED);
                        connectListener.onDataCompleted(sliceGroup);
                        break;
                    case DROP_TIMEOUT:
                    case DROP_OVERDUE:
                    case DROP_OVERCACHE:
                        // Dropped groups receive the current RTT before the listener sees them,
                        // and their statistics go to BrtStat.
                        sliceGroup.setRtt(ResendStat.getRtt());
                        sliceGroup.setStatus(LiveSliceGroup.Status.DROPPED);
                        connectListener.onDataDropped(sliceGroup, msg);
                        isDropped = true;
                        BrtStat.put(sliceGroup, resendStat, event);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                logger.error(e, "[%s] Error in post data to listener, data seq:%s, event:%s", mediaCode, groupSeq, event);
            } finally {
                if (null != sliceGroup) {
                    try {
                        // Resend records are cleared for every event, and errors here are ignored
                        // so removal still happens.
                        resendStat.removeAndLogResendInfo(event, groupSeq, sliceGroup.getBeginTime(), sliceGroup.getAvailableCount(), sliceGroup.getCount(), msg);
                    } catch (Throwable e) {
                    }
                }
            }
        }

        // Dropped groups end their performance entry with the group number and IMPORTANT level;
        // completed ones use the shorter form.
        if (isDropped) {
            performance.end("LiveSliceGroup", groupSeq, Performance.Level.IMPORTANT, msg);
        } else {
            performance.end("LiveSliceGroup", msg);
        }
        channelData.removeGroup(groupSeq);
    }

    /**
     * 供统计使用
     *
     * @return
     */
    ResendStat getResendStat() {
        return resendStat;
    }

    /**
     * shutdown this connect
     */
    public void shutdown() {
        // Callable from any thread. The flags are set first so the download loops exit at their
        // next check; then channel data is dropped, each socket gets the finish message and is
        // closed, and the server provider is shut down.
        m_bClientRequestStop = true;
        m_bIsAvailable = false;
        liveChannelDataMap.clear();
        clearSockets();
        this.serverProvider.shutdown();
        if (logger.isInfo()) {
            logger.info("[%s] shutdown end", mediaCode);
        }
    }

    private void clearSockets() {
        // Each socket's send and close errors are logged separately, so every socket in the list
        // is closed before the list is cleared.
        if (udpSockets == null || udpSockets.isEmpty()) {
            return;
        }
        for (UDPSocket udpSocket : udpSockets) {
            try {
                sendClientFinish(udpSocket);
            } catch (Exception e) {
                logger.error(e, "[%s]Error in send udp socket, ignore", mediaCode);
            }
            try {
                udpSocket.close();
            } catch (Exception e) {
                logger.error(e, "[%s]Error in closing udp socket, ignore", mediaCode);
            }
        }
        udpSockets.clear();
    }

}
