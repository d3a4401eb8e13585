/*
 * Tests how erasure-coded slices are rebuilt into group bytes and how the two per-channel group
 * queues order and refuse groups. fecSlices encodes chunks into Reed-Solomon subgroups. fecGroup
 * feeds them to a LiveSliceGroup, leaving out chosen seqs. read pulls the rebuilt bytes out
 * through readSliceTreeMap. The engine-queue test changes the static
 * BrtEngineConfig.brtKeepOverdueSize and puts the default back in a finally block, so anything
 * else reading that static during the test sees 2.
 */
package com.stream.brt.engine;

import com.backblaze.erasure.ReedSolomon;
import com.stream.brt.engine.model.LiveSlice;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.prot.LivePacketHeader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SliceGroupTest {

    private static final int DATA = 4;
    private static final int PARITY = 2;

    /**
     * Lays out each chunk as one subgroup: a 4-byte big-endian length, the bytes and zero
     * padding cut into DATA equal shards of at least minShardSize, then PARITY parity shards.
     */
    private static List<LiveSlice> fecSlices(int minShardSize, byte[]... chunks) {
        List<LiveSlice> slices = new ArrayList<>();
        ReedSolomon reedSolomon = ReedSolomon.create(DATA, PARITY);
        for (int sub = 0; sub < chunks.length; sub++) {
            byte[] chunk = chunks[sub];
            // The shard size is the larger of minShardSize and ceil((length + 4) / DATA). For 37
            // bytes with a minimum of 16, ceil(41 / 4) = 11, so 16 is used and the layout is 64
            // bytes. For 30 bytes with a minimum of 0, ceil(34 / 4) = 9.
            int shardSize = Math.max(minShardSize, (chunk.length + 4 + DATA - 1) / DATA);
            // ByteBuffer.allocate zero-fills the buffer, so whatever follows the length and the
            // chunk is the zero padding the reader must drop.
            ByteBuffer layout = ByteBuffer.allocate(shardSize * DATA);
            layout.putInt(chunk.length).put(chunk);
            byte[][] shards = new byte[DATA + PARITY][shardSize];
            for (int k = 0; k < DATA; k++) {
                // Data shard k is the k-th shardSize-long stretch of the layout, so shard 0 always
                // begins with the length prefix.
                System.arraycopy(layout.array(), k * shardSize, shards[k], 0, shardSize);
            }
            // The DATA data shards fill in shards DATA to DATA + PARITY - 1 over bytes 0 to
            // shardSize.
            reedSolomon.encodeParity(shards, 0, shardSize);
            for (int k = 0; k < DATA + PARITY; k++) {
                LiveSlice slice = new LiveSlice();
                slice.data = shards[k];
                // Seqs run through the whole group, so subgroup s owns seqs s*6 to s*6+5. For
                // example, data shard 1 of subgroup 1 is seq 7 and parity shard 5 is seq 11.
                slice.seq = sub * (DATA + PARITY) + k;
                slice.subGroupSeq = sub;
                slice.subGroupDataShards = DATA;
                slice.subGroupParityShards = PARITY;
                slices.add(slice);
            }
        }
        return slices;
    }

    private static byte[] bytes(int length, long seed) {
        byte[] bytes = new byte[length];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static LiveSliceGroup fecGroup(List<LiveSlice> slices, Integer... lostSeqs) {
        List<Integer> lost = Arrays.asList(lostSeqs);
        LiveSliceGroup group = new LiveSliceGroup(slices.size(), true, DATA, PARITY, false);
        for (LiveSlice slice : slices) {
            // Seqs named as lost are never added. Every other slice must be accepted, otherwise
            // the test fails while the group is still being built.
            if (!lost.contains(slice.seq)) {
                assertTrue(group.addSlice(slice));
            }
        }
        return group;
    }

    private static byte[] read(LiveSliceGroup group) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        group.readSliceTreeMap("live", out);
        return out.toByteArray();
    }

    @Test
    public void fecRebuildsLostShardsOfEverySubGroup() throws Exception {
        byte[] first = bytes(37, 1);
        byte[] second = bytes(10, 2);
        // 37 + 10 = 47 bytes: the expected output is the two chunks joined, with no length
        // prefixes and no padding.
        byte[] whole = ByteBuffer.allocate(47).put(first).put(second).array();
        // shards of 16 bytes: the second chunk ends inside its first shard
        List<LiveSlice> slices = fecSlices(16, first, second);

        // data shards 0 (holding the length) and 3 of subgroup 0, data 1 and parity 5 of subgroup 1
        LiveSliceGroup group = fecGroup(slices, 0, 3, 7, 11);
        // Subgroup 0 loses two data shards, which is exactly PARITY, and subgroup 1 still holds
        // four of its six shards. Both subgroups therefore hold DATA shards and can be rebuilt.
        assertTrue(group.isCompleted());
        assertArrayEquals(whole, read(group));
    }

    @Test
    public void fecGroupCompletesOnlyWithDataShardsOfEverySubGroup() throws Exception {
        byte[] first = bytes(30, 3);
        byte[] second = bytes(21, 4);
        // With no minimum, the shards are ceil(34 / 4) = 9 bytes for the first chunk and ceil(25 /
        // 4) = 7 bytes for the second.
        List<LiveSlice> slices = fecSlices(0, first, second);
        // subgroup 1 never seen
        assertFalse(fecGroup(slices, 6, 7, 8, 9, 10, 11).isCompleted());
        // subgroup 1 has DATA - 1 shards
        LiveSliceGroup group = fecGroup(slices, 6, 7, 8);
        assertFalse(group.isCompleted());
        // Seq 9 is already held, so adding it again is refused and the count does not grow.
        assertFalse(group.addSlice(slices.get(9)));
        assertFalse(group.isCompleted());
        // Seq 8 brings subgroup 1 to four shards, so the whole group completes on this add.
        assertTrue(group.addSlice(slices.get(8)));
        assertTrue(group.isCompleted());
        // 30 + 21 = 51 bytes of joined chunk data.
        assertArrayEquals(ByteBuffer.allocate(51).put(first).put(second).array(), read(group));
    }

    @Test
    public void detailLogsAGroupWithoutPreCountedSlices() {
        LiveSliceGroup group = new LiveSliceGroup(2, false, 0, 0, false);
        // Only checks that detail runs without throwing on a group built with zero data and parity
        // shards.
        group.detail("test");
    }

    private static LiveSlice slice(int groupSeq, int seq) {
        LiveSlice slice = new LiveSlice();
        slice.groupSeq = groupSeq;
        slice.seq = seq;
        slice.groupCount = 4;
        // The payload is the seq itself, so each slice's bytes are distinct.
        slice.data = new byte[]{(byte) seq};
        return slice;
    }

    @Test
    public void connectChannelDataRefusesRepeatsAndRecentlyRemovedGroups() {
        BrtConnectChannelData data = new BrtConnectChannelData(2);
        Performance performance = new Performance(false);
        LivePacketHeader header = new LivePacketHeader();
        // -1 means that no group is held.
        assertEquals(-1, data.getFirstGroupSeq());

        assertTrue(data.addSlice(slice(7, 0), header, "c", performance, false));
        // The same group and seq a second time is refused as a repeat.
        assertFalse(data.addSlice(slice(7, 0), header, "c", performance, false));
        assertTrue(data.addSlice(slice(7, 1), header, "c", performance, false));
        assertTrue(data.addSlice(slice(3, 2), header, "c", performance, false));
        assertTrue(data.addSlice(slice(5, 0), header, "c", performance, false));
        // The first group seq is the smallest held (3), not the first added (7).
        assertEquals(3, data.getFirstGroupSeq());

        data.removeGroup(3);
        assertEquals(5, data.getFirstGroupSeq());
        // A group that was just removed is refused, and the refusal leaves the queue unchanged.
        assertFalse(data.addSlice(slice(3, 0), header, "c", performance, false));
        assertEquals(5, data.getFirstGroupSeq());

        // a window of 2: removing 5 and 7 pushes 3 out of it
        data.removeGroup(5);
        data.removeGroup(7);
        // With every group removed, the queue reports -1 again.
        assertEquals(-1, data.getFirstGroupSeq());
        assertFalse(data.addSlice(slice(5, 1), header, "c", performance, false));
        assertFalse(data.addSlice(slice(7, 2), header, "c", performance, false));
        // Removing 5 and then 7 pushed 3 out of the window of two, so its slices are taken again.
        assertTrue(data.addSlice(slice(3, 0), header, "c", performance, false));
        assertEquals(3, data.getFirstGroupSeq());
    }

    private static LiveSliceGroup group(int exSeq) {
        LiveSliceGroup group = new LiveSliceGroup(1);
        group.setExSeq(exSeq);
        return group;
    }

    @Test
    public void engineChannelDataOrdersByExSeqAndRefusesQueuedOrRecentlyRemoved() {
        // The refusal checks below assume a window of two removed groups. The finally block
        // restores the default whatever happens.
        BrtEngineConfig.brtKeepOverdueSize = 2;
        try {
            BrtEngineChannelData data = new BrtEngineChannelData();
            assertNull(data.getFirstGroup());
            LiveSliceGroup g9 = group(9);
            LiveSliceGroup g4 = group(4);
            LiveSliceGroup g6 = group(6);
            assertTrue(data.addGroup(g9));
            assertTrue(data.addGroup(g4));
            assertTrue(data.addGroup(g6));
            // A different object with the same exSeq is refused, so repeats are judged by exSeq
            // and not by identity.
            assertFalse(data.addGroup(group(6)));

            // g4 comes first although it was added after g9, because groups are ordered by exSeq.
            assertSame(g4, data.getFirstGroup());
            data.removeGroup(g4);
            assertSame(g6, data.getFirstGroup());
            // exSeq 4 was removed a moment ago and is still within the window.
            assertFalse(data.addGroup(group(4)));
            data.removeGroup(g6);
            assertSame(g9, data.getFirstGroup());
            data.removeGroup(g9);
            assertNull(data.getFirstGroup());

            // the window holds 6 and 9 now, 4 may come back
            assertFalse(data.addGroup(group(6)));
            assertFalse(data.addGroup(group(9)));
            assertTrue(data.addGroup(group(4)));
            // Only the re-added group 4 is held.
            assertEquals(1, data.getGroupCount());
        } finally {
            BrtEngineConfig.brtKeepOverdueSize = BrtEngineConfig.DFT_KEEP_OVER_DUE_SIZE;
        }
    }
}
