/*
 * Measures how long named tasks take and reports aggregated timings. Callers pair begin and end
 * with the same task name and id. begin stores a start time in runningTasks, and end removes it
 * and folds the elapsed milliseconds into a TaskStat keyed by the task or by a non-blank result.
 * When enabled, a timer calls doTaskStat, which turns every TaskStat into a string map, resets the
 * per-interval baselines, and hands the maps to the static Listener and to printTaskStat.
 * printTaskStat writes them to the log and the static BrtStatusListener. stop makes one last
 * report and cancels the timer.
 */
package com.stream.brt.engine;

import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Performance {
    /**
     * IMPORTANT lets begin and end record a task even when periodic stats are off and no status
     * listener is set.
     */
    enum Level {
        NORMAL,
        IMPORTANT
    }

    private static Logger logger= LoggerFactory.getLogger(Performance.class.getSimpleName());
    /**
     * Maps a task name to a map from id to start time in ms; restarting an id before its end
     * overwrites the earlier start, and end removes the entry.
     */
    private final Map<String,Map<Long,Long>> runningTasks= Collections.synchronizedMap(new HashMap<String,Map<Long,Long>>());
    /**
     * Keyed by task name, or by the result passed to end, so one task can spread over several
     * report rows.
     */
    private final Map<String, TaskStat> taskStatMap= Collections.synchronizedMap(new HashMap<String,TaskStat>());
    private Timer timer;
    private long startTime = 0;
    private String startTimeReadable;
    /**
     * Time of the latest accepted end; it starts at startTime, so the report header shows zero
     * running time until a task ends.
     */
    private long lastRunAt = 0;
    /**
     * Static, so these listeners are shared by every Performance instance.
     */
    private static Listener listener;
    private static BrtStatusListener statusListener;
    private String server;
    private String mediaCode;
    private boolean isPerformanceStat =false;

    Performance(boolean isPerformanceStat) {
        startTime = System.currentTimeMillis();
        lastRunAt = startTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        startTimeReadable = dateFormat.format(new Date(startTime));
        runningTasks.clear();
        taskStatMap.clear();
        this.isPerformanceStat =isPerformanceStat;
        if(isPerformanceStat) {
            timer = new Timer();
            // The first report comes after 10 seconds, then every
            // BrtEngineConfig.performanceStatDur milliseconds, on the timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doTaskStat();
                }
            }, 10*1000L, BrtEngineConfig.performanceStatDur);
        }
        else {
            if(timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    void setServer(String server) {
        this.server = server;
    }

    public void setMediaCode(String mediaCode) {
        this.mediaCode = mediaCode;
    }

    void stop() {
        // Reports before isPerformanceStat is cleared so the last interval is not lost; afterwards
        // non-IMPORTANT begins and ends are dropped unless a status listener is set.
        doTaskStat();
        isPerformanceStat =false;
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer =null;
        }
    }

    public static void setListener(Listener listener) {
        Performance.listener = listener;
    }

    public static void setStatusListener(BrtStatusListener listener) {
        Performance.statusListener = listener;
    }

    public void begin(String task) {
        begin(task, 0, Level.NORMAL);
    }

    public void begin(String task, Level level) {
        begin(task, 0, level);
    }

    public void begin(String task, long id) {
        begin(task,id, Level.NORMAL);
    }

    public void begin(String task, long id, Level level) {
        // Recording happens only if stats are on, the level is IMPORTANT, or a status listener is
        // set; end applies the same test at its own call.
        if(!isPerformanceStat && level!= Level.IMPORTANT && statusListener==null)
            return;

        Map<Long,Long> tasks = runningTasks.get(task);
        if(tasks == null) {
            // Rechecks under the outer map's lock so two threads starting the same new task share
            // one id map.
            synchronized (runningTasks) {
                tasks = runningTasks.get(task);
                if(tasks == null) {
                    tasks = Collections.synchronizedMap(new HashMap<Long,Long>());
                    runningTasks.put(task, tasks);
                }
                // The thread that finds the map made by the other one also keeps its start time.
                tasks.put(id, System.currentTimeMillis());
            }
        }
        else {
            tasks.put(id, System.currentTimeMillis());
        }
    }

    public void end(String task) {
        end(task, 0);
    }

    public void end(String task, Level level) { end(task, 0, level);}

    public void end(String task,long id) {
        end(task,id, Level.NORMAL,null,0);
    }

    public void end(String task,long id, Level level) {
        end(task,id, level, null, 0);
    }

    public void end(String task,String result) {
        end(task,0, result);
    }

    public void end(String task, Level level, String result) {
        end(task, 0, level, result);
    }

    public void end(String task,long id, String result) {
        end(task,id, Level.NORMAL, result, 0);
    }

    public void end(String task,long id, Level level, String result) {
        end(task,id, level, result, 0);
    }

    public void end(String task,String result, long bytes) {
        end(task,0, Level.NORMAL, result, bytes);
    }

    public void end(String task, Level level, String result, long bytes) {
        end(task, 0, level, result, bytes);
    }

    public void end(String task,long id, long bytes) {
        end(task,id, Level.NORMAL, null, bytes);
    }
    public void end(String task,long id, Level level, long bytes) {
        end(task,id, level, null, bytes);
    }

    /**
     * Synchronized so concurrent ends and the report do not lose or replace each other's stats.
     */
    public synchronized void end(String task, long id, Level level, String result, long bytes) {
        if(!isPerformanceStat && level!= Level.IMPORTANT && statusListener==null)
            return;

        long current = System.currentTimeMillis();
        Map<Long,Long> map = runningTasks.get(task);
        if(map == null)
            return;

        // Removing the start means a second end for the same id finds nothing and is ignored.
        Long begin = map.remove(id);
        if(begin == null)
            return;

        // Negative when the wall clock moved back between begin and end; such runs go to the
        // negative counters, not to the run times.
        long time= current-begin;
        String key= task;
        // A non-blank result becomes the key, e.g. end("fetch", "timeout") adds to the row
        // "timeout", not to "fetch".
        if(result!=null && !result.trim().equals(""))
            key=result;

        TaskStat stat = taskStatMap.get(key);
        if(stat == null) {
            //create
            stat = new TaskStat();
            if(time>=0) {
                stat.maxRunTime=time;
                stat.minRunTime=time;
                stat.totalRunTime=time;

                stat.negativeCnt=0;
                stat.totalNegativeTime=0;
                stat.minNegativeTime=0;
            }
            else {
                stat.maxRunTime=0;
                stat.minRunTime=0;
                stat.totalRunTime=0;

                stat.negativeCnt=1;
                stat.totalNegativeTime=time;
                stat.minNegativeTime=time;
            }
            stat.task = key;
            stat.totalRunCnt = 1;
            taskStatMap.put(key,stat);
        }
        else {
            //update
            // Runs that end in the same millisecond all count.
            if(current >= stat.lastTaskRunAt) {
                // Both branches raise totalRunCnt, so negative runs still count in avgRunTime's
                // divisor.
                if(time>=0) {
                    if(stat.minRunTime > time)
                        stat.minRunTime = time;
                    if(stat.maxRunTime < time)
                        stat.maxRunTime = time;
                    stat.totalRunTime += time;
                }
                else {
                    stat.negativeCnt++;
                    if(stat.minNegativeTime > time)
                        stat.minNegativeTime = time;
                    stat.totalNegativeTime += time;
                }
                stat.totalRunCnt ++;
            }
        }
        // Bytes and the last end time are stored even when the update above was skipped because
        // the clock went back.
        stat.totalBytes += bytes;
        stat.lastTaskRunAt = current;

        lastRunAt = current;
    }

    static private class TaskStat implements Comparable<TaskStat> {
        String task;
        long totalRunCnt;
        long totalRunTime;
        long totalNegativeTime;
        long negativeCnt;
        long minNegativeTime;
        long maxRunTime;
        long minRunTime;
        long lastTaskRunAt;
        long totalBytes;
        long lastPrintTotalBytes;

        long lastTotalRunTime;
        long lastPrintTotalRunCnt;


        @Override
        public int compareTo(TaskStat o) {
            // Compares the other task to this one, giving reverse alphabetical order: "b" sorts
            // before "a".
            return o.task.compareTo(task);
        }
    }

    /**
     * Synchronized on the same lock as the five-argument end, so the snapshot and the baseline
     * resets cannot interleave with an update.
     */
    private synchronized void doTaskStat() {
        if(taskStatMap.isEmpty())
            return;
        // Skips the work when nothing would consume the result.
        if(!logger.isInfo() && listener==null && statusListener==null)
            return;
        List<TaskStat> stats = new ArrayList<>(taskStatMap.values());
        Collections.sort(stats);

        LinkedHashMap<String, Map<String,String>> linkedHashMap = new LinkedHashMap<>();
        Map<String, String> map = new HashMap<>();
        map.put("beginAt", Long.toString(startTime));
        map.put("lastTaskRunAt", Long.toString(lastRunAt));
        map.put("server", server);
        map.put("mediaCode", mediaCode);
        // Runtime always comes first in the ordered map; printTaskStat skips it when writing rows.
        linkedHashMap.put("Runtime",map);

        for(TaskStat stat:stats) {
            map= new HashMap<>();
            map.put("totalRunCnt", Long.toString(stat.totalRunCnt));
            map.put("totalRunTime", Long.toString(stat.totalRunTime));
            map.put("totalNegativeTime", Long.toString(stat.totalNegativeTime));
            map.put("negativeCnt", Long.toString(stat.negativeCnt));
            map.put("minNegativeTime",Long.toString(stat.minNegativeTime));
            map.put("maxRunTime", Long.toString(stat.maxRunTime));
            map.put("minRunTime", Long.toString(stat.minRunTime));
            map.put("lastTaskRunAt", Long.toString(stat.lastTaskRunAt));
            map.put("totalBytes", Long.toString(stat.totalBytes));
            map.put("lastPrintTotalBytes", Long.toString(stat.lastPrintTotalBytes));
            map.put("lastTotalRunTime",Long.toString(stat.lastTotalRunTime));
            map.put("lastPrintTotalRunCnt", Long.toString(stat.lastPrintTotalRunCnt));

            // Interval values subtract the baselines saved at the previous report; e.g. totals of
            // 900 ms and 30 runs after 600 ms and 20 runs give runTime 300 and currentRunCntSpeed
            // 10*1000.0/300 = 33.33.
            long runTime=stat.totalRunTime - stat.lastTotalRunTime;
            // totalRunCnt is at least 1 for any stored stat, so this division cannot hit zero.
            long avgRunTime = stat.totalRunTime/stat.totalRunCnt;
            double avgRunCntSpeed = stat.totalRunTime>0?stat.totalRunCnt*1000.0/stat.totalRunTime:-1;
            long runCnt = stat.totalRunCnt-stat.lastPrintTotalRunCnt;
            double currentRunCntSpeed = runTime>0?runCnt*1000.0/runTime:-1;
            // Bytes per millisecond, which the report labels KB/S; e.g. 5000 bytes over 1000 ms
            // gives 5. A value of -1 marks zero elapsed time.
            long avgByteSpeed = stat.totalRunTime>0?stat.totalBytes/stat.totalRunTime:-1;
            long bytes = stat.totalBytes-stat.lastPrintTotalBytes;
            long currentByteSpeed = runTime>0?bytes/runTime:-1;

            // Baselines change only after their old values were put in the map above, so the
            // lastPrint fields in this report show the previous report's totals.
            stat.lastTotalRunTime = stat.totalRunTime;
            stat.lastPrintTotalRunCnt = stat.totalRunCnt;
            stat.lastPrintTotalBytes = stat.totalBytes;

            map.put("runTime", Long.toString(runTime));
            map.put("runCnt", Long.toString(runCnt));
            map.put("bytes", Long.toString(bytes));
            map.put("avgRunTime", Long.toString(avgRunTime));
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale.
            map.put("avgRunCntSpeed",String.format(Locale.ENGLISH,"%.2f",avgRunCntSpeed));
            map.put("currentRunCntSpeed", String.format(Locale.ENGLISH,"%.2f",currentRunCntSpeed));
            map.put("avgByteSpeed", Long.toString(avgByteSpeed));
            map.put("currentByteSpeed", Long.toString(currentByteSpeed));

            linkedHashMap.put(stat.task,map);
        }

        if(listener!=null)
            listener.onStat(linkedHashMap);
        if(logger.isInfo() || statusListener!=null)
            printTaskStat(linkedHashMap);
    }

    public  void printTaskStat(LinkedHashMap<String,Map<String,String>> linkedHashMap) {
        StringBuilder builder= new StringBuilder();
        builder.append("\nPerformance| ===== Begin ======================================================================\n");
        // RunningTime spans from start to the last end, not to now; LastTaskRunAt counts seconds
        // since that end.
        builder.append(String.format("Performance| BeginAt:%s RunningTime: %ds LastTaskRunAt:%ds ago\n",
                startTimeReadable, (lastRunAt - startTime)/1000,
                (System.currentTimeMillis() - lastRunAt)/1000));

        String title="Performance| AvgRunTime    AvgRunCntSpeed(CNT/S)  RunCntSpeed(CNT/S)  RunCnt        TotalRunTime  AvgSpeed(KB/S)  MinRunTime    MaxRunTime    -Cnt    -TotalTime  -minTime  Speed(KB/S)   " +
                "Task\n";
        builder.append(title);

        for(Map.Entry<String,Map<String,String>> entry:linkedHashMap.entrySet()) {
            if(entry.getKey().equals("Runtime"))
                continue;
            Map<String,String> map = entry.getValue();
            // RunCnt shows totalRunCnt, RunCntSpeed and Speed are the interval values, and the
            // columns with a minus prefix are the negative-time counters.
            builder.append(String.format("Performance| %8s      %16s         %12s          %8s      %8s      %8s        %8s      %8s      %4s    %8s    %6s    %8s      %s\n",map.get("avgRunTime"),map.get("avgRunCntSpeed"),map.get("currentRunCntSpeed")
                    ,map.get("totalRunCnt"),map.get("totalRunTime"),map.get("avgByteSpeed"),map.get("minRunTime"),map.get("maxRunTime"),map.get("negativeCnt"),map.get("totalNegativeTime"),map.get("minNegativeTime"),map.get("currentByteSpeed")
                    ,entry.getKey()));
        }
        builder.append("Performance| ===== End ========================================================================\n");
        String msg = builder.toString();
        if(logger.isInfo())
            logger.info(msg);
        // Reads the static once so a concurrent setStatusListener(null) cannot clear it between
        // the check and the call.
        BrtStatusListener l = statusListener;
        if(l!=null)
            l.onStatus(msg);
    }

    /**
     * Receives the Runtime entry and one map per stat key, with every number as a string.
     */
    public interface Listener {
        void onStat(LinkedHashMap<String,Map<String,String>> stats);
    }

}
