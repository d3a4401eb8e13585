/*
 * Drives a native streaming engine through JniApiImpl for one channel. The constructor loads and
 * initialises the native library. initModule then collects values from PrtEngineCallback and a
 * ValueProvider, builds a system parameter string and a channel parameter string joined with
 * JniApiImpl.seperator_and, starts the channel, registers jniPrtListener for it and reports the
 * outcome to a BrtConnectListener. The returned channel index is kept in a field and reused by
 * shutdown, notifyBuffering and updateChannel, so initModule must run before them.
 */
package com.stream.prt;

import com.ott.trans.JniApiImpl;
import com.ott.trans.JniPrtListener;
import com.ott.trans.NetworkState;
import com.ott.trans.PrtListenerManager;
import com.stream.brt.engine.BrtConnectListener;
import com.stream.brt.engine.BrtEngineConfig;
import com.stream.brt.engine.PrtEngineConfig;
import com.stream.brt.engine.ValueProvider;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

/**
 * PRT 引擎连接
 */
public class PrtConnect {

    public static final String KEY_TRANS_MASK = "trans_mask";
    /**
     * Static, so the PrtEngineConfig.prtParams string is passed to setParam at most once per
     * loaded class, across all PrtConnect instances.
     */
    private static boolean JNI_PARAM_SET = false;
    private String workPath;
    private String logFile;
    private String cfgFile;
    private BrtConnectListener connectListener;
    private PrtEngineCallback prtEngineCallback;
    private JniPrtListener jniPrtListener;
    /**
     * Engine channel index from startChannel. It stays 0 until initModule runs, and a value of 0
     * or below means the start failed.
     */
    private int currChannelIndex = 0;
    private boolean mConnected = false;
    private static final String KEY_OP_CFG_TRACKER_GROUP = "tracker_select_strategy";
    private static final String KEY_OP_CFG_ADDI = "addi";
    private static final String KEY_OP_CFG_PRID = "prid";

    private static Logger logger = LoggerFactory.getLogger(PrtConnect.class.getSimpleName());

    /**
     * The static JniApiImpl.init gets the library paths before getInstance is used. With a null
     * callback the work, config and log paths stay null and null is passed to init; initModule
     * later refuses to run without a callback.
     */
    public PrtConnect(String jniFullName, String prtSoFullName, PrtEngineCallback callback, final JniPrtListener outSideDataListener) {
        if (null != callback) {
            workPath = callback.getWorkPath();
            cfgFile = callback.getCfgFile();
            logFile = callback.getLogFile();
        }
        logger.info("spp PrtConnect");
        prtEngineCallback = callback;
        jniPrtListener = outSideDataListener;
        JniApiImpl.init(prtSoFullName, jniFullName);
        if (!JNI_PARAM_SET) {
            JNI_PARAM_SET = true;
            if (PrtEngineConfig.prtParams != null
                    && PrtEngineConfig.prtParams.length() > 0) {
                JniApiImpl.getInstance().setParam(PrtEngineConfig.prtParams, null);
            }

        }
        JniApiImpl.getInstance().init(workPath, cfgFile, null);

    }

