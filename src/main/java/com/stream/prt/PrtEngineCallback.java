package com.stream.prt;

import com.ott.trans.NetworkState;

import java.util.Map;

/**
 * Supplies what PrtConnect reads to build engine parameters. getCfgValue("prt_ssctype",
 * Integer.class, 0) is unboxed with intValue, so it must not return null. A null callback leaves
 * the work, config and log paths null and makes initModule throw.
 */
public interface PrtEngineCallback {

    /**
     * 获取引擎工作根目录
     * @return 引擎工作根目录
     */
    String getWorkPath();

    /**
     * 引擎使用的配置文件全路径
     * @return 引擎使用的配置文件全路径
     */
    String getCfgFile();

    /**
     * 引擎使用的日志文件全路径
     * @return 引擎使用的日志文件全路径
     */
    String getLogFile();

    /**
     * 状态信息回调
     */

    void onStateInfo(Map value);


    /**
     * Called at the end of every initModule, after either onAuthPassed or onAuthFailed, with the
     * engine version string.
     */
    void onPrtVersion(final String version);

    /**
     * 连接ID
     * @return
     */
    long getConnectionId();

    /**
     * 账号表示
     * @return
     */
    String getAccountId();

    /**
     * 设备标识
     * @return
     */
    String getDeviceId();

    /**
     * 获取tracker地址
     * @param brtUrl brt结点地址
     * @return tracker地址
     */
    String getTracker(String brtUrl);

    /**
     * 获取Seeder地址
     * @param brtUrl brt结点地址
     * @return Seeder地址
     */
    String getSeeder(String brtUrl);

    /**
     * 频道名称
     * @param brtUrl brt结点地址
     * @return 频道名称
     */
    String getChannel(String brtUrl);


    /**
     * 频道EPG
     * @return
     */
    String getStreamId();

    /**
     * 引擎token
     * @param brtUrl brt结点地址
     * @return token
     */
    String getToken(String brtUrl);

    /**
     * 本地IP地址
     * @return 本地IP地址
     */
    String getLocalIP();

    /**
     * 调试模式
     * @return true: 调试模式
     */
    boolean isAdminMode();

    /**
     * 获取网络状态
     * @return 网络状态
     */
    NetworkState getNetworkState();

    /**
     * 获取引擎 MASK值
     * @return 获取引擎 MASK值
     */
    int getTransMask();

    /**
     * 获取配置值
     * @param key 配置key
     * @param defaultVal 默认值
     * @param type 类型
     * @param <T>  泛型
     * @return 配置值
     */
    <T> T getCfgValue(String key, Class<T> type, T defaultVal);

    /**
     * 保存配置值
     * @param cfgStr 配置说明
     */
    void setCfgValues( String cfgStr);

    /**
     * 频道唯一标识
     * @return 频道唯一标识
     */
    String getChannelId();

    /**
     * 获取频道说明
     * @param brtUrl brt结点地址
     * @return 频道说明
     */
    String getMediaCode(String brtUrl);


    /**
     * 播放器缓存时间
     * @return 播放器缓存时间
     */
    int getPlayerCacheTime();

    /**
     * 其他配置参数
     * @return 其他配置参数
     */
    Map<String,String> getOtherParam();


    /**
     * 当前频道名
     * @return
     */
    String getChannelName();

    /**
     * 当前应用名/包名
     * @return
     */
    String getAppName();

    /**
     * 当前应用版本号
     * @return
     */
    String getVersionName();

    /**
     * SolutionType
     */

    int getSolutionType();
    /**
     * DrmType
     */

    int getDrmType();

    /**
     * DrmKeyLink
     */

    String getDrmKeyLink();

    /**
     *
     * @return  eproxy
     */
    String getEproxy();

}
