/*
 * Tests PipelineOutputStream on its own, using a thread pool for the blocking side. It covers
 * clearing and skipping, non-blocking and timed writes with wraparound, a blocking write released
 * by reads, and close draining before the end. Each test has a 5 s timeout, so a missed notifyAll
 * fails instead of hanging.
 */
package com.stream.brt.engine;

import com.stream.brt.tool.io.PipelineOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PipelineOutputStreamTest {

    /**
     * A cached pool gives each blocked reader or writer its own thread; shutdownNow interrupts any
     * thread still waiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Makes one read call and trims the result to its length. A return of -1 would make copyOf
     * throw, so callers use this only where data or 0 is expected.
     */
    private static byte[] read(InputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        int n = in.read(buf, 0, len);
        return Arrays.copyOf(buf, n);
    }

    private static long millisSince(long startNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    @Test(timeout = 5000)
    public void clearBufferDropsUnreadBytesAndSkipNextReadReturnsZero() throws Exception {
        PipelineOutputStream pipe = new PipelineOutputStream(8);
        InputStream in = pipe.getInputStream();
        // clearBuffer drops the three bytes: available reports 0, and the next read sees only
        // bytes written afterwards.
        pipe.write(bytes(1, 2, 3));
        pipe.clearBuffer();
        assertEquals(0, in.available());
        pipe.write(bytes(4, 5));
        assertArrayEquals(bytes(4, 5), read(in, 8));

        // with bytes waiting
        pipe.write(bytes(6));
        // The skip wins over waiting data: the first read returns 0 and leaves byte 6 for the next
        // read.
        pipe.skipNextRead();
        assertEquals(0, in.read(new byte[8], 0, 8));
        assertArrayEquals(bytes(6), read(in, 8));

        // a reader waiting on an empty pipe
        Future<Integer> waiting = executor.submit(() -> in.read(new byte[8], 0, 8));
        // The 50 ms give the reader time to reach its wait before the skip wakes it.
        Thread.sleep(50);
        pipe.skipNextRead();
        assertEquals(Integer.valueOf(0), waiting.get(2, TimeUnit.SECONDS));
    }

    @Test(timeout = 5000)
    public void nonBlockingAndTimedWritesStopWhenFull() throws Exception {
        // With capacity 4, only 4 of the 6 bytes fit, and a further write stores nothing.
        PipelineOutputStream pipe = new PipelineOutputStream(4);
        InputStream in = pipe.getInputStream();
        assertEquals(4, pipe.writeNonBlock(bytes(1, 2, 3, 4, 5, 6), 0, 6));
        assertEquals(0, pipe.writeNonBlock(bytes(5), 0, 1));

        assertArrayEquals(bytes(1, 2), read(in, 2));
        long start = System.nanoTime();
        // After reading 2 bytes, two slots are free. Of the 3 bytes 7, 8 and 9 (offset 1 skips the
        // 0), only 7 and 8 fit, so the call waits out 150 ms and returns 2.
        assertEquals(2, pipe.write(bytes(0, 7, 8, 9), 1, 3, 150));
        long waited = millisSince(start);
        // The lower bound of 140 allows for timer granularity.
        assertTrue("waited " + waited, waited >= 140 && waited < 2000);
        // the written bytes wrap around the end of the buffer in order
        assertArrayEquals(bytes(3, 4, 7, 8), read(in, 8));

        // a reader making room within the timeout lets the whole write through
        pipe.writeNonBlock(bytes(1, 2, 3, 4), 0, 4);
        // The buffer is full again; this reader frees all 4 slots after 50 ms, well inside the
        // 3000 ms timeout.
        Future<byte[]> reader = executor.submit(() -> {
            Thread.sleep(50);
            return read(in, 4);
        });
        start = System.nanoTime();
        assertEquals(3, pipe.write(bytes(5, 6, 7), 0, 3, 3000));
        assertTrue(millisSince(start) < 2000);
        assertArrayEquals(bytes(1, 2, 3, 4), reader.get());
        assertArrayEquals(bytes(5, 6, 7), read(in, 8));
    }

    @Test(timeout = 5000)
    public void blockingWriteWaitsForTheReader() throws Exception {
        PipelineOutputStream pipe = new PipelineOutputStream(4);
        InputStream in = pipe.getInputStream();
        // Ten bytes into 4 slots, so the writer has to block until the test reads.
        Future<?> writer = executor.submit(() -> {
            pipe.write(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
            return null;
        });
        // Spins until the pipe is full, then checks that the writer is still blocked.
        while (in.available() < 4) {
            Thread.yield();
        }
        Thread.sleep(50);
        assertFalse(writer.isDone());

        byte[] got = new byte[10];
        int total = 0;
        // Several reads are needed because each one returns at most what is currently buffered.
        while (total < 10) {
            total += in.read(got, total, 10 - total);
        }
        writer.get(2, TimeUnit.SECONDS);
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), got);
    }

    @Test(timeout = 5000)
    public void closeLetsTheReaderDrainThenEnds() throws Exception {
        PipelineOutputStream pipe = new PipelineOutputStream(8);
        InputStream in = pipe.getInputStream();
        pipe.write(bytes(1, 2, 3));
        // close leaves the three bytes readable: two through the array read, the third through the
        // single-byte read, then -1.
        pipe.close();
        assertArrayEquals(bytes(1, 2), read(in, 2));
        assertEquals(3, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
        try {
            pipe.write(bytes(4));
            fail("write after close");
        } catch (IOException e) {
            assertEquals("Pipe closed", e.getMessage());
        }

        // a reader waiting on an empty pipe wakes up to the end
        PipelineOutputStream empty = new PipelineOutputStream(8);
        // A single-byte read on an empty pipe blocks until close wakes it with -1.
        Future<Integer> waiting = executor.submit(() -> empty.getInputStream().read());
        Thread.sleep(50);
        empty.close();
        assertEquals(Integer.valueOf(-1), waiting.get(2, TimeUnit.SECONDS));
    }
}
