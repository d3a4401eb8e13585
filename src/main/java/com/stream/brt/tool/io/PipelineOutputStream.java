/*
 * A bounded ring buffer joins a writing thread and a reading thread through this object's monitor.
 * Writers copy bytes in with put and the inner reader copies them out. Each side calls notifyAll
 * after it changes count, so the other side's wait can check again. readPos and count mark the
 * unread region, which may wrap past the end of the array. close and skipNextRead set flags that
 * wake a waiting reader, and clearBuffer empties the region.
 */
package com.stream.brt.tool.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * 有界缓冲的管道：引擎写入，播放器从getInputStream()读取。
 * 写满时write阻塞；close之后读者读完剩余数据得到流结束，再写抛出"Pipe closed"。
 */
public class PipelineOutputStream extends OutputStream {

    /**
     * Ring storage; its length is the capacity given to the constructor.
     */
    private final byte[] buffer;
    /**
     * Index of the oldest unread byte, kept within 0..buffer.length-1 by the modulo in read.
     */
    private int readPos;
    /**
     * Number of unread bytes, from 0 to buffer.length; the write position is derived from readPos
     * + count.
     */
    private int count;
    /**
     * Set by close and never cleared; after it, puts throw, and the reader returns -1 once count
     * reaches 0.
     */
    private boolean closed;
    /**
     * One-shot flag that the next read call consumes, returning 0 even when bytes are waiting.
     */
    private boolean skipNextRead;
    /**
     * Created once, so every getInputStream call returns the same object over this pipe's state.
     */
    private final InputStream inputStream = new NoCloseInputStream(new PipeInputStream());

    public PipelineOutputStream(int capacity) {
        buffer = new byte[capacity];
    }

    /**
     * 每次返回同一个输入端，播放器关闭它不影响管道
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    /**
     * 阻塞直到全部写入
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // Each pass stores what fits and then waits; a read that frees room wakes it, and a close
        // in between makes the next put throw.
        while (true) {
            int n = put(b, off, len);
            off += n;
            len -= n;
            if (len == 0) {
                return;
            }
            // wait releases this monitor, and that is what lets the reader's synchronized block
            // run and drain the buffer.
            waitFor(0);
        }
    }

    /**
     * 写入能放下的部分
     *
     * @return 写入的字节数
     */
    public synchronized int writeNonBlock(byte[] b, int off, int len) throws IOException {
        // Same put without any waiting: with 3 free bytes and len 6 it stores 3 and returns 3.
        return put(b, off, len);
    }

    /**
     * 最多等待timeoutMs毫秒
     *
     * @return 写入的字节数
     */
    public synchronized int write(byte[] b, int off, int len, int timeoutMs) throws IOException {
        // The deadline is fixed up front, so unrelated wakeups such as clearBuffer or skipNextRead
        // only shorten the remaining wait and never restart it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        int written = put(b, off, len);
        while (written < len) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            waitFor(left);
            // Resumes at off + written so that bytes already stored are not copied twice.
            written += put(b, off + written, len - written);
        }
        return written;
    }

    /**
     * 丢弃尚未读取的数据
     */
    public synchronized void clearBuffer() {
        // readPos 0 with count 0 is a valid empty state; the notifyAll wakes a writer that is
        // blocked on a full buffer.
        readPos = 0;
        count = 0;
        notifyAll();
    }

    /**
     * 读者的下一次read立即返回0
     */
    public synchronized void skipNextRead() {
        // Neither clearBuffer nor close resets this flag; only the read that returns 0 clears it.
        skipNextRead = true;
        notifyAll();
    }

    @Override
    public synchronized void close() {
        // Stored bytes stay readable. The notifyAll wakes a reader waiting on an empty pipe so it
        // returns -1, and wakes a blocked writer so its next put throws.
        closed = true;
        notifyAll();
    }

    /**
     * The caller must hold this monitor; every caller is a synchronized method of this class.
     */
    private int put(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Pipe closed");
        }
        // Stores at most the free space, and the rest is left for the caller to retry.
        int n = Math.min(len, buffer.length - count);
        // Free space begins right after the unread bytes and wraps around: capacity 4, readPos 2
        // and count 2 give writePos 0.
        int writePos = (readPos + count) % buffer.length;
        // The copy is split at the array end: capacity 4, writePos 2 and n 3 copy 2 bytes to
        // indexes 2..3 and 1 byte to index 0. Without a wrap, the second arraycopy copies 0 bytes.
        int first = Math.min(n, buffer.length - writePos);
        System.arraycopy(b, off, buffer, writePos, first);
        System.arraycopy(b, off + first, buffer, 0, n - first);
        count += n;
        // A waiting reader needs waking only when count has grown.
        if (n > 0) {
            notifyAll();
        }
        return n;
    }

    /**
     * Must run while holding this monitor; a value of 0 means waiting with no timeout.
     */
    private void waitFor(long millis) throws InterruptedIOException {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so it is set again before
            // the failure is reported as an I/O error.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
    }

    /**
     * Reader side. It locks the outer object, so it shares the monitor, buffer and flags with the
     * writer methods.
     */
    private class PipeInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            // Built on the array read. That read returns 0 after skipNextRead, so the loop retries
            // until it gets a byte or the end, because a single-byte read cannot return 0.
            byte[] one = new byte[1];
            int n;
            do {
                n = read(one, 0, 1);
            } while (n == 0);
            // The mask gives 0..255, so a 0xff byte is not mistaken for the -1 end marker.
            return n < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (PipelineOutputStream.this) {
                // A zero-length read returns at once and does not consume a pending skipNextRead.
                if (len == 0) {
                    return 0;
                }
                // The condition is checked again after every wakeup, because clearBuffer and other
                // notifyAll calls also end the wait.
                while (count == 0 && !closed && !skipNextRead) {
                    waitFor(0);
                }
                // The skip takes priority over buffered data, so one read returns 0 even when
                // bytes are waiting.
                if (skipNextRead) {
                    skipNextRead = false;
                    return 0;
                }
                // This is reached only when closed is set, so the end comes only after every
                // buffered byte has been drained.
                if (count == 0) {
                    return -1;
                }
                int n = Math.min(len, count);
                // Mirrors put's split copy: capacity 8, readPos 6 and n 4 copy indexes 6..7 and
                // then 0..1, leaving readPos at 2.
                int first = Math.min(n, buffer.length - readPos);
                System.arraycopy(buffer, readPos, b, off, first);
                System.arraycopy(buffer, 0, b, off + first, n - first);
                readPos = (readPos + n) % buffer.length;
                count -= n;
                // Wakes a writer blocked on a full buffer, now that room has been freed.
                PipelineOutputStream.this.notifyAll();
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (PipelineOutputStream.this) {
                // A following read of this size returns all these bytes unless a skip or a clear
                // comes in between.
                return count;
            }
        }
    }
}
