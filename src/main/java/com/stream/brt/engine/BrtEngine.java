/*
 * Runs a live-stream receiver: initModule copies settings into the static BrtEngineConfig, builds
 * a BrtConnect with an inner listener and starts a player thread. The listener callbacks add
 * arriving slice groups to a shared BrtEngineChannelData, remove dropped ones and trim the cache
 * when it grows past its limit. Meanwhile the player thread drains groups in order into a pipeline
 * stream, whose read end is handed to the BaseEngineListener on the first push after each
 * authentication. Two push modes exist: whole completed groups at once, or slices as they arrive
 * with the group removed once complete. Settings are read again whenever the ValueProvider signals
 * a refresh.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.base.BaseEngine;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.brt.engine.metric.BrtMetricStorageDefault;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.tool.io.PipelineOutputStream;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class BrtEngine extends BaseEngine implements ValueProvider.RefreshListener {
    private static final Logger logger = LoggerFactory.
            getLogger(BrtEngine.class.getSimpleName());
   
    /**
     * Player-side listener; it receives start, auth, stop, overflow and data-ready events plus the
     * pipe's input stream.
     */
    private BaseEngineListener engineListener;
    /**
     * Group cache shared by the connection callbacks, which add and remove groups, and the player
     * thread, which reads and removes them.
     */
    private BrtEngineChannelData channelData;
    private BrtConnect connect;
    /**
     * Copied from the connection after its initModule; here it is used only as a tag in log
     * messages.
     */
    private String mediaCode;
    private Performance performance;
    private BrtEngineMetric engineMetric;
    /**
     * Set true again on each authentication, so the first group pushed afterwards runs the
     * data-received action once more and the player gets the input stream again.
     */
    private boolean isFirstData = true;
    /**
     * Time of the last write attempt to the pipe; read only to report, in overflow logs, how long
     * ago the player was last fed.
     */
    private long lastWriteClientTime=0;

    /**
     * Convenience overload that delegates with a new BrtMetricStorageDefault as the metric
     * storage.
     */
    public void initModule(String did, String brtUrl,String platform,String appVer,
			BaseEngineListener playerReader, ValueProvider provider) throws Exception {
    	initModule( did, brtUrl, platform, appVer, playerReader, provider,
    			new BrtMetricStorageDefault() );
    }

    /**
     * Order matters: initCfg must run before Performance and BrtEngineMetric are built, because
     * both read BrtEngineConfig flags. The connection must be initialised before mediaCode is read
     * and before the player thread starts, because that thread loops on connect.isConnected().
     */
    @Override
    public void initModule(String did, String brtUrl, String platform,
			String appVer, BaseEngineListener playerReader,
			ValueProvider provider, BrtMetricStorage brtMetricStorage)
			throws Exception {
		logger.info("brt-engine, %s initModule()", BrtEngine.class.getSimpleName());
		// One stat sequence number marks this initialisation and is also passed to the BrtConnect.
		int statSeq = BrtStat.getSeq();
		BrtStat.put( statSeq, "initBrt" );
		provider.addRefreshListener(this);
        initCfg(provider);
        performance = new Performance(BrtEngineConfig.isPerformanceStat);
        engineMetric = new BrtEngineMetric( BrtEngineConfig.isMetricOn, brtMetricStorage);

        this.engineListener = playerReader;
        this.channelData = new BrtEngineChannelData();
        connect = new BrtConnect("1", provider ,statSeq);
        connect.initModule(did, brtUrl, platform, appVer , new ClientConnectListener(), performance, engineMetric);

        this.mediaCode = connect.getMediaCode();
        // An exception escaping runPlayerTask is logged and ends this thread; errors inside a loop
        // pass are caught by runPlayerTask itself and do not end it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    runPlayerTask();
                } catch (Exception e) {
                    logger.error(e, "[%s] Error in player run()", mediaCode);
                }
            }
        }).start();
    }

    /**
     * Reads each setting from the provider with a default and then forces out-of-range values back
     * to defaults. Because the targets are static fields, every engine in the process shares them,
     * and each refresh overwrites them.
     */
    public void initCfg( ValueProvider provider ){
        BrtEngineConfig.serverTimeout = provider.val(BrtEngineConfig.SERVER_TIMEOUT, BrtEngineConfig.DFT_SERVER_TIMEOUT);
        BrtEngineConfig.receiveGroupTimeout = provider.val(BrtEngineConfig.RECEIVE_GROUP_TIMEOUT, BrtEngineConfig.DFT_RECEIVE_GROUP_TIMEOUT);
        BrtEngineConfig.loginTimeout = provider.val(BrtEngineConfig.LOGIN_TIMEOUT, BrtEngineConfig.DFT_LOGIN_TIMEOUT);
        // Login timeouts of 2000 or less fall back to the default, e.g. 1500 becomes
        // DFT_LOGIN_TIMEOUT.
        if( BrtEngineConfig.loginTimeout <= 2000 )
        	BrtEngineConfig.loginTimeout = BrtEngineConfig.DFT_LOGIN_TIMEOUT;
        BrtEngineConfig.pingTimeout = provider.val(BrtEngineConfig.PING_TIMEOUT, BrtEngineConfig.DFT_PING_TIMEOUT);
        BrtEngineConfig.pingInterval = provider.val(BrtEngineConfig.PING_INTERVAL, BrtEngineConfig.DFT_PING_INTERVAL);
        BrtEngineConfig.groupResendDuration = provider.val(BrtEngineConfig.GROUP_RESEND_DURATION, BrtEngineConfig.DFT_GROUP_RESEND_DURATION);
        if( BrtEngineConfig.groupResendDuration <= 100 )
        	BrtEngineConfig.groupResendDuration = BrtEngineConfig.DFT_GROUP_RESEND_DURATION;
        BrtEngineConfig.isPerformanceStat = provider.val(BrtEngineConfig.IS_PERFORMANCE_STAT, false);
        BrtEngineConfig.performanceStatDur = provider.val(BrtEngineConfig.PERFORMANCE_STAT_DURATION, 600000);
        // A statistics period under 1000, e.g. 500, sets the period to 0 and turns performance
        // statistics off even if the flag above enabled them.
        if( BrtEngineConfig.performanceStatDur < 1000 ){
            BrtEngineConfig.performanceStatDur = 0;
            BrtEngineConfig.isPerformanceStat = false;
        }
        // The provider default here is the literal 30000, but any value under 5000 is replaced by
        // DFT_RECEIVE_UDP_TIMEOUT instead.
        BrtEngineConfig.receiveUdpTimeout = provider.val(BrtEngineConfig.RECEIVE_UDP_TIMEOUT, 30000);
        if( BrtEngineConfig.receiveUdpTimeout < 5000 )
        	BrtEngineConfig.receiveUdpTimeout = BrtEngineConfig.DFT_RECEIVE_UDP_TIMEOUT;
        BrtEngineConfig.groupCacheCount = provider.val(BrtEngineConfig.GROUP_CACHE_COUNT, BrtEngineConfig.DFT_GROUP_CACHE_CNT);
        BrtEngineConfig.serverPort = provider.val(BrtEngineConfig.SERVER_PORT, BrtEngineConfig.DFT_SERVER_PORT);
        BrtEngineConfig.resendOneByOneRatio = provider.val(BrtEngineConfig.RESEND_ONE_BY_ONE_RATIO, BrtEngineConfig.DFT_RESEND_ONE_BY_ONE_RATIO);
        BrtEngineConfig.groupChkResendDuration = provider.val(BrtEngineConfig.GROUP_CHK_RESEND_DURATION, BrtEngineConfig.DFT_GROUP_CHK_RESEND_DURATION);
        BrtEngineConfig.maxRTO = provider.val(BrtEngineConfig.MAX_RTO, BrtEngineConfig.DFT_MAX_RTO);
        BrtEngineConfig.minRTO = provider.val(BrtEngineConfig.MIN_RTO, BrtEngineConfig.DFT_MIN_RTO);
        BrtEngineConfig.rtoMultiFactor = provider.val(BrtEngineConfig.RTO_MULTI_FACTOR, BrtEngineConfig.DFT_RTO_MULTI_FACTOR);
        BrtEngineConfig.authMaxRTT = provider.val(BrtEngineConfig.AUTH_MAX_RTT, BrtEngineConfig.DFT_AUTH_MAX_RTT);
        // Only values from 500 up to but not including 9000 are kept; e.g. 9000 or 400 fall back
        // to DFT_AUTH_MAX_RTT.
        if( BrtEngineConfig.authMaxRTT < 500 || BrtEngineConfig.authMaxRTT >= 9000 )
        	BrtEngineConfig.authMaxRTT = BrtEngineConfig.DFT_AUTH_MAX_RTT;
        BrtEngineConfig.maxThrottleSendBwLevel = provider.val(BrtEngineConfig.MAX_THROTTLE_SEND_BW_LEVEL, BrtEngineConfig.DFT_MAX_THROTTLE_SEND_BW_LEVEL);
        BrtEngineConfig.minThrottleSendBwLevel = provider.val(BrtEngineConfig.MIN_THROTTLE_SEND_BW_LEVEL, BrtEngineConfig.DFT_MIN_THROTTLE_SEND_BW_LEVEL);
        BrtEngineConfig.initRtoMultiFactor = provider.val(BrtEngineConfig.INIT_RTO_MULTI_FACTOR, BrtEngineConfig.DFT_INIT_RTO_MULTI_FACTOR);
        BrtEngineConfig.brtCheckResendStrategy = provider.val(BrtEngineConfig.BRT_CHECK_RESEND_STRATEGY, BrtEngineConfig.DFT_BRT_CHECK_RESEND_STRATEGY);
        BrtEngineConfig.brtResendStrategy = provider.val(BrtEngineConfig.BRT_RESEND_STRATEGY, BrtEngineConfig.DFT_BRT_RESEND_STRATEGY);
        BrtEngineConfig.brtThrottleDuration = provider.val(BrtEngineConfig.THROTTLE_DURATION, BrtEngineConfig.DFT_THROTTLE_DURATION);
        if( BrtEngineConfig.brtThrottleDuration <= 0)
        	BrtEngineConfig.brtThrottleDuration = BrtEngineConfig.DFT_THROTTLE_DURATION;
        BrtEngineConfig.brtDropTest = provider.val(BrtEngineConfig.BRT_DROP_TEST, BrtEngineConfig.DFT_BRT_DROP_TEST);
        BrtEngineConfig.brtDropRatio = provider.val(BrtEngineConfig.BRT_DROP_RATIO, BrtEngineConfig.DFT_BRT_DROP_RATIO);
        // Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0; a ratio of 0 then switches the
        // drop test off below.
        if( BrtEngineConfig.brtDropRatio < 0 )
        	BrtEngineConfig.brtDropRatio = 0;
        else if( BrtEngineConfig.brtDropRatio > 100 )
        	BrtEngineConfig.brtDropRatio = 100;
        if( BrtEngineConfig.brtDropRatio == 0 ){
        	BrtEngineConfig.brtDropTest =false;
        }
        BrtEngineConfig.brtResendStrategyGroupCnt = provider.val(BrtEngineConfig.BRT_CHECK_RESEND_STRATEGY_GROUP_CNT, BrtEngineConfig.DFT_BRT_CHECK_RESEND_STRATEGY_GROUP_CNT);
        BrtEngineConfig.brtSelServerStrategy = provider.val(BrtEngineConfig.BRT_SELECT_SERVER_STRATEGY, BrtEngineConfig.DFT_BRT_SELECT_SERVER_STRATEGY);
        // The short key wins when present; otherwise the value read from the long key, or its
        // default, stays.
        BrtEngineConfig.brtSelServerStrategy = provider.val(BrtEngineConfig.BRT_SELECT_SERVER_STRATEGY_SHORT, BrtEngineConfig.brtSelServerStrategy);
        BrtEngineConfig.brtSoTimeout = provider.val(BrtEngineConfig.BRT_SO_TIMEOUT, BrtEngineConfig.DFT_BRT_SO_TIMEOUT);
        BrtEngineConfig.isMetricOn = provider.val(BrtEngineConfig.BRT_METRIC_STAT, true);
        BrtEngineConfig.brtKeepOverdueSize = provider.val(BrtEngineConfig.BRT_KEEP_OVERDUE_SIZE, BrtEngineConfig.DFT_KEEP_OVER_DUE_SIZE);
        BrtEngineConfig.brtHBInterval = provider.val(BrtEngineConfig.BRT_HB_INTERVAL, BrtEngineConfig.DFT_BRT_HB_INTERVAL);
        // The provider returns a boxed number for this key; shortValue narrows it to the short
        // field.
        BrtEngineConfig.brtVer = provider.val(BrtEngineConfig.BRT_VER, BrtEngineConfig.DFT_BRT_VER).shortValue();
        BrtEngineConfig.brtDRInterval = provider.val(BrtEngineConfig.BRT_DR_INTERVAL, BrtEngineConfig.DFT_BRT_DR_INTERVAL);
        // Read before the version check below, which can override it.
        BrtEngineConfig.dataPushMode = provider.val(BrtEngineConfig.DATA_PUSH_MODE, BrtEngineConfig.DFT_DATA_PUSH_MODE);
        // brt3
        if( BrtEngineConfig.brtVer == 3 ){
        	BrtEngineConfig.dataPushMode = BrtEngineConfig.DATA_PUSH_MODE_BLOCK;
        }
    }

    /**
     * Must follow initModule, since performance is only set there. The player loop exits once
     * connect.isConnected() returns false.
     */
    @Override
    public void shutdown() {

        if (connect != null) {
            connect.shutdown();
        }
        performance.stop();
    }

    @Override
    public boolean isRunning() {
        // Reports the connection state; before initModule it returns false.
        if (connect != null) {
            return connect.isConnected();
        }
        return false;
    }

    /**
     * Application events are ignored by this engine.
     */
    @Override
    public void onAppEvent(int event, Map<String, Object> info) {
    }

    /**
     * Player thread body. The inner loop drains every group that is ready, then the thread sleeps
     * and checks again while the connection stays up. An exception is logged and the loop carries
     * on; an IOException with the message "Pipe closed" is logged as a normal stop rather than an
     * error.
     */
    private void runPlayerTask() throws IOException {

        // The player reads from the input end of this pipeline; the engine writes groups into the
        // output end.
        final PipelineOutputStream outputStream = new PipelineOutputStream( 1024 * 1024 );
        final InputStream playerInputStream = outputStream.getInputStream();

        // Gives the player the pipe's input stream; the process methods run it on the first push
        // after each authentication.
        Runnable onDataReceivedAction = new Runnable() {
            @Override
            public void run() {
                engineListener.onDataReceiveStart(playerInputStream);
            }
        };
        // The push mode is read once here, so a later refresh that changes dataPushMode does not
        // affect a player loop that is already running.
        boolean pushBySlice = BrtEngineConfig.dataPushMode == BrtEngineConfig.DATA_PUSH_MODE_SLICE;
        // Block mode polls every 5 and slice mode every 100 between empty passes.
        long sleepTime = 5;
        if( pushBySlice ){
        	sleepTime = 100;
        }
        while (connect.isConnected()) {
            try {
                while (connect.isConnected()) {

                    boolean hasMoreData =false;
                    if( pushBySlice ){
                        hasMoreData = processAvailableSliceData2(outputStream, onDataReceivedAction);
                    }else{
                        hasMoreData = processAvailableSliceData(outputStream, onDataReceivedAction);
                    }
                    if (!hasMoreData) {
                        break; // break while and go sleep
                    }
                }
                Thread.sleep( sleepTime );
            } catch (Exception e) {
                if (e instanceof IOException
                        && "Pipe closed".equalsIgnoreCase(e.getMessage())) {
                    logger.info("[%s] Stopped runPlayerTask() by engine closed", mediaCode);
                } else {
                    logger.error(e, "[%s] Error in runPlayerTask for channel", mediaCode);
                }
            }
        }
        // try to remove reference therefore, PipelineOutputStream can be released
        try {
            // Closing after the loop ends releases the pipeline once the connection is gone.
            outputStream.close();
        } catch (Exception e) {
            logger.error(e, "Error in close playerOutputStream, ignore it");
        }
        logger.info("[%s] Ended runPlayerTask()", mediaCode);
    }

    /**
     * Block push mode looks only at the head group. It returns false when the cache is empty or
     * the head is still incomplete, so later complete groups wait behind it. Otherwise it writes
     * the whole group, records it as COMPLETE, removes it and returns true so the caller tries the
     * next group at once.
     */
    private boolean processAvailableSliceData(OutputStream outputStream,
            Runnable dataReceivedAction) throws IOException, InterruptedException {

        LiveSliceGroup sliceGroup = channelData.getFirstGroup();
        if (sliceGroup == null) {
            return false;
        } else {
            if (logger.isDebug()) {
                logger.debug("[%s] Player: check top group. group[%s], count %s, completed[%s]",
                        mediaCode, sliceGroup.getExSeq(), sliceGroup.getCount(),
                        sliceGroup.isCompleted());
            }
            if (!sliceGroup.isCompleted()) {
                return false;
            } else {
                // The current RTT is stamped on the group before it is written and recorded.
                sliceGroup.setRtt( ResendStat.getRtt() );
                if (isFirstData && dataReceivedAction != null) {
                    isFirstData = false;
                    dataReceivedAction.run();
                    logger.info("brt-engine, dataReceivedAction run");
                }

            }
            
            // A write error is only logged: the group is still recorded as complete and removed,
            // and true is returned.
            try {
            	logger.info("brt-engine, push data to player-[%s]", sliceGroup.getExSeq() );
                sliceGroup.readSliceTreeMap( mediaCode,outputStream );
            } catch (Exception e) {
                logger.error(e, "processAvailableSliceData [%s] Error in flushing data group",
                        mediaCode);
            }
            BrtStat.put( sliceGroup, connect.getResendStat(), BrtConnect.RemoveGrpEvent.COMPLETE );
            this.channelData.removeGroup(sliceGroup);
            lastWriteClientTime=System.currentTimeMillis();
            return true;

        }
    }

    /**
     * Slice push mode writes whatever slices the group from getFirstGroup2 has ready. Writing one
     * or more slices returns true so the caller loops again; an exception also returns true, so
     * the loop retries at once instead of sleeping.
     */
    private boolean processAvailableSliceData2(OutputStream outputStream,
            Runnable dataReceivedAction) {

        LiveSliceGroup sliceGroup = channelData.getFirstGroup2();
        if (sliceGroup == null) {
            return false;
        } else {
            if (isFirstData && dataReceivedAction != null) {
                isFirstData = false;
                dataReceivedAction.run();
                logger.info("brt-engine, dataReceivedAction run");
            }
            // Read before writing, so a group that completes during the write is not removed
            // before its last slices are written.
            boolean completed = sliceGroup.isCompleted();
            try {
                int writeSliceCount = sliceGroup.writeSlice(outputStream);
                // Zero slices written means nothing new, so the caller sleeps. For example, a
                // group whose last slices were written on the previous pass writes 0 here, yet
                // completed is true, so the finally block still removes it.
                return writeSliceCount > 0;
            } catch (Exception e) {
                logger.error(e, "processAvailableSliceData2 [%s] Error in flushing data group",
                        mediaCode);
                return true;
            } finally {
                // The finally block runs on every path, including after an exception, so a group
                // seen as complete before the write is always recorded and removed.
                if (completed) {
                    sliceGroup.setRtt( ResendStat.getRtt() );
                    logger.info("brt-engine, block completed[%d]", sliceGroup.getExSeq() );
                    BrtStat.put( sliceGroup, connect.getResendStat(), BrtConnect.RemoveGrpEvent.COMPLETE );
                    this.channelData.removeGroup(sliceGroup);
                }
                lastWriteClientTime=System.currentTimeMillis();
            }
        }
    }

    /**
     * Runs after each group completes. If the cache holds more groups than groupCacheCount, it
     * tells the player about the overflow and then removes head groups one at a time, recording
     * each as DROP_OVERCACHE, until the count is back at the limit. For example, with a limit of
     * 10 and 13 cached groups, three are dropped. The timing is measured under the GroupCache key.
     */
    private void handleGroupCacheOverflow() {

        int curGroupCount = channelData.getGroupCount();
        performance.begin("GroupCache", Performance.Level.IMPORTANT);
        if (curGroupCount > BrtEngineConfig.groupCacheCount) {
            performance.end("GroupCache", Performance.Level.IMPORTANT,
                    "GroupCache.Overflow", curGroupCount);

            engineListener.onDataOverflow();

            while (true) {
                LiveSliceGroup sliceGroup = channelData.getFirstGroup();
                // An empty cache ends the trimming even if the count check would continue.
                if (sliceGroup == null) {
                    break;
                } else {
                    this.channelData.removeGroup(sliceGroup);
                    BrtStat.put( sliceGroup, connect.getResendStat(), BrtConnect.RemoveGrpEvent.DROP_OVERCACHE );
                    curGroupCount = channelData.getGroupCount();
                    if (logger.isInfo()) {
                        logger.info("[%s] Current group count[%s] is morn than limit %s, drop older group seq[%s], lastWriteClient:%dms ago",
                                        mediaCode, curGroupCount,
                                        BrtEngineConfig.groupCacheCount, sliceGroup.getExSeq(),
                                        System.currentTimeMillis() - lastWriteClientTime);
                    }
                    if (curGroupCount > BrtEngineConfig.groupCacheCount) {
                        continue;
                    }
                    break;
                }
            }

        } else {
            performance.end("GroupCache", "GroupCache.normal", curGroupCount);
        }

    }

    /**
     * Re-applies the settings. Performance and BrtEngineMetric were built from the flag values at
     * init, so they keep those values.
     */
    @Override
    public void onValueRefresh(ValueProvider provider) {
        initCfg(provider);
    }

    /**
     * Bridges connection events to the group cache and to the player listener.
     */
    private class ClientConnectListener implements BrtConnectListener {

        @Override
        public void onStart() {
            engineListener.onStart();
        }

        @Override
        public void onAuthPassed(Map data) {
            // Reset before notifying the player, so the next pushed group hands the input stream
            // over again.
            isFirstData = true;
            engineListener.onAuthPassed();
        }

        @Override
        public void onAuthFailed(int errCode, String msg) {
            engineListener.onAuthFailed(errCode, msg);

        }

        @Override
        public void onDataBegin(LiveSliceGroup data) {
            // addGroup returns false for a group already cached; such duplicates are ignored and
            // logged only at debug level.
            boolean added = channelData.addGroup(data);
            if (!added && logger.isDebug()) {
                logger.debug("[%s] duplicated slice group %s, ignore it",
                        mediaCode, data.getExSeq());
            }
        }

        @Override
        public void onDataCompleted(LiveSliceGroup data) {
            // Completion only triggers the overflow check; the player thread finds completed
            // groups by polling.
            handleGroupCacheOverflow();
        }

        @Override
        public void onDataDropped(LiveSliceGroup data, String reason) {
            // Dropped groups are removed so they no longer block the head of the cache in block
            // mode.
            channelData.removeGroup(data);
        }

        @Override
        public void onInfo(int code, String level, Map info) {
        }

        @Override
        public void onDisconnected(boolean fromServer, int lastErrorCode,
                int innerErrorCode) {
            engineListener.onStop(fromServer, lastErrorCode,
                    innerErrorCode);
        }

        @Override
        public void onDataReady(int chanid, int port) {
            engineListener.onDataReady(chanid, port);
        }
    };

}
