/*
 * Connects a native PRT transport (PrtConnect and its JNI callbacks) to a player-side
 * BaseEngineListener. initModule copies settings into static BrtEngineConfig fields, builds the
 * connection and records the native channel id. It then starts a worker thread that drains events
 * queued by JniBrtListener.onEvent, and optionally a thread that dumps stream bytes to .ts files.
 * Stream bytes arrive through JniBrtListener.onDataAvail and are written into outputStream, whose
 * input side is handed to the listener once per session through onDataReceiveStart. Native event
 * 4100 and app event 101 from onAppEvent share the flag fields to discard buffered and incoming
 * data around a player restart. initModule must run before shutdown or any callback, because it
 * creates the threads, metric objects and connection those paths use.
 */
package com.stream.brt.engine;

import android.util.Log;

import com.ott.trans.JniApiImpl;
import com.ott.trans.JniPrtListener;
import com.ott.trans.NetworkState;
import com.ott.trans.jni.N2JMetric;
import com.stream.brt.engine.base.BaseEngine;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.brt.engine.metric.BrtMetricStorageDefault;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.tool.io.PipelineOutputStream;
import com.stream.prt.BrtEvent;
import com.stream.prt.PrtConnect;
import com.stream.prt.PrtEngineCallback;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements RefreshListener so that every configuration refresh re-runs initCfg on the provider
 * that changed.
 */
public class PrtEngine extends BaseEngine implements ValueProvider.RefreshListener {

  private final static Logger logger = LoggerFactory.getLogger(PrtEngine.class.getSimpleName());

  private String mediaCode;
  private BrtEngineChannelData channelData;
  private BaseEngineListener engineListener;
  /**
   * Stays true until the first data reaches the player, and is set back to true when auth passes,
   * so each session calls onDataReceiveStart once. It is read and written from native data
   * callbacks and from the connect listener.
   */
  private boolean isFirstData = true;
  /**
   * Wall-clock milliseconds of the last group flushed by processAvailableSliceData, or 0 before
   * any flush. Its only use is the "ago" figure in the overflow log.
   */
  private long lastWriteClientTime = 0;

  private Performance performance;
  private BrtEngineMetric engineMetric;

  private PrtEngineCallback prtEngineCallback;
  private PrtConnect connect;
  /**
   * Pipe between the native data callbacks, which write into it, and the player, which reads
   * getInputStream(). It is cleared on buffer-clear events and closed by shutdown.
   */
  private PipelineOutputStream outputStream;

  /**
   * Unbounded queue filled by onEvent on the native callback thread and drained by workThread, so
   * listener code for events never runs on the native thread.
   */
  private ConcurrentLinkedQueue<BrtEvent> prtEventQueue = new ConcurrentLinkedQueue<BrtEvent>();
  /**
   * Bounded at 100 entries. The producer waits at most 1 second per block to add an entry and only
   * logs when the queue stays full.
   */
  private ArrayBlockingQueue<Map<String, Object>> prtDataQueue = new ArrayBlockingQueue<>(100);

  private Thread workThread;
  private Thread dumpThread;

  /**
   * Loop condition for both background threads. It is set true in initModule and cleared in
   * shutdown before the threads are interrupted.
   */
  private boolean isWorking;

  private String channelID;
  private String pridID;
  private String releaseID;
  private String jniFullName;
  private String bikCoreSoFullName;
  /**
   * Engine-side channel id taken from connect; each JNI data callback compares its channId with it
   * and rejects a mismatch with -1.
   */
  private int nativeChannelId;
  /**
   * Gates notifyWriteFailed; when false, write failures are only logged.
   */
  private boolean notifyPushFailedEvent = false;
  /**
   * 清理缓存区标志
   *
   * 收到缓冲开始事件后置为true，下一次写入数据时清空outputStream缓存并复位
   */

  private boolean pendingBufferClearFlag = false;
  /**
   * Set by event 4100 when sscType is 0. While it is set and no 101 has arrived, the timed
   * onDataAvail drops every block; the 101 path or a 7-second timeout clears it.
   */
  private boolean waitPendingBufferClearFlag = false;
  /**
   * Time in milliseconds at which the 4100 wait was armed, measured against the 7000 ms limit.
   */
  private long waitPendingBufferClearFlagStartTime = 0;

  /**
   * A null callback is only logged, but initModule then calls prtEngineCallback.getChannelId(),
   * which throws NullPointerException, so callers must pass a non-null callback. The pipe is built
   * here so it exists before any data callback can reach it.
   */
  public PrtEngine(PrtEngineCallback callback) {
    if (null != callback) {
      this.prtEngineCallback = callback;
    } else {
      logger.error("The PrtEnvBuild is null.");
    }
    outputStream = new PipelineOutputStream(1024 * 1024);
  }

  /**
   * Supplies a BrtMetricStorageDefault as the metric storage and otherwise behaves like the
   * seven-argument version.
   */
  public void initModule(String did, String brtUrl, String platform, String appVer,
      BaseEngineListener playerReader, ValueProvider configValueProvider) throws Exception {
    // 默认提供一个BrtMetricStorageDefault
    this.initModule(did, brtUrl, platform, appVer, playerReader, configValueProvider,
        new BrtMetricStorageDefault());
  }

