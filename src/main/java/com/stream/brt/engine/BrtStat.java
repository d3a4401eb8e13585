/*
 * Collects timestamped tags per request sequence (seq) and renders them as an aligned text table
 * of stage durations for a listener. add() moves the current seq forward, and put() stores only
 * tags for that seq, each under a long key that fixes its order. The slice-group put() records one
 * group's stages and metrics, then calls generateStatInfo() and passes the text to the listener.
 * Rendering walks a snapshot of each seq and splits it into lines wherever a tag repeats. It
 * prints the latest main lines and the newest seq's detail lines, then remove() drops what was not
 * shown; every write to the shared maps holds the class lock.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

public class BrtStat {
	public interface Listener {
		void onBrtStatUpdate(String content);
	}
	private static final Logger logger = LoggerFactory.getLogger(BrtStat.class.getSimpleName());
	/**
	 * Filled by add() with the seq given to each proxy port; a port seen again is mapped to its
	 * newer seq.
	 */
	private static final Map<Integer, Integer> PROXY_PORT_SEQ_MAPPING = new HashMap<Integer,Integer>();
	/**
	 * seq -> (ordering key -> (timestamp in ms, tag)); the outer map is sorted, so the oldest seq
	 * can be evicted and rendering walks seqs in ascending order.
	 */
	private static final TreeMap<Integer, TreeMap<Long, Pair<Long,String>>> REQUEST_STAT = new TreeMap<Integer, TreeMap<Long, Pair<Long,String>>>();
	/**
	 * Starts at a random value in 0..9999 and only moves forward through add(); put() keeps just
	 * the entries whose seq equals it.
	 */
	private static int seq = (int)(Math.random() * 10000);
	private static String dftEndTag = "grpWE";
	/**
	 * Tag whose later occurrence is written back into the first line of a seq; see
	 * generateStatInfo().
	 */
	private static String endTag = dftEndTag;
	private static Listener listener = null;
	public static void setListener(Listener l) {
		listener = l;
	}
	
	/**
	 * Starts a new seq for a proxy port; from then on put() refuses tags for the previous seq,
	 * while that seq's stored entries stay until eviction or remove().
	 */
	public static synchronized void add(int proxyPort) {
		seq++;
		PROXY_PORT_SEQ_MAPPING.put(proxyPort, seq);
	}
	
	public static int getSeq() {
		return seq;
	}
	
	public static void setEndTag(String endTag) {
		BrtStat.endTag = endTag;
	}

	/**
	 * Uses the same time as key and timestamp, so two calls for one seq in the same millisecond
	 * share a key and the later tag replaces the earlier.
	 */
	public static synchronized void put(int seq, String tag) {
		long current = System.currentTimeMillis();
		put(seq, tag, current, current);
	}
	
	/**
	 * Records nothing without a listener or for a stale seq; a key already present is overwritten.
	 */
	public static synchronized void put(int seq, String tag, long seqTime, long time) {
		Listener l = listener;
		if(l == null) return;
		if(seq != BrtStat.seq) return;
		TreeMap<Long, Pair<Long,String>> treeMap = REQUEST_STAT.get(seq);
		if(treeMap == null) {
			// Caps the history: with more than 20 seqs stored, the lowest one goes before the new
			// one is added, so at most 21 remain.
			if(REQUEST_STAT.size() > 20) {
				REQUEST_STAT.remove(REQUEST_STAT.firstKey());
			}
			treeMap = new TreeMap<Long, Pair<Long,String>>();
			REQUEST_STAT.put(seq, treeMap);
		}
		Pair<Long,String> pair = new Pair<Long,String>();
		pair.left = time;
		pair.right = tag;
		treeMap.put(seqTime, pair);
	}
	
	/**
	 * Stamps the group's final loss figures and feeds the group to resendStat. With a listener, it
	 * then records the group's stages as tags under the group's stat seq and pushes a fresh
	 * rendering. A group count of zero makes the percentage division throw ArithmeticException
	 * before anything is recorded.
	 */
	public static void put(LiveSliceGroup sliceGroup, ResendStat resendStat, BrtConnect.RemoveGrpEvent event) {
		int resendSlices = sliceGroup.getCount() - sliceGroup.getAvailableCount();
		// Example: 100 slices with 95 available gives 5 resent slices and 5 percent.
		int lostPercent = (resendSlices) * 100 / sliceGroup.getCount();
		sliceGroup.setLostPercent(lostPercent);
		sliceGroup.setLostCount(resendSlices);
		resendStat.statSliceGroup(sliceGroup, event);
		Listener l = listener;
		if(l == null) return;
		
		int seq = sliceGroup.getStatSeq();
		long current = System.currentTimeMillis();
		// Stays null for any other event, which takes the normal completion branch below.
		String dropTag = null;
		switch (event) {
		case DROP_TIMEOUT:{
			dropTag = "grpTimeout";
			break;
		}
		case DROP_OVERDUE:{
			dropTag = "grpOverdue";
			break;
		}
		case DROP_OVERCACHE:{
			dropTag = "grpOverCache";
			break;
		}
		}
		// Each entry gets a unique, increasing key so the tags keep their order
		put(seq, "grpS", current++, sliceGroup.getBeginTime());
		put(seq, "grpSeqNo.", current++, sliceGroup.getBeginTime() + sliceGroup.getExSeq());
		// Hidden #null tags put the running time back on a real timestamp: grpSeqNo. shows exSeq
		// as its duration, and #null at beginTime resets the clock so the next shown duration is
		// measured from the group's start.
		put(seq, "#null", current++, sliceGroup.getBeginTime());
		if(dropTag != null) {
			// Arguments are evaluated left to right, so the key is the value before the increment
			// and the time is the value after it. The metrics below are stored as running sums on
			// that time, so each gap between neighbouring times equals the metric itself. Example:
			// firstLostPercent 5 and firstLostCount 3 give times T, T+5 and T+8, shown as 5 and 3.
			put(seq, dropTag, current++, current);
			long afterLost1Percent = current + sliceGroup.getFirstLostPercent();
			put(seq, "lost1%", current++, afterLost1Percent);
			long afterLost1Count = afterLost1Percent + sliceGroup.getFirstLostCount();
			put(seq, "lost1∑", current++, afterLost1Count);
			long afterResendRounds = afterLost1Count + sliceGroup.getResendRounds();
			put(seq, "rsntRnds", current++, afterResendRounds);
			long afterResendCount = afterResendRounds + sliceGroup.getResendCount();
			put(seq, "rsntPkts", current++, afterResendCount);
			long afterLost2Percent = afterResendCount + sliceGroup.getLostPercent();
			put(seq, "lost2%", current++, afterLost2Percent);
			long afterLost2Count = afterLost2Percent + sliceGroup.getLostCount();
			put(seq, "lost2∑", current++, afterLost2Count);
			long afterRtt = afterLost2Count + sliceGroup.getRtt();
			put(seq, "RTT", current++, afterRtt);
			put(seq, "#null0", current, current);
		}else {
			// With both shard counts positive, the decode stage is shown and the metrics are
			// stacked on its end time; otherwise they are stacked on the group's begin time.
			long decodeBeginTime;
			if(sliceGroup.getSubGroupDataShards() > 0 && sliceGroup.getSubGroupParityShards() > 0) {
				put(seq, "grpDS", current++, sliceGroup.getDecodeBeginTime());
				put(seq, "grpDE", current++, sliceGroup.getDecodeEndTime());
				decodeBeginTime = sliceGroup.getDecodeEndTime();
			}else {
				decodeBeginTime = sliceGroup.getBeginTime();
			}
			long afterLost1Percent = decodeBeginTime + sliceGroup.getFirstLostPercent();
			put(seq, "lost1%", current++, afterLost1Percent);
			long afterLost1Count = afterLost1Percent + sliceGroup.getFirstLostCount();
			put(seq, "lost1∑", current++, afterLost1Count);
			long afterResendRounds = afterLost1Count + sliceGroup.getResendRounds();
			put(seq, "rsntRnds", current++, afterResendRounds);
			long afterResendCount = afterResendRounds + sliceGroup.getResendCount();
			put(seq, "rsntPkts", current++, afterResendCount);
			long afterLost2Percent = afterResendCount + sliceGroup.getLostPercent();
			put(seq, "lost2%", current++, afterLost2Percent);
			long afterLost2Count = afterLost2Percent + sliceGroup.getLostCount();
			put(seq, "lost2∑", current++, afterLost2Count);
			// Returns the running time to decodeBeginTime, so grpWS shows the gap from that time
			// to send start, not from the stacked metric sums.
			put(seq, "#null0", current++, decodeBeginTime);
			put(seq, "grpWS", current++, sliceGroup.getSendBeginTime());
			put(seq, "grpWE", current++, sliceGroup.getSendEndTime());
			put(seq, "RTT", current++, sliceGroup.getSendEndTime() + sliceGroup.getRtt());
			// Resets the running time to the send end after RTT. For a line made only of this
			// group's entries, the summed All total then comes to sendEndTime minus beginTime.
			put(seq, "#null1", current, sliceGroup.getSendEndTime());
		}
		String statInfo = generateStatInfo();
		l.onBrtStatUpdate(statInfo);
	}
	/**
	 * Builds the text. Each seq's snapshot is split into lines, and a new line begins whenever a
	 * tag already in the current line appears again. Each value is the gap to the previous entry's
	 * time, 0 for a line's first entry. Each line keeps the keys it used, so they can be deleted
	 * once the line is not shown; the first line of a seq is a main line and later ones are detail
	 * lines.
	 */
	private static String generateStatInfo() {
		List<Integer> seqs = seqs();
		List<Pair<LinkedHashMap<String, Long>, Pair<Integer,List<Long>>>> mainDisplayLines = new ArrayList<>();
		List<Pair<LinkedHashMap<String, Long>, Pair<Integer,List<Long>>>> currentDetailLines = new ArrayList<>();
		List<Pair<Integer, List<Long>>> toRemoveList = new ArrayList<>();
		for(int seq : seqs) {
			long lastTime = 0;
			TreeMap<Long, Pair<Long,String>> treeMap;
			// Only the lookup and the copy take the lock; the walk runs on the copy, so concurrent
			// put() calls cannot disturb it.
			synchronized (BrtStat.class) { treeMap = REQUEST_STAT.get(seq); }
			if(treeMap == null) continue;
			treeMap = copy(treeMap);
			List<Long> times = new ArrayList<>(treeMap.keySet());
			LinkedHashMap<String, Long> linkedHashMap = new LinkedHashMap<String, Long>();
			List<Long> keyList = new ArrayList<Long>();
			// Kept as a reference, so the end-tag write-back below still changes the first line
			// after it has been added to mainDisplayLines.
			LinkedHashMap<String, Long> first = linkedHashMap;
			// Only the detail lines of the latest seq are kept
			currentDetailLines.forEach(new Consumer<Pair<LinkedHashMap<String,Long>,Pair<Integer,List<Long>>>>() {
				@Override
				public void accept(Pair<LinkedHashMap<String, Long>, Pair<Integer, List<Long>>> t) {
					toRemoveList.add(t.right);
				}
			});
			currentDetailLines = new ArrayList<Pair<LinkedHashMap<String,Long>,Pair<Integer,List<Long>>>>();
			long lastTimeOfFirstLine = 0L;
			for(long time : times) {
				Pair<Long,String> pair = treeMap.get(time);
				if(pair == null) continue;
				String tag = pair.right;
				// A later end tag completes the first line of this seq
				if(lastTimeOfFirstLine > 0 && tag.equals(endTag)) {
					// The value is measured from the time of the tag that opened the second line;
					// if the first line already has this tag, put() replaces its value and keeps
					// its column.
					first.put(tag, pair.left - lastTimeOfFirstLine);
					lastTimeOfFirstLine = 0L;
					// Its key joins the current line's list, so removal takes it with that line.
					keyList.add(time);
					continue;
				}
				// A repeated tag starts a new line
				if(linkedHashMap.containsKey(tag)) {
					if(linkedHashMap == first) {
						// Remembers when the second line began, unless the repeating tag is the
						// end tag itself, in which case no write-back happens.
						if(!tag.equals(endTag))lastTimeOfFirstLine = pair.left;
						mainDisplayLines.add(new Pair<>(linkedHashMap, new Pair<>(seq, keyList)));
					}else {
						currentDetailLines.add(new Pair<>(linkedHashMap, new Pair<>(seq, keyList)));
					}
					lastTime = 0L;
					linkedHashMap = new LinkedHashMap<String, Long>();
					keyList = new ArrayList<Long>();
				}
				// The key joins the list of the line its tag is shown in, after a new line starts.
				keyList.add(time);
				// Example: times 1000, 1012, 1000 give values 0, 12 and -12.
				long duration = lastTime == 0 ? 0 : (pair.left - lastTime);
				lastTime = pair.left;
				linkedHashMap.put(tag, duration);
			}
			if ( linkedHashMap == first) {
				mainDisplayLines.add(new Pair<>(linkedHashMap, new Pair<>(seq, keyList)));
			}else {
				currentDetailLines.add(new Pair<>(linkedHashMap, new Pair<>(seq, keyList)));
			}
		}
		int beginPos = 0;
		// Only the last 10 main lines are printed; keys of older ones are queued for deletion.
		if(mainDisplayLines.size() > 10) {
			beginPos = mainDisplayLines.size() - 10;
		}
		int lines = 0;
		Map<String, Integer> tagPos = new HashMap<String,Integer>();
		StringBuilder builder = new StringBuilder();
		int lineSize = 0;
		String lastTag = "";
		Set<Integer> displaySeqs = new HashSet<>();
		for(int i=0;i<mainDisplayLines.size();i++) {
			Pair<LinkedHashMap<String, Long>, Pair<Integer,List<Long>>> pair = mainDisplayLines.get(i);
			if(i < beginPos) {
				toRemoveList.add(pair.right);
				continue;
			}
			displaySeqs.add(pair.right.left);
			LinkedHashMap<String, Long> map = pair.left;
			StringBuilder tagBuilder = new StringBuilder();
			StringBuilder durBuilder = new StringBuilder();
			// Rebuilt for each main line, so after the loop it holds the columns of the last
			// printed main line, which are used to indent detail lines.
			tagPos = new HashMap<String,Integer>();
			int shift = 0;
			int totalDuration = 0;
			for(Map.Entry<String, Long> entry : map.entrySet()) {
				String tag = entry.getKey();
				long value = entry.getValue();
				totalDuration += value;
				// Hidden tags still add to the All total but take no column.
				if(tag.startsWith("#null")) continue;
				String duration = Long.toString(value);
				int tagBeginPos = tagBuilder.length();
				tagBuilder.append(tag).append("__");
				durBuilder.append(duration);
				// Pads whichever row is behind; the duration row may run shift characters past the
				// tag row.
				while (tagBuilder.length() + shift < durBuilder.length()) {
					tagBuilder.append("_");
				}
				while (durBuilder.length() < tagBuilder.length() + shift) {
					durBuilder.append("_");
				}
				tagPos.put(tag, tagBeginPos);
				// Example: tag grpSeqNo. (9 chars) with value 12 meets 2 < 9/3, so shift becomes 1
				// and later values sit one column right of their tags; a value of 12345 after that
				// tag adds 9/5 = 1.
				if(duration.length() < 4) {
					if(duration.length() < tag.length()/3) {
						shift++;
					}
				}else {
					shift += tag.length()/duration.length(); 
				}
			}
			tagBuilder.append("All");
			durBuilder.append(Integer.toString(totalDuration));
			if(lineSize < tagBuilder.length()) {
				lineSize = tagBuilder.length();
			}
			String cTag = tagBuilder.toString();
			// A tag row is printed only when it differs from the row above, so lines with the same
			// layout share one header.
			if(!lastTag.equals(cTag)) {
				builder.append(cTag).append(System.lineSeparator());
				lastTag = cTag;
				lines++;
			}
			builder.append(durBuilder).append(System.lineSeparator());
			lines++;
		}
		addSplitLine(builder, lineSize);
		beginPos = 0;
		// Detail lines share a 30-row budget with the rows printed so far. Example: 24 rows leave
		// room for the last 6 detail entries, and 30 or more rows drop them all; dropped ones are
		// queued for deletion.
		if(currentDetailLines.size() > 30 - lines) {
			beginPos = currentDetailLines.size() - (30 - lines);
		}
		for(int i=0;i<currentDetailLines.size();i++) {
			Pair<LinkedHashMap<String, Long>, Pair<Integer,List<Long>>> pair = currentDetailLines.get(i);
			if(i < beginPos) {
				toRemoveList.add(pair.right);
				continue;
			}
			displaySeqs.add(pair.right.left);
			LinkedHashMap<String, Long> map = pair.left;
			StringBuilder tagBuilder = new StringBuilder();
			StringBuilder durBuilder = new StringBuilder();
			boolean isFirstTag = true;
			int shift = 0;
			int totalDuration = 0;
			for(Map.Entry<String, Long> entry : map.entrySet()) {
				String tag = entry.getKey();
				long value = entry.getValue();
				totalDuration += value;
				if(tag.startsWith("#null")) continue;
				if(isFirstTag) {
					// Align the detail line under the same tag of the last main line
					Integer pos = tagPos.get(tag);
					// A first tag missing from the last main line starts at column 0.
					if(pos == null) pos = 0;
					for(int j=0;j<pos;j++) {
						tagBuilder.append("_");
						durBuilder.append("_");
					}
					isFirstTag = false;
				}
				String duration = Long.toString(value);
				tagBuilder.append(tag).append("__");
				durBuilder.append(duration);
				while (tagBuilder.length() + shift < durBuilder.length()) {
					tagBuilder.append("_");
				}
				while (durBuilder.length() < tagBuilder.length() + shift) {
					durBuilder.append("_");
				}
				if(duration.length() < 4) {
					if(duration.length() < tag.length()/3) {
						shift++;
					}
				}else {
					shift += tag.length()/duration.length(); 
				}
			}
			tagBuilder.append("All");
			durBuilder.append(Integer.toString(totalDuration));
			String cTag = tagBuilder.toString();
			if(!lastTag.equals(cTag)) {
				builder.append(cTag).append(System.lineSeparator());
				lastTag = cTag;
				lines++;
			}
			builder.append(durBuilder).append(System.lineSeparator());
			lines++;
		}
		remove(seqs, displaySeqs, toRemoveList);
		return builder.toString();
	}
	
	/**
	 * Works on the seq list taken at the start of rendering, so seqs added meanwhile are left
	 * alone. A seq with no printed line is dropped whole, and from the others only the queued keys
	 * are deleted.
	 */
	private static synchronized void remove(List<Integer> seqs, Set<Integer> displaySeqs,
			List<Pair<Integer, List<Long>>> toRemoveList) {
		for(int seq : seqs) {
			if(displaySeqs.contains(seq)) continue;
			REQUEST_STAT.remove(seq);
		}
		for(Pair<Integer, List<Long>> pair : toRemoveList) {
			TreeMap<Long, Pair<Long, String>> treeMap = REQUEST_STAT.get(pair.left);
			if(treeMap == null) continue;
			for(Long key : pair.right) {
				treeMap.remove(key);
			}
		}
	}

	/**
	 * Centres the title between two equal sides, with half = (lineSize - 32) / 2. Example:
	 * lineSize 60 gives half 14, so each side is 2 dashes, 10 equals signs and 2 dashes. With half
	 * at 2 or less, each side is just two dashes.
	 */
	private static void addSplitLine(StringBuilder builder, int lineSize) {
		String title = "GROUP_STATISTICS";
		int half = (lineSize - (title.length() << 1)) >> 1;
		int i=0;
		StringBuilder stringBuilder = new StringBuilder();
		for(;i<2;i++) {
			stringBuilder.append("-");
		}
		for(;i<half - 2;i++) {
			stringBuilder.append("=");
		}
		for(;i<half;i++) {
			stringBuilder.append("-");
		}
		String splitter = stringBuilder.toString();
		builder.append(splitter).append(title).append(splitter).append(System.lineSeparator());
	}
	
	/**
	 * Copies under the lock, so the snapshot is not taken while put() or remove() is changing the
	 * map.
	 */
	private synchronized static TreeMap<Long, Pair<Long,String>> copy(TreeMap<Long, Pair<Long,String>> treeMap) {
		return new TreeMap<Long, Pair<Long,String>>(treeMap);
	}
	/**
	 * Snapshot of the stored seqs in ascending order.
	 */
	private synchronized static List<Integer> seqs() {
		return new ArrayList<Integer>(REQUEST_STAT.keySet());
	}
}
