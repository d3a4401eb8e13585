/*
 * Central tunables for the transport engine: string constants name each configuration entry, DFT_
 * constants give its default, and package-private static fields hold the live values, each
 * starting from its default. The class has no methods and no instance state, so the static fields
 * act as shared process-wide settings that classes in com.stream.brt.engine read and overwrite
 * directly. Only brtVer is public. Key, default and field are linked only by naming, for example
 * GROUP_CACHE_COUNT, DFT_GROUP_CACHE_CNT and groupCacheCount.
 */
package com.stream.brt.engine;

import com.stream.brt.prot.LivePacketHeader;

public class BrtEngineConfig {
    /**
     * These are lookup keys, not values; most carry an eng_ prefix, while some use brt_ or prt_ or
     * a short form such as e3s or sot.
     */
    public static final String SERVER_TIMEOUT = "eng_srv_timeout";
    public static final String RECEIVE_GROUP_TIMEOUT = "eng_rcv_grp_timeout";
    public static final String LOGIN_TIMEOUT = "eng_login_timeout";
    public static final String RECEIVE_UDP_TIMEOUT = "eng_rcv_udp_timeout";
    public static final String GROUP_RESEND_DURATION = "eng_grp_resend_dur";//group级别重试间隔，server端包个数少
    public static final String GROUP_CHK_RESEND_DURATION = "eng_grp_resend_dur";//group级别检查重试间隔，server端包个数多
    public static final String GROUP_CACHE_COUNT = "eng_grp_cache_cnt";//core收到数据包，phone需要group缓存的包,确保当前seq<可以收到的最大包，GroupCacheCount <= MaxHBInterval/MaxDataInterval
    public static final String PERFORMANCE_STAT_DURATION = "eng_perf_stat_dur";//性能采样间隔
    public static final String PERFORMANCE_STAT_DID = "eng_perf_stat_did";//测试设备的did
    public static final String PERFORMANCE_STAT_GRP = "eng_perf_stat_grp";//测试设备的grp
    public static final String IS_PERFORMANCE_STAT = "eng_is_perf_stat";//是否做性能测试
    public static final String SERVER_PORT = "eng_srv_port";//服务器的默认端口
    public static final String PING_TIMEOUT = "eng_ping_timeout";// ping的超时时间
    public static final String PING_INTERVAL = "eng_ping_interval";//ping的定时间隔
    public static final String RESEND_ONE_BY_ONE_RATIO = "eng_rsd_1b1_ratio";//连续RTO(笑）次 1b1 一次
    public static final String MAX_RTO = "eng_max_rto";//最大RTO
    public static final String MIN_RTO = "eng_min_rto";//最小RTO
    public static final String RTO_MULTI_FACTOR = "eng_multi_factor";//RTO计算乘上的因子，RTO范围是大于RTT，RTT=RTO*RtoMultiFactor
    public static final String INIT_RTO_MULTI_FACTOR = "eng_init_multi_factor";//初始化RTO乘上的因子，RTO范围是大于RTT，RTT=RTO*RtoMultiFactor
    public static final String AUTH_MAX_RTT = "eng_auth_max_rtt";//测速的最大rtt
    public static final String MAX_THROTTLE_SEND_BW_LEVEL="eng_max_thrt_sbl";//限流个数设置（根据num/16限流），上行发现拥塞时限流最大level
    public static final String MIN_THROTTLE_SEND_BW_LEVEL="eng_min_thrt_sbl";//限流个数设置（根据num/16限流），上行发现拥塞时限流最小level
    public static final String THROTTLE_DURATION="eng_throttle_dur";//限流个数设置（根据num/16限流），RTO是发现拥塞是多大范围的限流
    public static final String BRT_CHECK_RESEND_STRATEGY = "eng_chk_resend_strategy";//上行check组重发策略v1还是v2，负载策略为v2，考虑到重要降低检查频率，因为一个检查确保1000个包（可以配置）
    public static final String BRT_RESEND_STRATEGY = "eng_resend_strategy";//数据组重发策略，v1还是v2，负载策略为v2，v1更激进, i是立马重发，默认i
    public static final String BRT_DROP_TEST = "eng_drop_test";//上行测试
    public static final String BRT_DROP_RATIO = "eng_drop_ratio";//上行测试丢包比例，最大100
    public static final String BRT_CHECK_RESEND_STRATEGY_GROUP_CNT="eng_chk_resend_sgc";//上行测试check组一次check多少个分片
    public static final String BRT_SELECT_SERVER_STRATEGY = "eng_sel_srv_strategy";//选择服务器的策略，有两种，r随机，s顺序,默认顺序,就是第一个服务器
    /**
     * Short alias key for the server selection strategy; its value is one of the strategy letters
     * defined further down, s for sequence or r for random.
     */
    public static final String BRT_SELECT_SERVER_STRATEGY_SHORT = "e3s";//Engine:3 ，selectserverstrategy:s
    public static final String BRT_SO_TIMEOUT = "sot";//brtConnection里DatagramSocket的so超时
    public static final String BRT_METRIC_STAT = "eng_metric_stat";//是否打开数据
    public static final String BRT_KEEP_OVERDUE_SIZE = "eng_keep_overdue_size";//收到过见组的窗口大小
    public static final String BRT_HB_INTERVAL = "eng_hb_interval";//心跳间隔，单位ms
    public static final String BRT_DR_INTERVAL = "eng_dr_interval";
    public static final String BRT_KEY_CHN = "eng_key_chn";//渠道号
    public static final String BRT_KEY_NATIVESN = "brt_key_nativesn";//客户端唯一标识
    public static final String BRT_KEY_SID = "brt_key_sid";
    public static final String BRT_VER = "brt_ver";//版本号
    public static final String BRT_KEY_CS = "brt_cs";//运营商代码
    public static final String BRT_KEY_SEV = "brt_sev";//软件版本号
    public static final String BRT_KEY_PRT_JNI = "eng_key_prtjniso";//PrtCore JNI SO so file名称(xxx.so)
    public static final String BRT_KEY_BIK_CORD_SO_PATH = "eng_key_bikcoreso";//BikCore so path (xx.xx)
    public static final String BRT_KEY_PRID = "eng_key_prid";//模块ID,普通版定义0,自定义版本使用真实的ID
    public static final String BRT_KEY_CHNID = "eng_key_chnid";
    public static final String PRT_KEY_NOTIFY_PUSH_FAIL_EVENT="prt_npfe";//是否通知pushfail事件

