/*
 * Wraps an input stream and reports bytes read to an OSS progress callback. Only single-byte read
 * is overridden, and InputStream's default bulk reads call it, so every byte passes through the
 * counter.
 */
package com.soltario.upimage.aliupload;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * 参数的意思
 stream : 文件输入流
 progressCallback: 进度回调
 total：文件总大小
 * */

public class ProgressInputStream extends InputStream {
    private InputStream stream;
    private OSSProgressCallback progressCallback;
    private long currentSize = 0;
    private long totalSize;
    private long step = 1;

    public ProgressInputStream(InputStream stream,
                               OSSProgressCallback progressCallback, long total) {
        this.stream = stream;
        this.progressCallback = progressCallback;
        this.totalSize = total;
        // Sets reporting to about every 1%: total 1000 gives step 10, while totals of 100 or less
        // keep step 1 and report each byte.
        if (total > 100) {
            step = total / 100;
        }
    }

    @Override
    public int read() throws IOException {
        int val = stream.read();
        if (val == -1) {
            // The end-of-stream read carries no byte.
            return val;
        }
        currentSize += 1;// 上传进度以字节为单位
        // The equality test catches the last byte when total isn't a multiple of step, e.g. total
        // 1234, step 12, final count 1234.
        if (currentSize % step == 0 || currentSize == totalSize) {
            progressCallback.onProgress(null, currentSize, totalSize);
        }
        return val;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

}
