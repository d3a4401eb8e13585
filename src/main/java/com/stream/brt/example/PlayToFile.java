/*
 * Command-line example that starts a BrtEngine on a URL and copies everything the player stream
 * delivers into a file. The listener passes engine callbacks to the main thread:
 * onDataReceiveStart completes a future with the stream, and onStop completes it with null and
 * releases a latch. main blocks on the future, copies until the stream ends and waits briefly for
 * onStop. It then shuts the engine down and exits with 0 only if at least one byte was written.
 */
package com.stream.brt.example;

import com.stream.brt.engine.BrtEngine;
import com.stream.brt.engine.ValueProvider;
import com.stream.brt.engine.base.BaseEngineListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * 示例：播放一个brt地址，把播放器读到的数据写入文件。引擎设置写在地址的参数里。
 * 用法：PlayToFile <brtUrl> <outFile>
 */
public class PlayToFile {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PlayToFile <brtUrl> <outFile>");
            // Exit code 2 marks a usage error, apart from 1 for a run that wrote nothing.
            System.exit(2);
        }
        final CompletableFuture<InputStream> stream = new CompletableFuture<>();
        final CountDownLatch stopped = new CountDownLatch(1);
        BaseEngineListener listener = new BaseEngineListener() {
            public void onStart() {
                System.out.println("onStart");
            }

            public void onAuthPassed() {
                System.out.println("onAuthPassed");
            }

            public void onAuthFailed(int errCode, String msg) {
                System.out.println("onAuthFailed(" + errCode + ", " + msg + ")");
            }

            public void onDataReceiveStart(InputStream inputStream) {
                System.out.println("onDataReceiveStart");
                // A CompletableFuture completes only once, so a later onStop's null does not
                // replace a stream already handed over.
                stream.complete(inputStream);
            }

            public void onDataOverflow() {
                System.out.println("onDataOverflow");
            }

            public void onStop(boolean fromServer, int lastErrorCode, int innerErrorCode) {
                System.out.println("onStop(" + fromServer + ", " + lastErrorCode + ", " + innerErrorCode + ")");
                // If the engine stops before any data arrives, this null releases main instead of
                // leaving it blocked.
                stream.complete(null);
                stopped.countDown();
            }

            public void onDataReady(int chanid, int port) {
                System.out.println("onDataReady(" + chanid + ", " + port + ")");
            }

            public void onInfo(boolean isWarning, int code, int event) {
                System.out.println("onInfo(" + isWarning + ", " + code + ", " + event + ")");
            }

            public void onInfo(int code, Map<String, Object> info) {
                System.out.println("onInfo(" + code + ", " + info + ")");
            }
        };

        BrtEngine engine = new BrtEngine();
        engine.initModule("example-device", args[0], "java", "1.0", listener, new ValueProvider());
        long bytes = 0;
        // Blocks until onDataReceiveStart or onStop fires.
        InputStream in = stream.get();
        if (in != null) {
            try (OutputStream out = new FileOutputStream(args[1])) {
                // Copies until the stream reports end of input; the count is a long, so more than
                // 2 GB is counted correctly.
                bytes = IOUtils.copyLarge(in, out);
            }
        }
        // Waits at most 5 seconds for onStop, then carries on even if onStop has not fired.
        stopped.await(5, TimeUnit.SECONDS);
        System.out.println("bytes: " + bytes);
        engine.shutdown();
        System.exit(bytes > 0 ? 0 : 1);
    }
}
