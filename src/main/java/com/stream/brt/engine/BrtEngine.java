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

/**
 * Slice groups from BrtConnect are queued in channelData. A player thread writes them in order
 * into a 1 MiB pipe whose input end goes to the listener.
 */
public class BrtEngine extends BaseEngine implements ValueProvider.RefreshListener {
    private static final Logger logger = LoggerFactory.
            getLogger(BrtEngine.class.getSimpleName());
   
    private BaseEngineListener engineListener;
    private BrtEngineChannelData channelData;
    private BrtConnect connect;
    private String mediaCode;
    private Performance performance;
    private BrtEngineMetric engineMetric;
    private boolean isFirstData = true;
    private long lastWriteClientTime=0;

    public void initModule(String did, String brtUrl,String platform,String appVer,
			BaseEngineListener playerReader, ValueProvider provider) throws Exception {
    	// Same as the full overload, with default metric storage.
    	initModule( did, brtUrl, platform, appVer, playerReader, provider,
    			new BrtMetricStorageDefault() );
    }

    @Override
    public void initModule(String did, String brtUrl, String platform,
			String appVer, BaseEngineListener playerReader,
			ValueProvider provider, BrtMetricStorage brtMetricStorage)
			throws Exception {
		logger.info("brt-engine, %s initModule()", BrtEngine.class.getSimpleName());
		int statSeq = BrtStat.getSeq();
		BrtStat.put( statSeq, "initBrt" );
		// Refreshes re-run initCfg on this engine. initCfg must run before Performance and
		// BrtEngineMetric are built, because they read isPerformanceStat and isMetricOn.
		provider.addRefreshListener(this);
        initCfg(provider);
        performance = new Performance(BrtEngineConfig.isPerformanceStat);
        engineMetric = new BrtEngineMetric( BrtEngineConfig.isMetricOn, brtMetricStorage);

        this.engineListener = playerReader;
        this.channelData = new BrtEngineChannelData();
        connect = new BrtConnect("1", provider ,statSeq);
        connect.initModule(did, brtUrl, platform, appVer , new ClientConnectListener(), performance, engineMetric);

        // Read only after connect.initModule; the player thread tags its log lines with it.
        this.mediaCode = connect.getMediaCode();
        // runPlayerTask loops only while connect.isConnected(). If the connection is not up when
        // this thread starts, the thread ends at once and nothing reaches the player.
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
     * Writes static BrtEngineConfig fields, so every engine shares the result. Out-of-range values
     * fall back, e.g. loginTimeout 1500 becomes 9000 and receiveUdpTimeout 3000 becomes 19000, not
     * its default 30000.
     */
    public void initCfg( ValueProvider provider ){
        BrtEngineConfig.serverTimeout = provider.val("eng_srv_timeout",30000);
        BrtEngineConfig.receiveGroupTimeout = provider.val("eng_rcv_grp_timeout",30000);
        BrtEngineConfig.loginTimeout = provider.val("eng_login_timeout",9000);
        if( BrtEngineConfig.loginTimeout <= 2000 )
        	BrtEngineConfig.loginTimeout = 9000;
        BrtEngineConfig.pingTimeout = provider.val("eng_ping_timeout",3000);
        BrtEngineConfig.pingInterval = provider.val("eng_ping_interval",3600000);
        BrtEngineConfig.groupResendDuration = provider.val("eng_grp_resend_dur",800);
        if( BrtEngineConfig.groupResendDuration <= 100 )
        	BrtEngineConfig.groupResendDuration = 800;
        BrtEngineConfig.isPerformanceStat = provider.val("eng_is_perf_stat",false);
        BrtEngineConfig.performanceStatDur = provider.val("eng_perf_stat_dur",600000);
        // A duration under one second turns performance stats off entirely.
        if( BrtEngineConfig.performanceStatDur < 1000 ){
            BrtEngineConfig.performanceStatDur = 0;
            BrtEngineConfig.isPerformanceStat = false;
        }
        BrtEngineConfig.receiveUdpTimeout = provider.val("eng_rcv_udp_timeout",30000);
        if( BrtEngineConfig.receiveUdpTimeout < 5000 )
        	BrtEngineConfig.receiveUdpTimeout = 19000;
        BrtEngineConfig.groupCacheCount = provider.val("eng_grp_cache_cnt",10);
        BrtEngineConfig.serverPort =provider.val("eng_srv_port",21000);
        BrtEngineConfig.resendOneByOneRatio = provider.val("eng_rsd_1b1_ratio",10);
        // Reads the same key as groupResendDuration but skips its floor. A value of 50 leaves this
        // at 50 while groupResendDuration becomes 800.
        BrtEngineConfig.groupChkResendDuration = provider.val("eng_grp_resend_dur",800);;
        BrtEngineConfig.maxRTO = provider.val("eng_max_rto",6400);
        BrtEngineConfig.minRTO = provider.val("eng_min_rto",500);
        BrtEngineConfig.rtoMultiFactor = provider.val("eng_multi_factor", 1.0);
        BrtEngineConfig.authMaxRTT = provider.val("eng_auth_max_rtt",2000);
        // Accepted range is 500 up to but not including 9000; 9000 itself resets to 2000.
        if( BrtEngineConfig.authMaxRTT < 500 || BrtEngineConfig.authMaxRTT >= 9000 )
        	BrtEngineConfig.authMaxRTT = 2000;
        BrtEngineConfig.maxThrottleSendBwLevel = provider.val("eng_max_thrt_sbl",8);
        BrtEngineConfig.minThrottleSendBwLevel = provider.val("eng_min_thrt_sbl",2);
        BrtEngineConfig.initRtoMultiFactor = provider.val("eng_init_multi_factor", 0.8);
        BrtEngineConfig.brtCheckResendStrategy = provider.val("eng_chk_resend_strategy", "v1");
        BrtEngineConfig.brtResendStrategy = provider.val("eng_resend_strategy", "i");
        BrtEngineConfig.brtThrottleDuration = provider.val("eng_throttle_dur", 8);
        if( BrtEngineConfig.brtThrottleDuration <= 0)
        	BrtEngineConfig.brtThrottleDuration = 8;
        BrtEngineConfig.brtDropTest = provider.val("eng_drop_test", false );
        BrtEngineConfig.brtDropRatio = provider.val("eng_drop_ratio", 0);
        // Clamped to 0..100. A ratio of 0 also switches the drop test off.
        if( BrtEngineConfig.brtDropRatio < 0 )
        	BrtEngineConfig.brtDropRatio = 0;
        else if( BrtEngineConfig.brtDropRatio > 100 )
        	BrtEngineConfig.brtDropRatio = 100;
        if( BrtEngineConfig.brtDropRatio == 0 ){
        	BrtEngineConfig.brtDropTest =false;
        }
        BrtEngineConfig.brtResendStrategyGroupCnt = provider.val("eng_chk_resend_sgc", 1000);
        BrtEngineConfig.brtSelServerStrategy = provider.val("eng_sel_srv_strategy", "s");
        // "e3s" overrides eng_sel_srv_strategy when present; the earlier value is only its
        // fallback.
        BrtEngineConfig.brtSelServerStrategy = provider.val("e3s", BrtEngineConfig.brtSelServerStrategy );
        BrtEngineConfig.brtSoTimeout = provider.val("sot",500);
        BrtEngineConfig.isMetricOn = provider.val("eng_metric_stat",true);
        BrtEngineConfig.brtKeepOverdueSize = provider.val("eng_keep_overdue_size",20);
        BrtEngineConfig.brtHBInterval = provider.val("eng_hb_interval",500);
        BrtEngineConfig.brtVer = provider.val("brt_ver",BrtEngineConfig.DFT_BRT_VER ).shortValue();
        BrtEngineConfig.brtDRInterval = provider.val("eng_dr_interval",500);
        BrtEngineConfig.dataPushMode = provider.val("data_push_mode",1);
        // brt3
        if( BrtEngineConfig.brtVer == 3 ){
        	BrtEngineConfig.dataPushMode = 1;
        }
    }

    @Override
    public void shutdown() {

        if (connect != null) {
            connect.shutdown();
        }
        performance.stop();
    }

    @Override
    public boolean isRunning() {
        if (connect != null) {
            return connect.isConnected();
        }
        return false;
    }

    @Override
    public void onAppEvent(int event, Map<String, Object> info) {
    }

    private void runPlayerTask() throws IOException {

        // 1024 * 1024 = 1,048,576 bytes of pipe between the engine and the player.
        final PipelineOutputStream outputStream = new PipelineOutputStream( 1024 * 1024 );
        final InputStream playerInputStream = outputStream.getInputStream();

        Runnable onDataReceivedAction = new Runnable() {
            @Override
            public void run() {
                engineListener.onDataReceiveStart(playerInputStream);
            }
        };
        // Read once per thread, so a later refresh of data_push_mode does not change a running
        // loop. Mode 2 idles 100 ms between polls instead of 5 ms.
        boolean pushBySlice = BrtEngineConfig.dataPushMode == 2;
        long sleepTime = 5;
        if( pushBySlice ){
        	sleepTime = 100;
        }
        while (connect.isConnected()) {
            try {
                // Drains every ready group before sleeping.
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
                // A "Pipe closed" IOException is logged at info only. The loop still continues
                // while the connection stays up.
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
            outputStream.close();
        } catch (Exception e) {
            logger.error(e, "Error in close playerOutputStream, ignore it");
        }
        logger.info("[%s] Ended runPlayerTask()", mediaCode);
    }

    /**
     * Only the head group is considered, so a completed later group waits until the head completes
     * or is removed. A write error is logged, but the group is still counted complete and removed.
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
                sliceGroup.setRtt( ResendStat.getRtt() );
                // The listener gets the pipe's input end before the first bytes are written. This
                // happens once per successful auth, since onAuthPassed resets isFirstData.
                if (isFirstData && dataReceivedAction != null) {
                    isFirstData = false;
                    dataReceivedAction.run();
                    logger.info("brt-engine, dataReceivedAction run");
                }

            }
            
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
     * Mode 2 writes whatever slices the head group holds. It returns true only if some were
     * written, and on an error it returns true so the loop retries at once. The group is removed
     * once complete, even after an error.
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
                return writeSliceCount > 0;
            } catch (Exception e) {
                logger.error(e, "processAvailableSliceData2 [%s] Error in flushing data group",
                        mediaCode);
                return true;
            } finally {
                if (completed) {
                    sliceGroup.setRtt( ResendStat.getRtt() );
                    logger.info("brt-engine, block completed[%d]", sliceGroup.getExSeq() );
                    BrtStat.put( sliceGroup, connect.getResendStat(), BrtConnect.RemoveGrpEvent.COMPLETE );
                    this.channelData.removeGroup(sliceGroup);
                }
                // Updated even when no slice was written.
                lastWriteClientTime=System.currentTimeMillis();
            }
        }
    }

    /**
     * Triggered when the group count exceeds groupCacheCount. It drops the oldest groups, complete
     * or not, until the count is back at the limit. Example: limit 10 with 13 queued drops 3.
     */
    private void handleGroupCacheOverflow() {

        int curGroupCount = channelData.getGroupCount();
        // Every begin is closed by one of the two end calls below.
        performance.begin("GroupCache", Performance.Level.IMPORTANT);
        if (curGroupCount > BrtEngineConfig.groupCacheCount) {
            performance.end("GroupCache", Performance.Level.IMPORTANT,
                    "GroupCache.Overflow", curGroupCount);

            engineListener.onDataOverflow();

            while (true) {
                LiveSliceGroup sliceGroup = channelData.getFirstGroup();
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

    @Override
    public void onValueRefresh(ValueProvider provider) {
        // Rewrites shared config while threads run. Performance and the metric object are not
        // rebuilt.
        initCfg(provider);
    }

    private class ClientConnectListener implements BrtConnectListener {

        @Override
        public void onStart() {
            engineListener.onStart();
        }

        @Override
        public void onAuthPassed(Map data) {
            isFirstData = true;
            engineListener.onAuthPassed();
        }

        @Override
        public void onAuthFailed(int errCode, String msg) {
            engineListener.onAuthFailed(errCode, msg);

        }

        @Override
        public void onDataBegin(LiveSliceGroup data) {
            // Returns false for a group already queued; the duplicate is ignored.
            boolean added = channelData.addGroup(data);
            if (!added && logger.isDebug()) {
                logger.debug("[%s] duplicated slice group %s, ignore it",
                        mediaCode, data.getExSeq());
            }
        }

        @Override
        public void onDataCompleted(LiveSliceGroup data) {
            // The cache limit is checked only when a group completes, not when one begins.
            handleGroupCacheOverflow();
        }

        @Override
        public void onDataDropped(LiveSliceGroup data, String reason) {
            // Removed without a BrtStat record, unlike completed or overflow-dropped groups.
            channelData.removeGroup(data);
        }

        @Override
        public void onInfo(int code, String level, Map info) {
        }

        @Override
        public void onDisconnected(boolean isUserInit, int lastErrorCode,
                int lastErrorLevel) {
            engineListener.onStop(isUserInit, lastErrorCode,
                    lastErrorLevel);
        }

        @Override
        public void onDataReady(int chanid, int port) {
            engineListener.onDataReady(chanid, port);
        }
    };

}
