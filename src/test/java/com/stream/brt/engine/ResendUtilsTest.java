/*
 * Checks the byte forms ResendUtils writes and reads for sets of slice numbers: plain sets as
 * modes 2 (sorted list) and 3 (bitmap), sets with rtt and lost percent as modes 4 and 5, and
 * legacy modes 0 and 1, which the tests only decode. Each form starts with four 16-bit header
 * fields, mode, min, max and count, at offsets 0, 2, 4 and 6, as the helpers and the patched bytes
 * show. Round trips check that the encoder picks the smaller form and that the decoders restore
 * the values; malformed input must raise the exact exception class expected.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.ResendStatInfo;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ResendUtilsTest {

    private static Set<Integer> set(Integer... slices) {
        return new HashSet<>(Arrays.asList(slices));
    }

    /**
     * Reads the 16-bit mode from the first two bytes, low byte first.
     */
    private static int mode(byte[] bytes) {
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
    }

    private static ResendStatInfo statInfo(Set<Integer> slices, int rtt, int lostPercent) {
        ResendStatInfo info = new ResendStatInfo();
        info.setResendSet(slices);
        info.setRtt(rtt);
        info.setLostPercent(lostPercent);
        return info;
    }

    /**
     * Legacy layout: every two-byte field is written as (value & 7, value >>> 3).
     */
    private static byte[] legacy(int mode, int min, int max, int cnt, int... body) {
        // Eight header bytes, then the body bytes copied as given.
        byte[] bytes = new byte[8 + body.length];
        int[] header = {mode, min, max, cnt};
        for (int i = 0; i < 4; i++) {
            bytes[2 * i] = (byte) (header[i] & 0x07);
            bytes[2 * i + 1] = (byte) (header[i] >>> 3);
        }
        for (int i = 0; i < body.length; i++) {
            bytes[8 + i] = (byte) body[i];
        }
        return bytes;
    }

    /**
     * The exception class must match exactly; when decoding succeeds, fail throws an
     * AssertionError, an Error that this catch does not trap.
     */
    private static void assertRejected(Class<? extends Exception> type, Callable<?> decode) {
        try {
            decode.call();
            fail("accepted malformed resend data");
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void resendSetRoundTripsAsListOrBitmap() throws Exception {
        // 0 and 65535 span the full range of two-byte list entries, and the decoded array comes
        // back sorted.
        byte[] list = ResendUtils.resendSet2Bytes(set(1000, 0, 65535));
        assertEquals(2, mode(list));
        assertArrayEquals(new int[]{0, 1000, 65535}, ResendUtils.bytes2ResendSet(list));

        // 300 to 317 spans 18 bits, so 3 bitmap bytes against 10 bytes for a list of five, and the
        // bitmap is chosen.
        byte[] bitmap = ResendUtils.resendSet2Bytes(set(317, 300, 301, 303, 310));
        assertEquals(3, mode(bitmap));
        assertArrayEquals(new int[]{300, 301, 303, 310, 317}, ResendUtils.bytes2ResendSet(bitmap));

        byte[] single = ResendUtils.resendSet2Bytes(set(4000));
        assertArrayEquals(new int[]{4000}, ResendUtils.bytes2ResendSet(single));

        // a tie in size (8 bytes each) keeps the list
        assertEquals(2, mode(ResendUtils.resendSet2Bytes(set(0, 1, 2, 63))));
        // 0 to 55 spans 56 bits, 7 bytes, one less than the 8-byte list, so this set goes to the
        // bitmap.
        assertEquals(3, mode(ResendUtils.resendSet2Bytes(set(0, 1, 2, 55))));
    }

    @Test
    public void resendStatInfoRoundTripsWithRttAndLostPercent() throws Exception {
        // 40000 and 5 lie far apart, so the list form (mode 4) is used; rtt and lost percent
        // survive the round trip.
        byte[] list = ResendUtils.resendStatInfo2Bytes(statInfo(set(40000, 5), 1234, 37));
        assertEquals(4, mode(list));
        ResendStatInfo fromList = ResendUtils.bytes2resendStatInfo(list);
        assertArrayEquals(new int[]{5, 40000}, fromList.getResendArray());
        assertEquals(1234, fromList.getRtt());
        assertEquals(37, fromList.getLostPercent());

        // 700 to 709 fits in 2 bitmap bytes against 8 for a list, giving mode 5.
        byte[] bitmap = ResendUtils.resendStatInfo2Bytes(statInfo(set(700, 702, 703, 709), 65000, 100));
        assertEquals(5, mode(bitmap));
        ResendStatInfo fromBitmap = ResendUtils.bytes2resendStatInfo(bitmap);
        assertArrayEquals(new int[]{700, 702, 703, 709}, fromBitmap.getResendArray());
        assertEquals(set(700, 702, 703, 709), fromBitmap.getResendSet());
        assertEquals(65000, fromBitmap.getRtt());
        assertEquals(100, fromBitmap.getLostPercent());

        // modes 2 and 3 are read here too, without rtt and lost percent
        ResendStatInfo plain = ResendUtils.bytes2resendStatInfo(ResendUtils.resendSet2Bytes(set(8, 9, 11)));
        assertArrayEquals(new int[]{8, 9, 11}, plain.getResendArray());
        // A plain set carries no rtt, so it reads as 0.
        assertEquals(0, plain.getRtt());
        assertArrayEquals(new int[]{3, 900},
                ResendUtils.bytes2resendStatInfo(ResendUtils.resendSet2Bytes(set(3, 900))).getResendArray());
    }

    @Test
    public void legacyModesAreRead() throws Exception {
        // mode 0 lists 5 and 2000 as (5, 0) and (0, 250)
        byte[] list = legacy(0, 5, 2000, 2, 5, 0, 0, 250);
        assertArrayEquals(new int[]{5, 2000}, ResendUtils.bytes2ResendSet(list));
        assertArrayEquals(new int[]{5, 2000}, ResendUtils.bytes2resendStatInfo(list).getResendArray());

        // mode 1 marks 100, 102 and 109 as bits 0 and 2 of the first byte, bit 1 of the second
        byte[] bitmap = legacy(1, 100, 109, 3, 0x05, 0x02);
        assertArrayEquals(new int[]{100, 102, 109}, ResendUtils.bytes2ResendSet(bitmap));
        assertArrayEquals(new int[]{100, 102, 109}, ResendUtils.bytes2resendStatInfo(bitmap).getResendArray());
    }

    @Test
    public void malformedInputIsRejected() {
        Class<InvalidParameterException> invalid = InvalidParameterException.class;
        // Null input and 7 bytes, one short of the header, are rejected with
        // InvalidParameterException.
        assertRejected(invalid, () -> ResendUtils.bytes2ResendSet(null));
        assertRejected(invalid, () -> ResendUtils.bytes2ResendSet(new byte[7]));
        assertRejected(invalid, () -> ResendUtils.bytes2resendStatInfo(null));
        assertRejected(invalid, () -> ResendUtils.bytes2resendStatInfo(new byte[7]));

        byte[] noCount = ResendUtils.resendSet2Bytes(set(1, 500));
        // Zeroing the count byte makes both decoders fail with IndexOutOfBoundsException, as does
        // a legacy list with count 0.
        noCount[6] = 0;
        assertRejected(IndexOutOfBoundsException.class, () -> ResendUtils.bytes2ResendSet(noCount));
        assertRejected(IndexOutOfBoundsException.class, () -> ResendUtils.bytes2resendStatInfo(noCount));
        assertRejected(IndexOutOfBoundsException.class, () -> ResendUtils.bytes2ResendSet(legacy(0, 1, 1, 0)));

        byte[] list = ResendUtils.resendSet2Bytes(set(1, 500));
        // A body two bytes longer or shorter than the count of list entries implies is rejected.
        byte[] longList = Arrays.copyOf(list, list.length + 2);
        byte[] shortList = Arrays.copyOf(list, list.length - 2);
        assertRejected(invalid, () -> ResendUtils.bytes2ResendSet(longList));
        assertRejected(invalid, () -> ResendUtils.bytes2ResendSet(shortList));
        assertRejected(invalid, () -> ResendUtils.bytes2resendStatInfo(shortList));
        byte[] statList = ResendUtils.resendStatInfo2Bytes(statInfo(set(1, 500), 10, 1));
        assertRejected(invalid, () -> ResendUtils.bytes2resendStatInfo(Arrays.copyOf(statList, statList.length + 2)));
        // Legacy list with count 2 but only one two-byte entry.
        assertRejected(invalid, () -> ResendUtils.bytes2ResendSet(legacy(0, 1, 2, 2, 1, 0)));

        // header max 13 while the last set bit is 12
        byte[] wrongMax = ResendUtils.resendSet2Bytes(set(10, 11, 12));
        wrongMax[4] = 13;
        assertRejected(invalid, () -> ResendUtils.bytes2ResendSet(wrongMax));
        assertRejected(invalid, () -> ResendUtils.bytes2resendStatInfo(wrongMax));
        byte[] statWrongMax = ResendUtils.resendStatInfo2Bytes(statInfo(set(10, 11, 12), 10, 1));
        statWrongMax[4] = 13;
        assertRejected(invalid, () -> ResendUtils.bytes2resendStatInfo(statWrongMax));
        // more set bits than the count
        byte[] extraBits = ResendUtils.resendSet2Bytes(set(10, 11, 12));
        extraBits[6] = 2;
        assertRejected(invalid, () -> ResendUtils.bytes2ResendSet(extraBits));

        byte[] unknownMode = ResendUtils.resendStatInfo2Bytes(statInfo(set(1, 500), 10, 1));
        // Mode 6 lies outside modes 0 to 5 covered here, so bytes2resendStatInfo rejects it.
        unknownMode[0] = 6;
        assertRejected(invalid, () -> ResendUtils.bytes2resendStatInfo(unknownMode));
    }
}
