/*
 * Checks how ResendStat.getRto derives a retransmit timeout from a slice count, the throttle
 * level, the shared smoothed RTT and the shared repeat ratio. setUp pins the BrtEngineConfig
 * statics, drives the static RTT and the ratio to zero, and then builds a fresh ResendStat, so
 * each test starts from the same baseline.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.brt.engine.metric.BrtMetricStorageDefault;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ResendStatRtoTest {

    private ResendStat stat;

    @Before
    public void setUp() {
        BrtEngineConfig.minRTO = 100;
        BrtEngineConfig.maxRTO = 1000;
        BrtEngineConfig.rtoMultiFactor = 1.0;
        BrtEngineConfig.brtThrottleDuration = 800;
        // srtt keeps 80% of itself per sample, so zero samples bring it to 0
        for (int i = 0; i < 64; i++) {
            ResendStat.setRtt(0);
        }
        stat = new ResendStat("live", new BrtEngineMetric(false, new BrtMetricStorageDefault()));
        // groups without repeats bring the shared repeat ratio down to nothing
        for (int i = 0; i < 8; i++) {
            stat.removeAndLogResendInfo(BrtConnect.RemoveGrpEvent.COMPLETE, 0, System.currentTimeMillis(), 1, 1, "");
        }
        stat = new ResendStat("live", new BrtEngineMetric(false, new BrtMetricStorageDefault()));
    }

    @Test
    public void firstRoundRtoComesFromSliceCountClampedToMinAndMax() {
        stat.setThrottleSendBwLevel(8);
        // Each slice costs brtThrottleDuration / level = 800 / 8 = 100 ms, so 3 slices give 300; 0
        // slices rise to minRTO 100 and 11 slices (1100) fall to maxRTO 1000.
        assertEquals(300, stat.getRto(1, true, 3));
        assertEquals(300, stat.getRto(1, false, 3));
        assertEquals(100, stat.getRto(1, true, 0));
        assertEquals(1000, stat.getRto(1, true, 11));

        // srtt becomes 20% of 1001, added to non-initial rounds only
        ResendStat.setRtt(1001);
        assertEquals(300, stat.getRto(1, true, 3));
        // Non-initial rounds add srtt, about 200: 300 + 200 = 500, while 900 + 200 is capped at
        // 1000.
        assertEquals(500, stat.getRto(1, false, 3));
        assertEquals(1000, stat.getRto(1, false, 9));
    }

    @Test
    public void throttleLevelSetsTheIntervalPerSlice() {
        stat.setThrottleSendBwLevel(2);
        // Level 2 gives 400 ms per slice, so 2 slices make 800.
        assertEquals(800, stat.getRto(1, true, 2));
        stat.setThrottleSendBwLevel(8);
        assertEquals(200, stat.getRto(1, true, 2));
        // a level above the duration still costs 1 ms per slice
        stat.setThrottleSendBwLevel(1600);
        assertEquals(150, stat.getRto(1, true, 150));
    }

    @Test
    public void recordedRoundRtoComesFromItsResendSlices() {
        stat.setThrottleSendBwLevel(8);
        assertEquals(1, stat.recordResend(5, System.currentTimeMillis(), true, 0, 0, 0, 0, false,
                4, 1, 1, 4, 60));
        // Round 5 uses its recorded 4 resend slices instead of the 50 passed: 4 × 100 = 400; round
        // 6 has no record and uses the passed 3.
        assertEquals(400, stat.getRto(5, true, 50));
        assertEquals(300, stat.getRto(6, true, 3));
        // the latest round counts
        stat.setThrottleSendBwLevel(4);
        assertEquals(2, stat.recordResend(5, System.currentTimeMillis(), false, 0, 0, 0, 0, false,
                3, 1, 1, 3, 60));
        // Level 4 makes 200 ms per slice; with the latest 3 slices that is 600, and 800 once srtt
        // is added for a non-initial round.
        assertEquals(600, stat.getRto(5, true, 50));
        ResendStat.setRtt(1001);
        assertEquals(800, stat.getRto(5, false, 50));
    }

    @Test
    public void firstRoundOfAGroupAddsTheSharedRepeatRatio() {
        stat.setThrottleSendBwLevel(8);
        // one repeat of 4 resent slices: the shared ratio becomes 0.8 * 1 / 4 = 0.2
        stat.recordResend(1, System.currentTimeMillis(), true, 0, 0, 0, 0, false, 4, 1, 1, 4, 60);
        stat.recordRepeat(1, 0);
        stat.removeAndLogResendInfo(BrtConnect.RemoveGrpEvent.COMPLETE, 1, System.currentTimeMillis(), 60, 60, "");
        stat.recordResend(2, System.currentTimeMillis(), true, 0, 0, 0, 0, false, 4, 1, 1, 4, 60);
        // The base 4 × 100 = 400 grows by the 0.2 ratio to 400 × 1.2 = 480.
        assertEquals(480, stat.getRto(2, true, 50));
    }
}
