/*
 * Chooses which server group of a URL parsed by BrtUrlParser to use, guided by periodic pings. The
 * constructor registers a Score for each non-empty group in a static map shared by all instances.
 * It also starts a timer that pings the groups and flags slow or failing ones as abnormal. best()
 * returns a sticky previous choice if there is one, otherwise it picks among groups neither
 * flagged nor excluded and falls back to flagged ones. shutdown() stops the timer.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.BrtUrlInfo;
import com.stream.brt.engine.model.BrtUrlInfo.ServerInfo;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

public class DefaultUdpServerProvider implements UdpServerProvider {
	private static Logger logger = LoggerFactory.getLogger(DefaultUdpServerProvider.class.getSimpleName());
	/**
	 * Ping state of one server group. score is the last ping time in ms and starts near
	 * Long.MAX_VALUE, so unpinged groups sort last. pingTask labels logs with the group's first
	 * host and port, so the list must not be empty.
	 */
	static class Score implements Comparable<Score>{
		List<ServerInfo> servers;
		String pingTask;
		public Score(List<ServerInfo> servers) {
			this.servers = servers;
			pingTask = String.format("Ping.%s:%d", servers.get(0).host, servers.get(0).port);
		}
		long score = Long.MAX_VALUE - 1;
		boolean isAbnormal = false;
		@Override
		public int compareTo(Score o) {
			return Long.compare(score, o.score);
		}
		
	}
	/**
	 * Keyed by the group list, so Scores and abnormal flags outlive a provider and are reused when
	 * a later URL lists an equal group.
	 */
	private static final Map<List<ServerInfo>, Score> HIST_SCORES = Collections.synchronizedMap(new HashMap<List<ServerInfo>, DefaultUdpServerProvider.Score>());
	/**
	 * Last group returned by best(), shared by all instances; best() keeps returning it while it
	 * is listed and not excluded.
	 */
	private static List<ServerInfo> LAST_BEST = null;
	private List<Score> scores = new ArrayList<DefaultUdpServerProvider.Score>();
	private BrtUrlInfo brtUrlInfo = null;
	private Timer pingTimer = new Timer();
	public DefaultUdpServerProvider(String brtUrl, Ping ping, Performance performance) throws Exception {
		brtUrlInfo = BrtUrlParser.parse(StringUtils.trim(brtUrl));
		for(List<ServerInfo> serverInfos : brtUrlInfo.getServerInfos()) {
			if(serverInfos.isEmpty()) continue;
			Score score = HIST_SCORES.get(serverInfos);
			if(score == null) {
				score = new Score(serverInfos);
				HIST_SCORES.put(serverInfos, score);
			}
			
			scores.add(score);
		}
		Collections.sort(scores);
		// Periodically ping every server group and re-rank them by latency
		pingTimer.schedule(new TimerTask() {
			boolean running = false;
			@Override
			public void run() {
				// Skips a run that finds the previous run unfinished.
				if(running) {
					return;
				}
				running = true;
				for(int i=scores.size()-1;i>=0;i--) {
					Score score = scores.get(i);
					long begin = System.currentTimeMillis();
					performance.begin("Ping");
					long bytes = 0;
					try {
						bytes = ping.ping(score.servers);
						// A ping that succeeds but takes longer than pingTimeout ms is flagged; a
						// ping that throws is flagged and keeps its old score.
						score.score = System.currentTimeMillis() - begin;
						score.isAbnormal = score.score > BrtEngineConfig.pingTimeout;
					} catch (Exception e) {
						score.isAbnormal = true;
						logger.error(e, score.pingTask);
					}
					performance.end("Ping", score.pingTask, bytes);
				}
				// best() reads only the abnormal flags, not this order.
				Collections.sort(scores);
				running = false;
			}
		}, 10, BrtEngineConfig.pingInterval);
		
	}
	@Override
	public BrtUrlInfo getBrtUrlInfo() throws Exception {
		return brtUrlInfo;
	}

	@Override
	public List<ServerInfo> best(List<List<ServerInfo>> excludes) throws Exception {
		List<List<ServerInfo>> serverInfos = new ArrayList<List<ServerInfo>>(brtUrlInfo.getServerInfos());
		// An empty list comes back when no group is non-empty or when there are as many exclusions
		// as listed groups.
		if(isEmpty(serverInfos) || excludes.size() == serverInfos.size()) {
			return new ArrayList<ServerInfo>();
		}
		for(List<ServerInfo> list : excludes) {
			// Each excluded group is looked up without a null check, so it must be one of the
			// non-empty groups that have a Score.
			Score score = HIST_SCORES.get(list);
			if(!score.isAbnormal) {
				score.isAbnormal = true;
			}
			if(list.equals(LAST_BEST)) {
				LAST_BEST = null;
			}
		}
		if(LAST_BEST != null && serverInfos.contains(LAST_BEST)) {
			//safe check
			return LAST_BEST;
		}

		List<List<ServerInfo>> normalServerGroups = new ArrayList<List<ServerInfo>>();
		List<List<ServerInfo>> abnormalServerGroups = new ArrayList<List<ServerInfo>>();
		for(List<ServerInfo> list : serverInfos) {
			// An empty group has no Score and no server to try.
			if(list.isEmpty()) continue;
			if(excludes.contains(list)) {
				abnormalServerGroups.add(list);
				continue;
			}
			Score score = HIST_SCORES.get(list);
			if(score.isAbnormal) {
				abnormalServerGroups.add(list);
			}else {
				normalServerGroups.add(list);
			}
		}
		
		List<ServerInfo> selected = select(normalServerGroups);
		// Excluded or flagged groups are still tried when no normal group is left.
		if(selected.isEmpty()) selected = select(abnormalServerGroups);
		if(selected.isEmpty()) {
			return selected;
		}
		Score score = HIST_SCORES.get(selected);
		if(score != null) {
			// Choosing a group clears its flag until the next ping or exclusion sets it again.
			score.isAbnormal =false;
		}
		LAST_BEST = selected;
		return LAST_BEST;
	}
	
	private boolean isEmpty(List<List<ServerInfo>> serverInfos) {
		if(serverInfos == null || serverInfos.isEmpty()) return true;
		for(List<ServerInfo> list : serverInfos) {
			if(list.isEmpty()) {
				continue;
			}
			return false;
		}
		return true;
	}
	
	private List<ServerInfo> select(List<List<ServerInfo>> serverInfos) {
		// The sequence strategy takes the first candidate in URL order; any other setting picks
		// one at random.
		if(BrtEngineConfig.BRT_SELECT_SERVER_STRATEGY_SEQUENCE.equals(BrtEngineConfig.brtSelServerStrategy)) return sequenceSelect(serverInfos);
		return randomSelect(serverInfos);
	}
	
	private List<ServerInfo> sequenceSelect(List<List<ServerInfo>> serverInfos) {
		if(serverInfos == null || serverInfos.isEmpty()) {
			return new ArrayList<ServerInfo>();
		}
		return serverInfos.get(0);
	}
	
	private List<ServerInfo> randomSelect(List<List<ServerInfo>> serverInfos) {
		int size = serverInfos == null ? 0 : serverInfos.size();
		switch (size) {
		case 0:{
			return new ArrayList<ServerInfo>();
		}
		case 1:{
			return serverInfos.get(0);
		}
		default:{
			// The upper bound is exclusive, so the index is from 0 to size - 1.
			return serverInfos.get(RandomUtils.nextInt(0, size));
		}
		}
	}
	
	@Override
	public void shutdown() {
		// A second call finds the timer null and does nothing.
		if(pingTimer != null) {
			pingTimer.cancel();
			pingTimer.purge();
			pingTimer = null;
		}
	}
}
