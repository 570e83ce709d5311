package com.tencent.jasmine.camera.core.io;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 缓冲区正好写满时直接交出，省去 toByteArray() 的复制。
 */
public class ByteArrayOutputStreamEx extends ByteArrayOutputStream {
    public synchronized byte[] getBytes() {
        return buf.length == count ? buf : Arrays.copyOf(buf, count);
    }
}