    /**
     * The value 1 or 2 matches DATA_PUSH_MODE_BLOCK or DATA_PUSH_MODE_SLICE below.
     */
    public static final String DATA_PUSH_MODE="data_push_mode";//the push mode for data.1:block push,2:slice push

    public static final String PRT_DUMP_TO_FILE = "eng_dump_to_file";//是否将brt report的数据包回存磁盘
    public static final String PRT_DUMP_PATH = "eng_dump_path";

    public static final String ENG_CHANNEL_GROUP_ID = "eng_channel_group_id";
    public static final String ENG_MANUAL_SERVER_ID = "eng_manual_server_id";

    /**
     * The 30s note shows that these timeouts are in milliseconds: 30000 ms is 30 s.
     */
    public static final int DFT_SERVER_TIMEOUT = 30000;//30000 30s
    public static final int DFT_RECEIVE_GROUP_TIMEOUT = 30000;
    public static final int DFT_LOGIN_TIMEOUT = 9000;
    public static final int DFT_RECEIVE_UDP_TIMEOUT = 19000;
    public static final int DFT_GROUP_RESEND_DURATION = 800;
    public static final int DFT_GROUP_CHK_RESEND_DURATION = 800;
    public static final int DFT_GROUP_CACHE_CNT = 10;//收包乱序窗口大小
    public static final int DFT_SERVER_PORT = 21000;
    public static final int DFT_PING_TIMEOUT = 3000;
    public static final int DFT_PING_INTERVAL = 3600000;//60min
    public static final int DFT_RESEND_ONE_BY_ONE_RATIO = 10;
    /**
     * The RTO defaults are 500 and 6400, so the allowed RTO range spans a factor of 12.8 between
     * its bounds.
     */
    public static final int DFT_MAX_RTO = 6400;
    public static final int DFT_MIN_RTO = 500;
    public static final double DFT_RTO_MULTI_FACTOR = 1;
    public static final int DFT_AUTH_MAX_RTT = 2000;
    /**
     * The default throttle levels run from 2 up to 8, which keeps the minimum below the maximum.
     */
    public static final int DFT_MAX_THROTTLE_SEND_BW_LEVEL = 8;//限流个数设置（根据num/16限流），上行发现拥塞时限流最大level
    public static final int DFT_MIN_THROTTLE_SEND_BW_LEVEL = 2;//同上，最小
    /**
     * The initial factor of 0.8 is lower than the running default factor of 1.
     */
    public static final double DFT_INIT_RTO_MULTI_FACTOR = 0.8;
    /**
     * Check resend strategy codes are v1 for fast and v2 for slow, with v1 as the default; the
     * data resend default is i, which the key's comment describes as immediate resend.
     */
    public static final String BRT_CHECK_RESEND_STRATEGY_FAST = "v1";
    public static final String BRT_CHECK_RESEND_STRATEGY_SLOW = "v2";
    public static final String DFT_BRT_CHECK_RESEND_STRATEGY = BRT_CHECK_RESEND_STRATEGY_FAST;
    public static final String DFT_BRT_RESEND_STRATEGY = "i";
    public static final String DFT_BRT_PRT_JNI_NAME="";
    public static final String DFT_BRT_BIK_CORE_SO_PATH="";
    public static final int DFT_THROTTLE_DURATION=8;

    /**
     * Drop testing is off and its ratio is 0 by default; the ratio key notes a maximum of 100.
     */
    public static final boolean DFT_BRT_DROP_TEST=false;
    public static final int DFT_BRT_DROP_RATIO=0;

    /**
     * By default, one check covers 1000 fragments.
     */
    public static final int DFT_BRT_CHECK_RESEND_STRATEGY_GROUP_CNT=1000;