    /**
     * Any failure to resolve, including an unknown host, yields an empty string instead of an
     * exception.
     */
    public static String GetInetAddress(String host)
    {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 初始化模块
     * 底层初始化
     *
     * @param brtUrl          prt 主备结点
     * @param channelID       频道ID
     * @param connectListener 连接回调接口
     * @throws Exception 异常
     */
    public void initModule(String brtUrl, String channelID, BrtConnectListener connectListener, ValueProvider provider) throws Exception {
        this.connectListener = connectListener;
        // onStart fires before the callback check, so a listener can see onStart followed by the
        // RuntimeException with no auth result.
        connectListener.onStart();

        if (prtEngineCallback == null) {
            throw new RuntimeException("prt connect init module with a null prtEngineCallback");
        }
        // Provider values default to empty strings, except the channel group id, which defaults to
        // "0".
        String manualServerId = provider.val(BrtEngineConfig.ENG_MANUAL_SERVER_ID, "");
        String releaseId = provider.val(BrtEngineConfig.BRT_KEY_CHN, "");
        String channelGroupId = provider.val(BrtEngineConfig.ENG_CHANNEL_GROUP_ID, "0");
        StringBuilder sysParams = new StringBuilder();
        sysParams.append(String.format("aid=%s", prtEngineCallback.getAccountId())); //spp 账号ID
        sysParams.append(String.format(JniApiImpl.seperator_and + "cid=%s", String.valueOf(prtEngineCallback.getConnectionId())));
        String token = prtEngineCallback.getToken(brtUrl);
        sysParams.append(String.format(JniApiImpl.seperator_and + "tkn=%s", token));
        sysParams.append(JniApiImpl.seperator_and + "vlc=1");
        sysParams.append(JniApiImpl.seperator_and + "prt=1");
        sysParams.append(String.format(JniApiImpl.seperator_and + "localip=%s", prtEngineCallback.getLocalIP())); //spp 本机IP
        sysParams.append(String.format(JniApiImpl.seperator_and +"tacker_group=%s",prtEngineCallback.getCfgValue(KEY_OP_CFG_TRACKER_GROUP, Character.class,'s')));
        sysParams.append(String.format(JniApiImpl.seperator_and + "fecOn=%d",prtEngineCallback.getCfgValue(PrtEngineConfig.KEY_FEC_ON, Integer.class, PrtEngineConfig.DFT_FEC_ON)));

        // The raw stream-change type is kept in the shared PrtEngineConfig.sscType, but the engine
        // is sent 0 in place of 2: a configured 2 gives ssctype=0 while sscType stays 2. Any other
        // value passes through unchanged.
        PrtEngineConfig.sscType = prtEngineCallback.getCfgValue(PrtEngineConfig.KEY_STREAM_CHANGE, Integer.class, PrtEngineConfig.DFT_STREAM_CHANGE).intValue();
        int sscTypeForPrt = PrtEngineConfig.sscType;
        if(sscTypeForPrt == 2)
            sscTypeForPrt = 0;
        sysParams.append(String.format(JniApiImpl.seperator_and + "ssctype=%d", sscTypeForPrt));

        sysParams.append(String.format(JniApiImpl.seperator_and + "tkbt=%d", prtEngineCallback.getCfgValue(PrtEngineConfig.KEY_HEARTBEAT_TIME, Integer.class, PrtEngineConfig.DFT_HEARTBEAT_TIME)));
        // These values are appended as they are, so an empty provider value gives an empty rid= or
        // msid= field.
        sysParams.append(JniApiImpl.seperator_and).append("rid=").append(releaseId);
        sysParams.append(JniApiImpl.seperator_and).append("msid=").append(manualServerId);
        sysParams.append(String.format(JniApiImpl.seperator_and + "rname=%s", prtEngineCallback.getAppName()));//spp 应用包名
        sysParams.append(String.format(JniApiImpl.seperator_and + "appver=%s", prtEngineCallback.getVersionName()));//spp 应用版本号

        StringBuilder chParams = new StringBuilder();
        // The tracker groups separated by "-" are expanded and rejoined; see parseTracker.
        chParams.append(String.format("th=%s", parseTracker(prtEngineCallback.getTracker(brtUrl))));//spp 目标Tracker地址
        chParams.append(String.format(JniApiImpl.seperator_and + "chan=%s", prtEngineCallback.getChannel(brtUrl)));//spp 频道名称
        chParams.append(String.format(JniApiImpl.seperator_and + "stream=%s", prtEngineCallback.getStreamId()));
        chParams.append(String.format(JniApiImpl.seperator_and + "ensm=%s", prtEngineCallback.getDrmType() == 0 ? 0 : 1));


        chParams.append(String.format(JniApiImpl.seperator_and + "chid=%s", channelID));//spp 频道id

        chParams.append(JniApiImpl.seperator_and).append("cgid=").append(channelGroupId);

        chParams.append(JniApiImpl.seperator_and + "chantype=1");

        // Seeder entries that use '*' as a subnet mark are expanded into host addresses before
        // being joined; see parseServers.
        chParams.append(String.format(JniApiImpl.seperator_and + "ph=%s", servers2str(parseServers(prtEngineCallback.getSeeder(brtUrl)))));//spp 多个peer/CDN 服务器地址
        chParams.append(JniApiImpl.seperator_and + "port-b=41000");
        chParams.append(JniApiImpl.seperator_and + "port-r=1000");
        // This mask is only logged. The mask= field sent to the engine comes from the trans_mask
        // config value, default 0.
        int mask = prtEngineCallback.getTransMask();
        chParams.append(JniApiImpl.seperator_and + String.format("mask=%d", prtEngineCallback.getCfgValue(KEY_TRANS_MASK, Integer.class, 0)));

        // addi defaults to 20 * 1024 * 1024 = 20971520 when not configured.
        chParams.append(JniApiImpl.seperator_and + String.format("addi=%d", prtEngineCallback.getCfgValue(KEY_OP_CFG_ADDI, Integer.class, (20 * 1024 * 1024))));
        chParams.append(String.format(JniApiImpl.seperator_and + "chname=%s", prtEngineCallback.getChannelName()));//spp  频道名称
        chParams.append(String.format(JniApiImpl.seperator_and + "soluty=%s", prtEngineCallback.getSolutionType()));
        chParams.append(String.format(JniApiImpl.seperator_and + "soluba=%s", prtEngineCallback.getDrmType()));
        chParams.append(String.format(JniApiImpl.seperator_and + "eproxy=%s", prtEngineCallback.getEproxy()));
        // the token is masked before logging
        logger.info("spp org mask =" + mask +"sysParamsBuilder string is" + sysParams.toString().replace("tkn=" + token, "tkn=***"));
        logger.info("spp org mask =" + mask +"channParamnsBuilder string is" + chParams.toString());

        StringBuilder sbCfgParams = new StringBuilder();
        // Unlike the two parameter strings, this one starts with the separator itself. It repeats
        // mask and addi, adds the media code, and goes back to the callback through setCfgValues.
        sbCfgParams.append(JniApiImpl.seperator_and + String.format("mask=%d", prtEngineCallback.getCfgValue(KEY_TRANS_MASK, Integer.class, 0)));
        sbCfgParams.append(JniApiImpl.seperator_and + String.format("addi=%d", prtEngineCallback.getCfgValue(KEY_OP_CFG_ADDI, Integer.class, (20 * 1024 * 1024))));
        sbCfgParams.append(String.format(JniApiImpl.seperator_and + "thn=%s", prtEngineCallback.getMediaCode(brtUrl)));//spp  频道说明
        prtEngineCallback.setCfgValues(sbCfgParams.toString());


        // loghost is resolved to an IP on a background thread before being passed on
        Map<String, String> others = prtEngineCallback.getOtherParam();
        if (others != null) {
            for (final Map.Entry<String, String> entry : others.entrySet()) {
                // Only the loghost entry is handled specially; every other entry goes to setParam
                // synchronously as key=value with the value as second argument.
                if ("loghost".equals(entry.getKey())) {
                    final String k = entry.getKey();
                    final String v = entry.getValue();
                    // The lookup runs on a new thread, so initModule does not wait on DNS, and
                    // this setParam is not ordered with respect to startChannel below.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String[] paras = v.split(":");
                                String ip = GetInetAddress(paras[1]);
                                String newValue = v;
                                if (ip != null && ip.length() != 0) {
                                    newValue = paras[0] + ":" + ip + ":" + paras[2];
                                }
                                JniApiImpl.getInstance().setParam(k + "=" + newValue, newValue);
                            } catch (Exception e) {
                                JniApiImpl.getInstance().setParam(k + "=" + v, v);
                            }
                        }
                    }).start();
                    // Keeps the loghost entry from also being sent unresolved by the generic
                    // setParam below.
                    continue;
                }
                JniApiImpl.getInstance().setParam(entry.getKey() + "=" + entry.getValue(), entry.getValue());
            }
        }
        JniApiImpl.getInstance().setParam("wkm=1", null);

        // The returned index is used by every later engine call for this connection.
        currChannelIndex = JniApiImpl.getInstance().startChannel(sysParams.toString(), chParams.toString(),null);


        // The listener is registered whatever startChannel returned. getChannelId reads the field
        // at call time, and request id 8383 must match the one passed to unRegisterListener in
        // shutdown.
        PrtListenerManager.getInstance().registerListener(currChannelIndex, new PrtListenerManager.PrtManagerCallBack() {

            @Override
            public int getRequestId() {
                return 8383;
            }

            @Override
            public int getChannelId() {
                return currChannelIndex;
            }
        },jniPrtListener);
        // A positive index counts as success: the proxy buffer is set up with the solution type,
        // DRM type and key link, then onAuthPassed gets an empty map. Otherwise onAuthFailed
        // receives the index itself as the error code.
        if (0 < currChannelIndex) {
            JniApiImpl.getInstance().initEngineProxyBuffer(currChannelIndex, 0, 0, prtEngineCallback.getSolutionType(), prtEngineCallback.getDrmType(), prtEngineCallback.getDrmKeyLink(), 0);
            this.connectListener.onAuthPassed(Collections.emptyMap());
            this.mConnected = true;
        } else {
            this.connectListener.onAuthFailed(currChannelIndex, "onAuthFailed.");
            this.mConnected = false;
        }

        // Runs on both paths, so the engine version is reported even when authentication fails.
        prtEngineCallback.onPrtVersion(JniApiImpl.getInstance().getVersion());
    }


    /**
     * Releases the proxy buffer, then the channel, then the listener registration, all under the
     * stored index. It makes no check, so after a failed start the non-positive index is passed
     * along.
     */
    public void shutdown() {
        logger.debug("shutdown");
        JniApiImpl.getInstance().closeEngineProxyBuffer(currChannelIndex);
        JniApiImpl.getInstance().stopChannel(currChannelIndex);
        PrtListenerManager.getInstance().unRegisterListener(currChannelIndex, 8383);

        this.mConnected = false;
    }

    public boolean isConnected() {
        return this.mConnected;
    }


    /**
     * 转换服务器格式
     * 带子网掩码的地址会被转换成多个ip
     *
     * @param string 服务器列表，以","分割，子网掩码以"*"分割
     * @return 服务器列表
     * @throws Exception 抛出异常
     */
    private List<String> parseServers(String string) throws Exception {
        List<String> servers = new ArrayList<>();
        if (StringUtils.isEmpty(string))
            return servers;

        String[] serversArr = string.split(",");
        for (String server : serversArr) {
            if (server.contains("*")) {
                /** 子网掩码，转换成具体的ip **/
                int portPos = server.indexOf(":");
                // A masked entry must carry a port. Without ':' the exception propagates out of
                // initModule.
                if (portPos < 0)
                    throw new Exception("Invalid host format:" + server);

                String port = server.substring(portPos);
                // Replacing '*' with '/' keeps the length, so portPos still marks where the
                // address ends.
                String real = server.replace("*", "/").substring(0, portPos);
                SubnetUtils subnetUtils = new SubnetUtils(real);
                for (String host : subnetUtils.getInfo().getAllAddresses()) {
                    servers.add(host + port);
                }
            } else {
                servers.add(server);
            }
        }

        return servers;
    }

    /**
     * 转换为服务器字符串
     *
     * @param servers 服务器列表
     * @return 服务器字符串
     */
    private String servers2str(List<String> servers) {
        // Joins with JniApiImpl.seperator_comma, and null or empty input gives "". No separator is
        // added while output is still empty, so leading empty entries add none.
        String output = "";

        if (null != servers && servers.size() > 0) {
            for (String server : servers) {
                if (StringUtils.isEmpty(output)) {
                    output += server;
                } else {
                    output += JniApiImpl.seperator_comma + server;
                }
            }
        }

        return output;
    }

    /**
     * 转换目标Tracker地址
     *
     * @param string 服务器列表，分组以"-"分割，组内以","分割，子网掩码以"*"分割
     * @return 服务器列表
     * @throws Exception 抛出异常
     */
    private String parseTracker(String string) throws Exception
    {
        String servers = "";
        if (StringUtils.isEmpty(string))
            return servers;

        // Each '-' separated group is expanded and joined on its own, then the groups are rejoined
        // with '-', so the group boundaries survive the subnet expansion.
        String[] serversArr = string.split("-");
        for (String server : serversArr) {
            if (servers.length() != 0) {
                servers += "-";
            }
            servers += servers2str(parseServers(server));
        }
        // If every group came out empty, the whole input is parsed again as one ungrouped list.
        if (StringUtils.isEmpty(servers)) {
            servers = servers2str(parseServers(string));
        }

        return servers;
    }

    /**
     * PRT 引擎 网络变化
     * 每次通知的时候都会带上本地IP作为参数
     * @param networkState 网络状态
     * @return 本地IP为空时返回-1
     */
   
    public int setNetworkState(NetworkState networkState) {
        // Returns -1 without calling the engine when there is no callback or it reports no local
        // IP.
        String localIp = null;
        if (null != prtEngineCallback) {
            localIp = prtEngineCallback.getLocalIP();
        }
        if (StringUtils.isEmpty(localIp)) {
            logger.warn("localIp is empty");
            return -1;
        }

        return JniApiImpl.getInstance().setNetworkState(networkState, localIp);
    }

    public int setTransMask(int mask) {
        return JniApiImpl.getInstance().setTransMask(mask);
    }

    public void setLog(boolean on, int level) {
        JniApiImpl.getInstance().setLog(on, level);
    }

    public int flushLog() {
        return JniApiImpl.getInstance().flushLog();
    }

    /**
     * Uses the stored index, so before initModule this targets channel 0.
     */
    public void notifyBuffering(int times, int duration) {
        JniApiImpl.getInstance().notifyBuffering(currChannelIndex, times, duration);
    }

    public void updateChannel(String key, String value) {
        // Sends one key=value update for the current channel index.
        JniApiImpl.getInstance().updateChannel(currChannelIndex, String.format("%s=%s", key, value));
    }

    public int getEngineChannelId() {
        return currChannelIndex;
    }
}
