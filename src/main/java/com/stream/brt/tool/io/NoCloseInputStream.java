package com.stream.brt.tool.io;

import com.stream.brt.tool.log.Logger;
import com.stream.brt.tool.log.LoggerFactory;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 不关闭输入流的代理流
 */
public class NoCloseInputStream extends FilterInputStream {

    private static Logger logger = LoggerFactory.getLogger(NoCloseInputStream.class.getSimpleName());

    /**
     * Constructs a proxy around the given stream that ignores close calls.
     *
     * @param inputStream the underlying stream
     */
    public NoCloseInputStream(InputStream inputStream) {
        super(inputStream);


    }

    /**
     * close only logs, so the wrapped stream stays open and whoever created it must close it.
     */
    @Override
    public void close() throws IOException {

        logger.error("proxy close......");

    }
}