  @Override
  public void initModule(String did, String url, String platform, String appVer,
      BaseEngineListener playerReader, ValueProvider configValueProvider,
      BrtMetricStorage brtMetricStorage) throws Exception {
    // Tags a fresh BrtStat sequence number with "initBrt".
    int seq = BrtStat.getSeq();
    BrtStat.put(seq, "initBrt");
    // initCfg must run before Performance and BrtEngineMetric are built, because both read flags
    // it sets (isPerformanceStat, isMetricOn). Those objects keep the values they get here, so a
    // later refresh that flips either flag does not rebuild them.
    configValueProvider.addRefreshListener(this);
    this.initCfg(configValueProvider);
    performance = new Performance(BrtEngineConfig.isPerformanceStat);
    engineMetric = new BrtEngineMetric(BrtEngineConfig.isMetricOn, brtMetricStorage);

    engineListener = playerReader;
    channelData = new BrtEngineChannelData();
    channelID = prtEngineCallback.getChannelId();
    releaseID = configValueProvider.val(BrtEngineConfig.BRT_KEY_CHN, "");
    pridID = configValueProvider.val(BrtEngineConfig.BRT_KEY_PRID, "");
    notifyPushFailedEvent = configValueProvider.val(BrtEngineConfig.PRT_KEY_NOTIFY_PUSH_FAIL_EVENT, false);
    logger.warn("channel_id is " + channelID);

    // jni lib SO 文件全路径
    jniFullName = configValueProvider.val(BrtEngineConfig.BRT_KEY_PRT_JNI, "");
    // The configured path is kept only if it names an existing regular file. A missing key, a
    // directory or a nonexistent path leaves jniFullName empty before it is passed to PrtConnect.
    if (jniFullName.length() > 0) {
      File f = new File(jniFullName);
      if (!f.exists() || !f.isFile()) {
        jniFullName = "";
      }
    } else {
      jniFullName = "";
    }
    logger.warn("jni full name is " + jniFullName);

    // bikCore SO 文件全路径
    bikCoreSoFullName = configValueProvider.val(BrtEngineConfig.BRT_KEY_BIK_CORD_SO_PATH, "");
    // Uses the same rule as the JNI path: only an existing regular file is kept.
    if (bikCoreSoFullName.length() > 0) {
      File f1 = new File(bikCoreSoFullName);
      if (!f1.exists() || !f1.isFile()) {
        bikCoreSoFullName = "";
      }
    } else {
      bikCoreSoFullName = "";
    }
    logger.warn("bik core so full name is " + bikCoreSoFullName);

    // Stored in a static before PrtConnect is created and initialized, so the value is shared by
    // every engine in the process.
    PrtEngineConfig.prtParams = configValueProvider.val(PrtEngineConfig.KEY_PRT_PARAMS, "");
    // JniBrtListener receives native data, metrics and events, while ClientConnectListener
    // receives connection state. nativeChannelId is read right after initModule so the data
    // callbacks can filter by it.
    connect = new PrtConnect(jniFullName, bikCoreSoFullName, prtEngineCallback, new JniBrtListener());
    connect.initModule(url, channelID, new ClientConnectListener(), configValueProvider);
    nativeChannelId = connect.getEngineChannelId();
    // Must be true before the threads start, otherwise both loops would exit at once.
    isWorking = true;
    workThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Polls without blocking and sleeps 500 ms when the queue is empty, so an event can wait
        // up to half a second. An interrupt from shutdown lands in the catch; the loop then sees
        // isWorking false and ends.
        while (isWorking) {
          try {
            BrtEvent brtEvent = prtEventQueue.poll();
            if (null != brtEvent){
              int eventId = brtEvent.getEvent();
              Log.i("[prt]", " rec event_ID = " + eventId);
              switch (eventId) {
                // Events 4097 and 4099 both shut down the connection and report a server-side
                // stop, with lastErrorCode -1 and the event id as the inner code.
                case 4097:
                case 4099: {
                  connect.shutdown();
                  engineListener.onStop(true, -1, eventId);
                  break;
                }
                case 4098: {
                  //重新鉴权
                  engineListener.onAuthFailed(BrtConstant.INFO_CODE_INVALID_TOKEN2, "invalid_token2");
                  break;
                }
                case 4100: {
                  // Event 4100 reaches the listener only when sscType is 0, which is the same
                  // condition under which onEvent armed waitPendingBufferClearFlag.
                  if (PrtEngineConfig.sscType == 0) {
                    // 通知客户端
                    engineListener.onInfo(true, -1, eventId);
                  }
                  break;
                }
                case 8196: {
                  //启播
                  int localListenPort = JniApiImpl.getInstance().setAndGetPort(34567);
                  // setAndGetPort is called with 34567, and whatever port it returns is passed to
                  // onDataReady along with the event's own channel id.
                  Log.i("[prt]", " start player, chid = " + brtEvent.getChannelId() + "; port = " + localListenPort);
                  engineListener.onDataReady(brtEvent.getChannelId(),localListenPort);
                  break;
                }
                default:{
                  // Any other event is forwarded as a map. key_event_index holds the native
                  // channel id carried by the event, app_channel_id holds this engine's channel,
                  // and param and desc are passed as given.
                  Map<String, Object> info = new HashMap<>();
                  info.put("key_event_index", brtEvent.getChannelId());
                  info.put("app_channel_id", channelID);
                  info.put("param", brtEvent.getParam());
                  info.put("desc", brtEvent.getDesc());
                  engineListener.onInfo(eventId, info);
                }
              }
            }else{
              Thread.sleep(500);
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    });
    workThread.start();
    if (BrtEngineConfig.dumpToFile) {
      // The dump thread is created only if dumpToFile is true at init time; enabling it later
      // through a refresh starts no thread.
      this.dumpThread = new Thread(new Runnable() {
        private OutputStream currOut;
        private String currFileName;

        @Override
        public void run() {
          while (isWorking) {
            try {
              // The 5-second poll timeout lets the loop recheck isWorking. The interrupt from
              // shutdown breaks the wait through the catch below.
              Map<String, Object> data = prtDataQueue.poll(5, TimeUnit.SECONDS);
              if (data == null) {
                continue;
              }

              byte[] bytes = (byte[]) data.get("data");
              String channelId = (String) data.get("channelId");
              int blockId = (int) data.get("blockId");
              int offset = (int) data.get("offset");
              int len = (int) data.get("len");
              // Writes one file per channel and block. For example, channel "c1" and block 7 give
              // "c1-7.ts" under dumpPath. A change of name closes the previous stream and opens a
              // new one with FileOutputStream(File), which truncates, so a block id that returns
              // after another block restarts its file from empty.
              String fileName = String.format("%s-%s.ts", channelId, blockId);
              if (!StringUtils.equals(currFileName, fileName)) {
                IOUtils.closeQuietly(currOut);
                currFileName = fileName;
                currOut = new FileOutputStream(new File(BrtEngineConfig.dumpPath, fileName));
                currOut.write(bytes, offset, len);
                currOut.flush();
              } else {
                currOut.write(bytes, offset, len);
                currOut.flush();
              }
              logger.info("dump to file ok: %s - %s - %s - %s", channelId, blockId, offset, len);
            } catch (Exception e) {
              logger.error(e, "dump to file error!");
            }
          }
          // Closes the last open file once the loop ends.
          IOUtils.closeQuietly(currOut);
        }
      }, "prt-dump-thread-" + channelID);
      dumpThread.start();
    }
  }

  /**
   * Copies every setting into static BrtEngineConfig fields shared by all engines in the process,
   * replacing out-of-range values with defaults. It runs from initModule and again on each
   * refresh.
   */
  public void initCfg(ValueProvider configValueProvider) {
    BrtEngineConfig.serverTimeout = configValueProvider.val(BrtEngineConfig.SERVER_TIMEOUT, BrtEngineConfig.DFT_SERVER_TIMEOUT);
    BrtEngineConfig.receiveGroupTimeout = configValueProvider.val(BrtEngineConfig.RECEIVE_GROUP_TIMEOUT, BrtEngineConfig.DFT_RECEIVE_GROUP_TIMEOUT);
    BrtEngineConfig.loginTimeout = configValueProvider.val(BrtEngineConfig.LOGIN_TIMEOUT, BrtEngineConfig.DFT_LOGIN_TIMEOUT);

    // A login timeout of 2000 ms or less is replaced by the default; for example, a configured
    // 1500 becomes DFT_LOGIN_TIMEOUT.
    if (BrtEngineConfig.loginTimeout <= 2000) {
      BrtEngineConfig.loginTimeout = BrtEngineConfig.DFT_LOGIN_TIMEOUT;
    }
    BrtEngineConfig.pingTimeout = configValueProvider.val(BrtEngineConfig.PING_TIMEOUT, BrtEngineConfig.DFT_PING_TIMEOUT);
    BrtEngineConfig.pingInterval = configValueProvider.val(BrtEngineConfig.PING_INTERVAL,
        BrtEngineConfig.DFT_PING_INTERVAL);
    BrtEngineConfig.groupResendDuration = configValueProvider.val(BrtEngineConfig.GROUP_RESEND_DURATION, BrtEngineConfig.DFT_GROUP_RESEND_DURATION);
    // A resend duration of 100 or less falls back to DFT_GROUP_RESEND_DURATION.
    if (BrtEngineConfig.groupResendDuration <= 100) {
      BrtEngineConfig.groupResendDuration = BrtEngineConfig.DFT_GROUP_RESEND_DURATION;
    }

    BrtEngineConfig.isPerformanceStat = configValueProvider.val(BrtEngineConfig.IS_PERFORMANCE_STAT, false);
    BrtEngineConfig.performanceStatDur = configValueProvider.val(BrtEngineConfig.PERFORMANCE_STAT_DURATION, 10 * 60 * 1000);
    // A period below 1000 ms sets the duration to 0 and turns performance statistics off, whatever
    // IS_PERFORMANCE_STAT said.
    if (BrtEngineConfig.performanceStatDur < 1000) {
      BrtEngineConfig.performanceStatDur = 0;
      BrtEngineConfig.isPerformanceStat = false;
    }

    // A missing key yields 30 * 1000, but any value under 5 * 1000 is replaced by
    // DFT_RECEIVE_UDP_TIMEOUT; for example, 3000 becomes the default.
    BrtEngineConfig.receiveUdpTimeout = configValueProvider.val(BrtEngineConfig.RECEIVE_UDP_TIMEOUT, 30 * 1000);
    if (BrtEngineConfig.receiveUdpTimeout < 5 * 1000) {
      BrtEngineConfig.receiveUdpTimeout = BrtEngineConfig.DFT_RECEIVE_UDP_TIMEOUT;
    }

    BrtEngineConfig.groupCacheCount = configValueProvider.val(BrtEngineConfig.GROUP_CACHE_COUNT, BrtEngineConfig.DFT_GROUP_CACHE_CNT);
    BrtEngineConfig.serverPort = configValueProvider.val(BrtEngineConfig.SERVER_PORT, BrtEngineConfig.DFT_SERVER_PORT);
    BrtEngineConfig.resendOneByOneRatio = configValueProvider.val(BrtEngineConfig.RESEND_ONE_BY_ONE_RATIO, BrtEngineConfig.DFT_RESEND_ONE_BY_ONE_RATIO);

    BrtEngineConfig.groupChkResendDuration = configValueProvider.val(BrtEngineConfig.GROUP_CHK_RESEND_DURATION, BrtEngineConfig.DFT_GROUP_CHK_RESEND_DURATION);
    BrtEngineConfig.maxRTO = configValueProvider.val(BrtEngineConfig.MAX_RTO, BrtEngineConfig.DFT_MAX_RTO);
    BrtEngineConfig.minRTO = configValueProvider.val(BrtEngineConfig.MIN_RTO, BrtEngineConfig.DFT_MIN_RTO);
    BrtEngineConfig.rtoMultiFactor = configValueProvider.val(BrtEngineConfig.RTO_MULTI_FACTOR, BrtEngineConfig.DFT_RTO_MULTI_FACTOR);
    BrtEngineConfig.authMaxRTT = configValueProvider.val(BrtEngineConfig.AUTH_MAX_RTT, BrtEngineConfig.DFT_AUTH_MAX_RTT);
    // The accepted range is 500 inclusive to 9000 exclusive, so 9000 itself falls back to the
    // default.
    if (BrtEngineConfig.authMaxRTT < 500 || BrtEngineConfig.authMaxRTT >= 9000) {
      BrtEngineConfig.authMaxRTT = BrtEngineConfig.DFT_AUTH_MAX_RTT;
    }

    BrtEngineConfig.maxThrottleSendBwLevel = configValueProvider.val(BrtEngineConfig.MAX_THROTTLE_SEND_BW_LEVEL, BrtEngineConfig.DFT_MAX_THROTTLE_SEND_BW_LEVEL);
    BrtEngineConfig.minThrottleSendBwLevel = configValueProvider.val(BrtEngineConfig.MIN_THROTTLE_SEND_BW_LEVEL, BrtEngineConfig.DFT_MIN_THROTTLE_SEND_BW_LEVEL);
    BrtEngineConfig.initRtoMultiFactor = configValueProvider.val(BrtEngineConfig.INIT_RTO_MULTI_FACTOR, BrtEngineConfig.DFT_INIT_RTO_MULTI_FACTOR);
    BrtEngineConfig.brtCheckResendStrategy = configValueProvider.val(BrtEngineConfig.BRT_CHECK_RESEND_STRATEGY, BrtEngineConfig.DFT_BRT_CHECK_RESEND_STRATEGY);
    BrtEngineConfig.brtResendStrategy = configValueProvider.val(BrtEngineConfig.BRT_RESEND_STRATEGY, BrtEngineConfig.DFT_BRT_RESEND_STRATEGY);
    BrtEngineConfig.brtThrottleDuration = configValueProvider.val(BrtEngineConfig.THROTTLE_DURATION, BrtEngineConfig.DFT_THROTTLE_DURATION);
    if (BrtEngineConfig.brtThrottleDuration <= 0) {
      BrtEngineConfig.brtThrottleDuration = BrtEngineConfig.DFT_THROTTLE_DURATION;
    }

    BrtEngineConfig.brtDropTest = configValueProvider.val(BrtEngineConfig.BRT_DROP_TEST, BrtEngineConfig.DFT_BRT_DROP_TEST);
    BrtEngineConfig.brtDropRatio = configValueProvider.val(BrtEngineConfig.BRT_DROP_RATIO, BrtEngineConfig.DFT_BRT_DROP_RATIO);
    // Clamps the ratio to 0..100, so -5 becomes 0 and 150 becomes 100. A ratio of 0, including one
    // clamped to 0, also disables the drop test.
    if (BrtEngineConfig.brtDropRatio < 0) {
      BrtEngineConfig.brtDropRatio = 0;
    } else if (BrtEngineConfig.brtDropRatio > 100) {
      BrtEngineConfig.brtDropRatio = 100;
    }
    if (BrtEngineConfig.brtDropRatio == 0) {
      BrtEngineConfig.brtDropTest = false;
    }

    BrtEngineConfig.brtResendStrategyGroupCnt = configValueProvider.val(BrtEngineConfig.BRT_CHECK_RESEND_STRATEGY_GROUP_CNT, BrtEngineConfig.DFT_BRT_CHECK_RESEND_STRATEGY_GROUP_CNT);

    BrtEngineConfig.brtSelServerStrategy = configValueProvider.val(BrtEngineConfig.BRT_SELECT_SERVER_STRATEGY, BrtEngineConfig.DFT_BRT_SELECT_SERVER_STRATEGY);
    // The short key wins. The long key is read first, and its result is the default for the
    // short-key lookup.
    BrtEngineConfig.brtSelServerStrategy = configValueProvider.val(BrtEngineConfig.BRT_SELECT_SERVER_STRATEGY_SHORT, BrtEngineConfig.brtSelServerStrategy);
    BrtEngineConfig.brtSoTimeout = configValueProvider.val(BrtEngineConfig.BRT_SO_TIMEOUT, BrtEngineConfig.DFT_BRT_SO_TIMEOUT);
    BrtEngineConfig.isMetricOn = configValueProvider.val(BrtEngineConfig.BRT_METRIC_STAT, true);
    BrtEngineConfig.brtKeepOverdueSize = configValueProvider.val(BrtEngineConfig.BRT_KEEP_OVERDUE_SIZE, BrtEngineConfig.DFT_KEEP_OVER_DUE_SIZE);
    BrtEngineConfig.brtHBInterval = configValueProvider.val(BrtEngineConfig.BRT_HB_INTERVAL, BrtEngineConfig.DFT_BRT_HB_INTERVAL);
    // The configured value is narrowed to a short with shortValue().
    BrtEngineConfig.brtVer = configValueProvider.val(BrtEngineConfig.BRT_VER, BrtEngineConfig.DFT_BRT_VER).shortValue();
    BrtEngineConfig.dumpToFile = configValueProvider.val(BrtEngineConfig.PRT_DUMP_TO_FILE, false);
    BrtEngineConfig.dumpPath = configValueProvider.val(BrtEngineConfig.PRT_DUMP_PATH, "");
    // An empty dump path disables dumping even when the flag is true.
    if (StringUtils.isEmpty(BrtEngineConfig.dumpPath)) {
      BrtEngineConfig.dumpToFile = false;
    }
  }

  @Override
  public void shutdown() {
    if (connect != null) {
      connect.shutdown();
    }
    try {
      outputStream.close();
    } catch (Exception e) {
      logger.error(e, "Error in close playerOutputStream, ignore it");
    }
    performance.stop();
    isWorking = false;
    workThread.interrupt();
    if (dumpThread != null) {
      dumpThread.interrupt();
    }
    try {
      workThread.join();
      if (dumpThread != null) {
        dumpThread.join();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean isRunning() {
    // Reports false before initModule; afterwards it reflects the connection's own connected
    // state.
    if (connect != null) {
      return connect.isConnected();
    }
    return false;
  }

  @Override
  public int setNetworkState(NetworkState state) {
    // This delegate and the three below return -1, or only log, when no connection exists yet.
    if (connect != null) {
      return connect.setNetworkState(state);
    } else {
      logger.warn("connect is null");
      return -1;
    }
  }

  @Override
  public int setTransMask(int mask) {
    if (connect != null) {
      return connect.setTransMask(mask);
    } else {
      logger.warn("connect is null");
      return -1;
    }
  }

  @Override
  public void setLog(boolean enable, int period) {
    if (connect != null) {
      connect.setLog(enable, period);
    } else {
      logger.warn("connect is null");
    }
  }

  @Override
  public int flushLog() {
    if (connect != null) {
      return connect.flushLog();
    } else {
      logger.warn("connect is null");
      return -1;
    }
  }

  @Override
  public void onAppEvent(int event, Map<String, Object> param) {
    // An event carrying channel_id is ignored unless that value, turned into a string, equals
    // channelID. Events without the key apply to this engine.
    final PrtConnect cnn = connect;
    // 把事件限制在当前频道
    if (param != null && param.containsKey("channel_id")) {
      if (!StringUtils.equals(String.valueOf(param.get("channel_id")), channelID)) {
        return;
      }
    }

    switch (event) {
      case 101:
        // Event 101 clears the pipe at once and sets the flag. The next data callback then clears
        // the pipe again and drops that block with -2, and in the timed variant this also ends the
        // 4100 wait.
        logger.info("set pendingBufferClearFlag true");
        pendingBufferClearFlag = true;
        outputStream.clearBuffer();//清空缓存
        break;
      case 102:
        String token = (String) param.get("token");
        String eventChannelId = (String) param.get("channel_id");
        // The token is applied under key "tkn" only for a matching channel and a non-empty token.
        if (StringUtils.equals(eventChannelId, channelID) && StringUtils.isNotEmpty(token)) {
          cnn.updateChannel("tkn", token);
        }
        break;
      case 701:
      case 702:
        if (cnn != null) {
          // param must carry "times" as an Integer and "duration" as a Long, or the unboxing casts
          // throw. Narrowing can go negative; for example, 3_000_000_000L casts to -1294967296,
          // which is then replaced by Integer.MAX_VALUE.
          int times = (int) param.get("times");
          long duration = (long) param.get("duration");
          int durationInt = (int) duration;
          if (durationInt < 0) {
            durationInt = Integer.MAX_VALUE;
          }
          cnn.notifyBuffering(times, durationInt);
        }
        break;
      case 999:
        // Event 999 arms a test hook that the timed onDataAvail consumes by injecting a 4100
        // event.
        this.pendingTestRestartPlayer = true;
        break;
      default:
        break;
    }
  }

  /**
   * Set by app event 999 and cleared by the timed onDataAvail once it has injected the 4100 event.
   */
  private boolean pendingTestRestartPlayer = false;

  /**
   * 播放数据
   */
  private void runPlayerTask() throws IOException {
    // Uses its own pipe, whose input side goes to the listener on first data. While connected, the
    // inner loop flushes every completed head group, then pauses 5 ms. An IOException with message
    // "Pipe closed" is logged as a normal stop; other errors are logged and the loop continues.
    PipelineOutputStream playerOutputStream = new PipelineOutputStream(1024 * 1024);
    InputStream playerInputStream = playerOutputStream.getInputStream();
    Runnable onDataReceivedAction = new Runnable() {
      @Override
      public void run() {
        engineListener.onDataReceiveStart(playerInputStream);
      }
    };

    while (connect.isConnected()) {
      try {
        while (connect.isConnected()) {
          boolean hasData = this.processAvailableSliceData(playerOutputStream, onDataReceivedAction);
          if (!hasData) {
            break;
          }
        }
        Thread.sleep(5L);
      } catch (Exception e) {
        if (e instanceof IOException && e.getMessage().equalsIgnoreCase("Pipe closed")) {
          logger.info("[%s] Stopped runPlayerTask() by engine closed", mediaCode);
        } else {
          logger.error(e, "[%s] Error in runPlayerTask for channel", mediaCode);
        }
      }
    }
    try {
      playerOutputStream.close();
    } catch (Exception e) {
      logger.error(e, "Error in close playerOutputStream, ignore it");
    }
    logger.info("[%s] Ended runPlayerTask()", mediaCode);
  }

  private boolean processAvailableSliceData(OutputStream playerOutputStream,
      Runnable onDataReceivedAction) throws IOException, InterruptedException {
    // Groups leave strictly from the head. A missing or incomplete first group returns false even
    // when later groups are complete, which keeps output in group order.
    LiveSliceGroup topGroup = channelData.getFirstGroup();
    if (topGroup == null) {
      return false;
    }
    if (logger.isDebug()) {
      logger
          .debug("[%s] Player: check top group. group[%s], count %s, completed[%s]", mediaCode,
              topGroup.getExSeq(), topGroup.getCount(), topGroup.isCompleted());
    }

    if (!topGroup.isCompleted()) {
      return false;
    }
    // Stamps the current resend RTT onto the group before it is written.
    topGroup.setRtt(ResendStat.getRtt());
    // Fires onDataReceiveStart once per isFirstData cycle, before the first group is written.
    if (isFirstData && onDataReceivedAction != null) {
      isFirstData = false;
      onDataReceivedAction.run();
    }
    try {
      topGroup.readSliceTreeMap(mediaCode, playerOutputStream);
    } catch (Exception e) {
      // A write failure is only logged. The group is still removed below, so a failing group is
      // dropped rather than retried.
      logger.error(
          "processAvailableSliceData [%s] Error in flushing data group"
          , mediaCode);
    }
    channelData.removeGroup(topGroup);
    lastWriteClientTime = System.currentTimeMillis();
    return true;
  }

  /**
   * check GroupCache over flow
   */
  private void handleGroupCacheOverflow() {
    // Runs after each completed group. When the cached count exceeds groupCacheCount, the listener
    // is told once and the oldest groups are removed until the count is back at the limit; for
    // example, limit 10 and count 13 removes three. Each performance.begin is matched by one end
    // on either branch.
    int curGroupCount = channelData.getGroupCount();
    performance.begin("GroupCache", Performance.Level.IMPORTANT);
    if (curGroupCount > BrtEngineConfig.groupCacheCount) {
      performance.end("GroupCache", Performance.Level.IMPORTANT, "GroupCache.Overflow", curGroupCount);
      engineListener.onDataOverflow();
      while (true) {
        LiveSliceGroup group = channelData.getFirstGroup();
        if (group == null) {
          break;
        }
        channelData.removeGroup(group);
        curGroupCount = channelData.getGroupCount();
        if (logger.isInfo()) {
          logger.info(
              "[%s] Current group count[%s] is morn than limit %s, "
                  + "drop older group seq[%s], lastWriteClient:%dms ago"
              , mediaCode, curGroupCount, BrtEngineConfig.groupCacheCount
              , group.getExSeq(), System.currentTimeMillis() - lastWriteClientTime);
        }
        if (curGroupCount <= BrtEngineConfig.groupCacheCount) {
          break;
        }
      }
    } else {
      performance.end("GroupCache", "GroupCache.normal", curGroupCount);
    }
  }

  @Override
  public void onValueRefresh(ValueProvider configValueProvider) {
    initCfg(configValueProvider);
  }

  private class ClientConnectListener implements BrtConnectListener {

    @Override
    public void onStart() {
      engineListener.onStart();
    }

    @Override
    public void onAuthPassed(Map info) {
      // Reset so the first data after a new auth hands the pipe input to the listener again.
      isFirstData = true;
      engineListener.onAuthPassed();
    }

    @Override
    public void onAuthFailed(int code, String msg) {
      engineListener.onAuthFailed(code, msg);
    }

    @Override
    public void onDataBegin(LiveSliceGroup group) {
      // addGroup returns false for a duplicate, which is ignored and logged only at debug level.
      boolean add = channelData.addGroup(group);
      if (!add && logger.isDebug()) {
        logger.debug("[%s] duplicated slice group %s, ignore it"
            , mediaCode, group.getExSeq());
      }
    }

    @Override
    public void onDataCompleted(LiveSliceGroup group) {
      // Only the cache-size check runs here; completed groups are flushed elsewhere.
      handleGroupCacheOverflow();
    }

    @Override
    public void onDataDropped(LiveSliceGroup group, String msg) {
      // Removing a dropped group lets the next group reach the head, where
      // processAvailableSliceData would otherwise stop.
      channelData.removeGroup(group);
    }

    @Override
    public void onInfo(int code, String msg, Map info) {

    }

    @Override
    public void onDisconnected(boolean fromServer, int lastErrorCode, int innerErrorCode) {
      engineListener.onStop(fromServer, lastErrorCode, innerErrorCode);
    }

    @Override
    public void onDataReady(int channId, int port) {
      engineListener.onDataReady(channId,port);
    }
  }

  private class JniBrtListener implements JniPrtListener {

    /**
     * The untimed variant writes the whole array. It returns 0 on success, -2 when a pending clear
     * consumed this block, and -1 for a foreign channel or an IOException (reported as 802).
     */
    public int onDataAvail(int channId, int blockId, byte[] data) {
      if (channId != nativeChannelId) {
        logger.error("onDataAvail invalid channel id: [%d] vs [%d]", nativeChannelId, channId);
        return -1;
      }

      // The first accepted callback hands the pipe's input side to the listener before anything is
      // written.
      if (isFirstData) {
        isFirstData = false;
        engineListener.onDataReceiveStart(outputStream.getInputStream());
      }

      try {
        // A pending clear from event 101 discards this block as well as the buffered data.
        if (pendingBufferClearFlag) {
          pendingBufferClearFlag = false;
          outputStream.clearBuffer();
          return -2;
        }
        outputStream.write(data);
        return 0;
      } catch (IOException e) {
        e.printStackTrace();
        logger.error(e.getMessage());
        notifyWriteFailed(802, e.getMessage());
        return -1;
      }
    }

    public int onDataAvail(int channId, int blockId, byte[] data, int offset, int len) {
      if (channId != nativeChannelId) {
        logger.error("onDataAvail invalid channel id: [%d] vs [%d]", nativeChannelId, channId);
        return -1;
      }

      if (isFirstData) {
        isFirstData = false;
        engineListener.onDataReceiveStart(outputStream.getInputStream());
      }

      try {
        if (pendingBufferClearFlag) {
          pendingBufferClearFlag = false;
          outputStream.clearBuffer();
          return -2;
        }
        // The non-blocking count is returned unchanged; a negative count is also reported as 801.
        int count = outputStream.writeNonBlock(data, offset, len);
        if (count < 0) {
          notifyWriteFailed(801, "");
        }
        return count;
      } catch (IOException e) {
        e.printStackTrace();
        logger.error(e.getMessage());
        notifyWriteFailed(802, e.getMessage());
        return -1;
      }
    }

    /**
     * The steps run in a fixed order: test hook, 4100 wait gate, pending clear, then the timed
     * write.
     */
    public int onDataAvail(int channId, int blockId, byte[] data, int offset, int len, long timeout) {
      if (channId != nativeChannelId) {
        logger.error("onDataAvail invalid channel id: [%d] vs [%d]", nativeChannelId, channId);
        return -1;
      }

      if (isFirstData) {
        isFirstData = false;
        engineListener.onDataReceiveStart(outputStream.getInputStream());
      }

      try {
        // ---------------- 重启播放器逻辑 begin ----------------

        //收到重启播器事件
        if (pendingTestRestartPlayer) {
          // Injects 4100 as if it came from native code, which arms the wait and queues the event
          // for the worker thread.
          onEvent(channId, 4100, "", "");
          pendingTestRestartPlayer = false;
        }

        //等待缓存清理期间跳过prt流
        if (waitPendingBufferClearFlag && !pendingBufferClearFlag) {
          //等待超过7秒，重置waitPendingBufferClearFlag
          if (System.currentTimeMillis() - waitPendingBufferClearFlagStartTime >= 7 * 1000) {
            // Blocks are dropped with -2 while waiting for event 101. Once 7000 ms have passed,
            // the wait is cancelled, but this call still returns -2. For example, armed at t=0, a
            // call at t=7200 logs the timeout and drops its block, and the next call writes.
            logger.info("waitPendingBufferClearFlag timeout");
            waitPendingBufferClearFlag = false;
          }
          return -2;
        }
        //缓存清理标志
        if (pendingBufferClearFlag) {
          // Event 101 has arrived, so both flags are cleared, the next pipe read is skipped, the
          // pipe is emptied and this block is dropped.
          logger.info("pendingBufferClearFlag is true");
          waitPendingBufferClearFlag = false;
          pendingBufferClearFlag = false;
          //跳过下一次读取
          outputStream.skipNextRead();
          //清空缓存
          outputStream.clearBuffer();
          return -2;
        }
        // ---------------- 重启播放器逻辑 end ----------------
        int count = outputStream.write(data, offset, len, (int) timeout);
        // timeout is narrowed to int. A count of 0 or less is logged and reported as 801 but still
        // returned to the native side.
        if (count <= 0) {
          logger.error("prt engine push data fail");
          notifyWriteFailed(801, "");
        }

        // The entry records count rather than len, so the dump holds only the bytes the pipe
        // accepted. A full queue is logged, and data flow continues.
        if (BrtEngineConfig.dumpToFile) {
          Map<String, Object> map = new HashMap<>();
          map.put("data", data);
          map.put("channelId", channelID);
          map.put("blockId", blockId);
          map.put("offset", offset);
          map.put("len", count);
          try {
            boolean add = prtDataQueue.offer(map, 1, TimeUnit.SECONDS);
            if (add) {
              logger.info("push dump prt data ok: %s - %s - %s - %s [%s]"
                , channelID, blockId, offset, count, len);
            } else {
              logger.error("push dump prt data failed: %s - %s - %s - %s [%s]"
                , channelID, blockId, offset, count, len);
            }
          } catch (Throwable e) {
            logger.error(e, "push dump prt data error: %s - %s - %s - %s [%s]"
              , channelID, blockId, offset, count, len);
          }
        }
        return count;
      } catch (IOException e) {
        e.printStackTrace();
        logger.error(e.getMessage());
        notifyWriteFailed(802, e.getMessage());
        return -1;
      }
    }

    public int onDataAvail(int channId, int blockId, int pkt_num, byte[] header, long timestamp,
        int frag_size) {
      // The header-only variant ignores its arguments and reports 0.
      return 0;
    }


    public int onCheckRecvDataBuffer(int channId, int blockId, int offset, long timeout) {
      // Returns 0 without inspecting any buffer.
      return 0;
    }

    public int onMetric(int channId, N2JMetric metric) {
      if (null != metric) {
        // Structured metrics are only written to the debug log.
        logger.debug("id:%d metric:%s", channId, metric.toString());
      } else {
        logger.debug("id:%d metric is null", channId);
      }
      return 0;
    }

    public int onMetric(int channId, Map<String, String> metric) {
      // Adds channel_id, prid and release_id to the caller's map, overwriting any same-named keys,
      // before engineMetric stores it.
      metric.put("channel_id", channelID);
      metric.put("prid", pridID);
      metric.put("release_id", releaseID);
      engineMetric.saveBrtMetric(metric);
      return 0;
    }

    public int onState(int channId, Map<String, String> state) {
      // State is forwarded only when a callback was given.
      if (null != prtEngineCallback) {
        prtEngineCallback.onStateInfo(state);
      }
      return 0;
    }

    public void onVersion(String version) {
      logger.debug("version: %s", version);
    }

    public void onNatReq(int channId, String ip, int port) {
      try {
        // Only the IP is forwarded, under code 803 as "ip_info"; the port appears only in the
        // debug log.
        logger.debug("channId: %d externHost:%s port:%d", channId, ip, port);
        HashMap<String, Object> info = new HashMap<>();
        info.put("ip_info", ip);
        engineListener.onInfo(803, info);
      } catch (Exception e) {
        logger.error(e, "error onNatReq");
      }
    }

    public void onEvent(int channId, int event, String param, String desc) {
      logger.debug("onEvent event:%d params:%s desc:%s", event, param, desc);
      // Event 4100 arms the data-drop wait only when sscType is 0, stamping the start time. Every
      // event, 4100 included, is then queued for workThread, so the native thread returns without
      // running listener code.
      if (event == 4100) {
        //等待缓存清理
        if (PrtEngineConfig.sscType == 0) {
          waitPendingBufferClearFlag = true;
          waitPendingBufferClearFlagStartTime = System.currentTimeMillis();
        }
      }
      prtEventQueue.add(new BrtEvent(channId, event, param, desc));
    }

    public int getPlayerCacheTime(int channId) {
      // Returns -1 for a foreign channel; otherwise it returns the cache time from the engine
      // callback.
      if (channId != nativeChannelId) {
        logger.error("getPlayerCacheTime invalid channel id: [%d] vs [%d]", nativeChannelId,
            channId);
        return -1;
      }
      return prtEngineCallback.getPlayerCacheTime();
    }

    private void notifyWriteFailed(int errCode, String reason) {
      try {
        // Sends only when PRT_KEY_NOTIFY_PUSH_FAIL_EVENT is on. The info map carries the reason,
        // the app channel and the native channel id under the given code, 801 or 802. Throwables
        // are swallowed so a failing listener cannot disrupt the data callback.
        if (notifyPushFailedEvent && engineListener != null) {
          Map<String, Object> info = new HashMap<>();
          info.put("reason", reason);
          info.put("app_channel_id", channelID);
          info.put("channel_id_engine", nativeChannelId);
          engineListener.onInfo(errCode, info);
        }
      } catch (Throwable e) {
        //ignore
      }
    }

  }

}