    public static final String BRT_SELECT_SERVER_STRATEGY_SEQUENCE="s";//顺序
    public static final String BRT_SELECT_SERVER_STRATEGY_RANDOM="r";//随机
    /**
     * Sequence mode is the default, and the key's comment says it selects the first server.
     */
    public static final String DFT_BRT_SELECT_SERVER_STRATEGY=BRT_SELECT_SERVER_STRATEGY_SEQUENCE;//默认顺序

    public static final int DFT_BRT_SO_TIMEOUT=500;
    /**
     * Written as 10+10, so the default overdue window holds 20 groups.
     */
    public static final int DFT_KEEP_OVER_DUE_SIZE=10+10;

    public static final int DFT_BRT_HB_INTERVAL=500;
    /**
     * Set by a method call at class initialization, so unlike the literal defaults this is not a
     * compile-time constant and is not inlined into other classes; it follows whatever
     * LivePacketHeader.maxBrtVersion returns.
     */
    public static final short DFT_BRT_VER=LivePacketHeader.maxBrtVersion();
    public static final int DFT_BRT_DR_INTERVAL=500;

    /*
    * 推送块。1
    * 推送数据片。2
    * */
    public static final int DATA_PUSH_MODE_BLOCK=1;
    /**
     * Slice mode 2 pushes data fragments instead of whole blocks, and block mode 1 is the default.
     */
    public static final int DATA_PUSH_MODE_SLICE=2;
    public static final int DFT_DATA_PUSH_MODE=DATA_PUSH_MODE_BLOCK;


    /**
     * The live settings start here; none of them is final, so any class in this package may
     * overwrite them, and all readers share the one value.
     */
    static int serverTimeout = DFT_SERVER_TIMEOUT;
    /**
     * Initialized from DFT_SERVER_TIMEOUT, so changing DFT_RECEIVE_GROUP_TIMEOUT alone leaves this
     * start value at 30000.
     */
    static int receiveGroupTimeout = DFT_SERVER_TIMEOUT;
    static int loginTimeout = DFT_LOGIN_TIMEOUT;
    static int pingTimeout = DFT_PING_TIMEOUT;
    static int pingInterval = DFT_PING_INTERVAL;
    static int receiveUdpTimeout = DFT_RECEIVE_UDP_TIMEOUT;
    static int groupResendDuration = DFT_GROUP_RESEND_DURATION;
    static int groupChkResendDuration = DFT_GROUP_CHK_RESEND_DURATION;
    static int groupCacheCount = DFT_GROUP_CACHE_CNT;
    static int serverPort = DFT_SERVER_PORT;
    /**
     * 0 * 1000 evaluates to 0, so the sampling duration starts at zero, and with isPerformanceStat
     * false, performance sampling begins switched off.
     */
    static int performanceStatDur = 0 * 1000;
    static boolean isPerformanceStat = false;
    static int resendOneByOneRatio = DFT_RESEND_ONE_BY_ONE_RATIO;
    static int maxRTO = DFT_MAX_RTO;
    static int minRTO = DFT_MIN_RTO;
    static double rtoMultiFactor = DFT_RTO_MULTI_FACTOR;
    static int authMaxRTT = DFT_AUTH_MAX_RTT;
    static int maxThrottleSendBwLevel=DFT_MAX_THROTTLE_SEND_BW_LEVEL;
    static int minThrottleSendBwLevel=DFT_MIN_THROTTLE_SEND_BW_LEVEL;
    static double initRtoMultiFactor = DFT_INIT_RTO_MULTI_FACTOR;
    static String brtCheckResendStrategy = DFT_BRT_CHECK_RESEND_STRATEGY;
    static String brtResendStrategy = DFT_BRT_RESEND_STRATEGY;
    static int brtThrottleDuration=DFT_THROTTLE_DURATION;
    static boolean brtDropTest=DFT_BRT_DROP_TEST;
    static int brtDropRatio=DFT_BRT_DROP_RATIO;
    static int brtResendStrategyGroupCnt=DFT_BRT_CHECK_RESEND_STRATEGY_GROUP_CNT;
    static String brtSelServerStrategy=DFT_BRT_SELECT_SERVER_STRATEGY;
    static int brtSoTimeout=DFT_BRT_SO_TIMEOUT;
    /**
     * Metrics default to on; unlike most settings here, this one has no DFT_ constant, so its
     * default exists only in this initializer.
     */
    static boolean isMetricOn = true;
    static int brtKeepOverdueSize=DFT_KEEP_OVER_DUE_SIZE;
    static int brtHBInterval=DFT_BRT_HB_INTERVAL;

    /**
     * The only public field, so code outside the package can read or change the version directly.
     */
    public static short brtVer = DFT_BRT_VER;
    static int brtDRInterval=DFT_BRT_DR_INTERVAL;

    /**
     * Starts in block mode, value 1.
     */
    static int dataPushMode=DFT_DATA_PUSH_MODE;

    static boolean dumpToFile = false;//默认不打开将数据回存磁盘
    static String dumpPath = "";
}
